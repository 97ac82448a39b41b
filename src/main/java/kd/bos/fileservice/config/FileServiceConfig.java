/*
 * Declares the file service's global settings as typed ConfigItem constants, each pairing a
 * configuration key with a fallback value and a description. Callers read a setting through the
 * getter that matches its declared type. That getter asks ConfigurationUtil for the bare key and
 * passes the default as the fallback. These reads carry no tenant prefix; FileServiceTenantConfig
 * holds the tenant-scoped items, and the key fileSecurity.decrypt.enable is declared in both
 * classes with different defaults.
 */
package kd.bos.fileservice.config;

import kd.bos.util.ConfigurationUtil;

/**
 * <p>
 *     文件服务配置项定义
 * </p>
 *
 */
public class FileServiceConfig {
    /**
     * 字体缓存数(水印字体)
     */
    public static final ConfigItem<Integer> WATERMARK_FONT_CACHE_SIZE = new ConfigItem<>("watermark.fontCache.size", 14, "set extra cached font size");

    /**
     * Global decrypt switch read by FileEncryptor.decrypt; it shares its key with the tenant-level
     * item, but the default here is true.
     */
    public static final ConfigItem<Boolean> FILE_SECURITY_DECRYPT_ENABLE = new ConfigItem<Boolean>("fileSecurity.decrypt.enable", true, "Enable file decrypt");
    public static final ConfigItem<Boolean> FILE_RECYCLE_BIN_ENABLE = new ConfigItem<Boolean>("fileService.recycleBin.enable", true, "Enable RecycleBin feature");
    public static final ConfigItem<Boolean> FILE_RECYCLE_BIN_SPI_ENABLE = new ConfigItem<Boolean>("fileService.recycleBin.forSpi.enable", false, "Enable RecycleBin feature");

    public static final ConfigItem<Boolean> WATERMARK_OPT_PDFBOX_ENABLE = new ConfigItem<Boolean>("watermark.opt.pdfbox.enable", true, "use pdfbox");
    public static final ConfigItem<Boolean> WATERMARK_OPT_IMAGE_COMPRESS_ENABLE = new ConfigItem<Boolean>("watermark.opt.image.compress.enable", true, "image compress");

    public static final ConfigItem<Boolean> WATERMARK_OPT_PDF_ENABLE = new ConfigItem<Boolean>("fileservice.watermark.opt.pdf.enable", true, "pdf watermark optimize");
    public static final ConfigItem<Boolean> WATERMARK_OPT_PDF_PLAIN = new ConfigItem<Boolean>("fileservice.watermark.opt.pdf.plain", false, "true : plain random access file, false: mapped");

    public static final ConfigItem<Boolean> PREVIEW_SIZE_LIMIT_ENABLE = new ConfigItem<Boolean>("fileservice.preview.limit.enable", false, "Enable preview size limit");
    public static final ConfigItem<Long> PREVIEW_SIZE_LIMIT = new ConfigItem<Long>("preview.size.limit", 0L, "Preview size limit");
    /**
     * 100 * 1024 * 1024L evaluates to 104,857,600; the L suffix makes the last multiplication a
     * long one.
     */
    public static final ConfigItem<Long> PREVIEW_SIZE_LIMIT_MAX = new ConfigItem<Long>("preview.size.limit.max", 100 * 1024 * 1024L, "Preview size limit max");
    public static final ConfigItem<Long> PREVIEW_SIZE_LIMIT_4_EXCEL = new ConfigItem<Long>("fileservice.preview.excel.limit.size", 100 * 1024 * 1024L, "Preview size limit to excel file");
    public static final ConfigItem<Boolean> PREVIEW_TRANS_EXCEL_ENABLE = new ConfigItem<Boolean>("fileservice.preview.trans.excel.enable", true, "Enable preview of excel trans content");
    public static final ConfigItem<Boolean> PREVIEW_WATERMARK_EXCEL_ENABLE = new ConfigItem<Boolean>("fileservice.preview.watermark.excel.enable", true, "Enable preview of excel watermarking");


    /**
     * 是否启用大文件下载模式
     */
    public static final ConfigItem<String> DOWNLOAD_BIG_FILE_ENABLE = new ConfigItem<String>("fileservice.download.bigfile.enable", "false", "Enable download big file model");

    /**
     * 下载大文件模式删除延迟时间
     */
    public static final ConfigItem<Long> DOWNLOAD_BIG_FILE_REMOVE_DELAY = new ConfigItem<Long>("fileservice.download.bigfile.remove.delay", 10L, "download big file model remove delay");

    /**
     * 大文件下载模式临时目录
     */
    public static final ConfigItem<String> DOWNLOAD_BIG_FILE_TEMP_DIR = new ConfigItem<String>("fileservice.download.bigfile.temp.dir", "", "download big file model temp dir");

    public static final ConfigItem<Integer> FILE_UPLOAD_SETVLET_PARTHEADER_MAXSIZE = new ConfigItem<Integer>("file.upload.part.header.maxsize", 1024, "file upload servletfileupload partHeaderSizeMax");

    /**
     * Holds only key, default and description and stores no read value of its own, so every getter
     * call goes back to ConfigurationUtil.
     */
    public static class ConfigItem<T extends Object> {
        private final String key;
        private final T defaultValue;
        private final String description;

        public ConfigItem(String key, T defaultValue, String description) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.description = description;
        }

        /**
         * Like the other typed getters, it casts the default to the type it expects before the
         * lookup. Calling it on an item of another type, such as getInt on a Boolean item,
         * therefore throws ClassCastException.
         */
        public int getInt() {
            return ConfigurationUtil.getInteger(key, (Integer) defaultValue);
        }

        public long getLong() {
            return ConfigurationUtil.getLong(key, (Long) defaultValue);
        }

        /**
         * Returns the declared fallback, not whatever is configured for the key.
         */
        public T getDefault() {
            return defaultValue;
        }


        public String getString() {
            return ConfigurationUtil.getString(key, (String) defaultValue);
        }

        /**
         * The default of DOWNLOAD_BIG_FILE_ENABLE is the String "false", so calling getBoolean on
         * that item throws ClassCastException. It must be read with getString.
         */
        public boolean getBoolean() {
            return ConfigurationUtil.getBoolean(key, (Boolean) defaultValue);
        }

        @Override
        public String toString() {
            // Prints the default, not the configured value; for example
            // [preview.size.limit=0,Preview size limit].
            return String.format("[%s=%s,%s]", key, defaultValue, description);
        }

        public String getKey() {
            return this.key;
        }

    }
}
