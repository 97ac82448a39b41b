/*
 * Configures the attachment file service from JVM system properties. The server URL key, preview
 * URL key, upload timeout, preview-cache switch and buffer size are passed to the base class once,
 * at construction. The upload size limit is read again on every call. Size lookups return -1 when
 * a tenant setting enables extension-decided downloads and an attachment extension is registered.
 */
package kd.bos.fileservice.impl;

import kd.bos.fileservice.config.FileServiceTenantConfig;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.fileservice.manage.FileServiceType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class AttachmentFileService extends AbstractFileService {
    public static final String FILESERVER_HTTP_URL = "attachmentServer.url";

    public static final String FILESERVER_PREVIEW_URL = "yunpan.previewUrl";

    private static final String PREVIEW_CACHE_ENABLE = "filepreview.cache.enable";

    private static final int DEFAULT_MAX_FILE_SIZE = 52428800;

    private static final int DEFAULT_UPLOADTIMEOUT = 60;

    private static final boolean DEFAULT_PREVIEWCACHEENABLE = true;

    private static Log logger = LogFactory.getLog(AttachmentFileService.class);

    public static int getUploadTimeout() {
        // A value that is set but not numeric makes parseInt throw, which fails the constructor;
        // an unset value gives 60.
        String s = System.getProperty("attachmentServer.upload.timeout");
        if (s != null) {
            return Integer.parseInt(s);
        }
        return DEFAULT_UPLOADTIMEOUT;
    }

    private static int getBufferSize() {
        return Integer.parseInt(System.getProperty("filepreview.bufferSize", "8"));
    }

    public static boolean isPreviewcacheEnable() {
        String isCacheEnable = System.getProperty(PREVIEW_CACHE_ENABLE);
        // Unset or empty means enabled. Any other value enables the cache only if it equals "true"
        // ignoring case, so "yes" or "1" turn it off.
        if (null == isCacheEnable || "".equals(isCacheEnable)) {
            return DEFAULT_PREVIEWCACHEENABLE;
        }
        return Boolean.parseBoolean(isCacheEnable);
    }

    public AttachmentFileService() {
        super(FILESERVER_HTTP_URL, FILESERVER_PREVIEW_URL, getUploadTimeout(), isPreviewcacheEnable(), getBufferSize());
    }

    @Override
    public int getMaxUploadSize() {
        String maxFileSize = System.getProperty("attachmentServer.maxFileSize", DEFAULT_MAX_FILE_SIZE + "");
        // getProperty with a default never returns null here; this branch catches a property that
        // was explicitly set to the empty string.
        if (maxFileSize == null || maxFileSize.isEmpty()) {
            return DEFAULT_MAX_FILE_SIZE;
        }
        // Clamped to the int range, while maxUploadSize below returns the same value unclamped.
        // Example: "3000000000" gives 2147483647 here and 3000000000 there.
        return (int) Math.min(Long.parseLong(maxFileSize), Integer.MAX_VALUE);
    }

    @Override
    public long maxUploadSize() {
        String maxFileSize = System.getProperty("attachmentServer.maxFileSize", DEFAULT_MAX_FILE_SIZE + "");
        if (maxFileSize == null || maxFileSize.isEmpty()) {
            return DEFAULT_MAX_FILE_SIZE;
        }
        return Long.parseLong(maxFileSize);
    }

    @Override
    public FileServiceExt getFileServiceExt() {
        return FileServiceExtFactory.getAttachFileServiceExt();
    }

    @Override
    public long getFileSize(String path) {
        if (FileServiceTenantConfig.DOWNLOAD_EXT_DECIDE_ENABLE.getBooleanTenant() &&
                FileServiceExtFactory.hasAttachFileServiceExt()) {
            logger.info("has ext, return -1");
            // Returning -1 instead of asking the server leaves the size unknown to the caller.
            return -1L;
        }
        return super.getFileSize(path);
    }

    @Override
    public FileServiceType _type() {
        return FileServiceType.ATTACHMENT;
    }
}
