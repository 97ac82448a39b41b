/*
 * Declares file-security and download settings that are read per tenant. Each ConfigItem builds
 * its lookup key by prefixing the current tenant id from TAUtil and an underscore to its own key.
 * It then asks ConfigurationUtil for that key, falling back to the declared default. Only
 * tenant-scoped getters exist, so these items have no unprefixed read path here.
 */
package kd.bos.fileservice.config;

import kd.bos.fileservice.utils.TAUtil;
import kd.bos.util.ConfigurationUtil;

/**
 * <p>
 *     文件服务配置地
 * </p>
 *
 *
 */
public class FileServiceTenantConfig {
    public static final ConfigItem<String> FILE_SECURITY_TEMP_FILE_DIR = new ConfigItem<String>("fileSecurity.temp.dir", "", "encrypt or decrypt tempFile storage dir");
    /**
     * 5 * 60 * 1000L is 300,000; the encrypt counterpart below is 60,000.
     */
    public static final ConfigItem<Long> FILE_SECURITY_DECRYPT_SURVIVAL = new ConfigItem<Long>("fileSecurity.decrypt.survival", 5 * 60 * 1000L, "decrypt tempFile survival time");
    public static final ConfigItem<Long> FILE_SECURITY_ENCRYPT_SURVIVAL = new ConfigItem<Long>("fileSecurity.encrypt.survival", 60 * 1000L, "encrypt tempFile survival time");

    public static final ConfigItem<Boolean> FILE_SECURITY_ENCRYPT_ENABLE = new ConfigItem<Boolean>("fileSecurity.encrypt.enable", false, "Enable file encrypt");
    public static final ConfigItem<Boolean> FILE_SECURITY_ENCRYPT_DEFAULT = new ConfigItem<Boolean>("fileSecurity.encrypt.default", false, "Default encryption or not");
    /**
     * FileEncryptor tests this value with String.contains against the lowercased service type
     * name, so one string can list several type names.
     */
    public static final ConfigItem<String> FILE_SECURITY_ENCRYPT_INCLUDE = new ConfigItem<String>("fileSecurity.encrypt.include", "attachment", "File security include service scene");

    /**
     * Same key as the global item in FileServiceConfig, but the default is false and it is read
     * only through the tenant-prefixed key.
     */
    public static final ConfigItem<Boolean> FILE_SECURITY_DECRYPT_ENABLE = new ConfigItem<Boolean>("fileSecurity.decrypt.enable", false, "Enable file decrypt");
    public static final ConfigItem<String> FILE_SECURITY_DECRYPT_INCLUDE = new ConfigItem<String>("fileSecurity.decrypt.include", "attachment", "File security include service scene");

    public static final ConfigItem<Boolean> DOWNLOAD_FILE_SIZE_DEF_ENABLE = new ConfigItem<Boolean>("fileservice.download.size.default.enable", false, "Enable default implement");
    public static final ConfigItem<Boolean> DOWNLOAD_EXT_DECIDE_ENABLE = new ConfigItem<Boolean>("fileservice.download.ext.decide.enable", true, "When getting the file size, based on whether there is an extension");

    public static class ConfigItem<T extends Object> {
        private final String key;
        private final T defaultValue;
        private final String description;

        public ConfigItem(String key, T defaultValue, String description) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.description = description;
        }


        public T getDefault() {
            return defaultValue;
        }

        /**
         * For tenant t1 and key fileSecurity.encrypt.enable, this looks up
         * t1_fileSecurity.encrypt.enable. Only the prefixed key is passed, and the tenant id is
         * fetched on every call rather than cached.
         */
        public boolean getBooleanTenant() {
            String tenantId = TAUtil.getTenantId();
            return ConfigurationUtil.getBoolean(tenantId + "_" + key, (Boolean) defaultValue);
        }

        public Long getLongTenant() {
            String tenantId = TAUtil.getTenantId();
            return ConfigurationUtil.getLong(tenantId + "_" + key, (Long) defaultValue);
        }

        /**
         * As in the other two getters, the default is cast to the getter's type, so the getter
         * must match the item's declared type or a ClassCastException follows.
         */
        public String getStringTenant() {
            String tenantId = TAUtil.getTenantId();
            return ConfigurationUtil.getString(tenantId + "_" + key, (String) defaultValue);
        }

        @Override
        public String toString() {
            return String.format("[%s=%s,%s]", key, defaultValue, description);
        }

        public String getKey() {
            return this.key;
        }

    }
}
