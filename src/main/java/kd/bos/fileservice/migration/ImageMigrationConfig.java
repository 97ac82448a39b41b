/*
 * Builds a FileStorageConfig for image migration from settings read through
 * FileServiceFactory.getPropertyByTenant. Each private getter reads one setting and falls back to
 * a second key or a built-in default when the value is empty. getConfig calls all the getters in
 * constructor order, and nothing is cached, so every call rereads every property.
 */
package kd.bos.fileservice.migration;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.util.StringUtils;

public class ImageMigrationConfig {
    /**
     * Public because MigrationConfig reads this key to find the image migration state.
     */
    public static final String IMAGE_MIGRATION_STATE = "imageServer.migration.state";
    private static final String IMAGE_MIGRATION_HTTP_URL = "imageServer.migration.url";
    private static final String IMAGE_MIGRATION_AUTH_TYPE = "imageServer.migration.authtype";
    private static final String IMAGE_MIGRATION_AUTH_USER = "imageServer.migration.authuser";
    private static final String IMAGE_MIGRATION_AUTH_PASS = "imageServer.migration.authpass";
    private static final String IMAGE_MIGRATION_ACCESS_KEY = "imageServer.migration.accessKey";
    private static final String IMAGE_MIGRATION_SECRET_KEY = "imageServer.migration.secretKey";
    private static final String IMAGE_MIGRATION_CONTAINER = "imageServer.migration.container";
    private static final String IMAGE_MIGRATION_BUCKET = "imageServer.migration.bucket";
    private static final String IMAGE_MIGRATION_UPLOAD_TIMEOUT = "imageServer.migration.upload.timeout";
    private static final String IMAGE_MIGRATION_MAX_FILE_SIZE = "imageServer.migration.maxFileSize";
    private static final String IMAGE_MIGRATION_PREVIEW_URL = "yunpan.previewUrl";

    private static final int DEFAULT_UPLOAD_TIMEOUT = 60;
    /**
     * 50 * 1024 * 1024 = 52428800, returned when the size property is null or empty.
     */
    private static final int DEFAULT_MAX_FILE_SIZE = 50 * 1024 * 1024;

    private int getUploadTimeout() {
        String timeoutValue = FileServiceFactory.getPropertyByTenant(IMAGE_MIGRATION_UPLOAD_TIMEOUT);
        if (timeoutValue == null || "".equals(timeoutValue)) {
            return DEFAULT_UPLOAD_TIMEOUT;
        }
        // A non-numeric value makes parseInt throw NumberFormatException; the default is used only
        // for null or empty text.
        return Integer.parseInt(timeoutValue);
    }

    private String getAuthUserName() {
        String accessKey = FileServiceFactory.getPropertyByTenant(IMAGE_MIGRATION_ACCESS_KEY);
        // A non-empty access key wins; otherwise the auth user key is read, and that value may
        // itself be null.
        return StringUtils.isEmpty(accessKey) ? FileServiceFactory.getPropertyByTenant(IMAGE_MIGRATION_AUTH_USER) : accessKey;
    }

    private String getAuthPassWord() {
        String secretKey = FileServiceFactory.getPropertyByTenant(IMAGE_MIGRATION_SECRET_KEY);
        // Same precedence as the user name: the secret key first, then the auth pass key.
        return StringUtils.isEmpty(secretKey) ? FileServiceFactory.getPropertyByTenant(IMAGE_MIGRATION_AUTH_PASS) : secretKey;
    }

    private String getContainer() {
        String bucket = FileServiceFactory.getPropertyByTenant(IMAGE_MIGRATION_BUCKET);
        // If both the bucket and the container are set, the bucket is used.
        return StringUtils.isEmpty(bucket) ? FileServiceFactory.getPropertyByTenant(IMAGE_MIGRATION_CONTAINER) : bucket;
    }

    private int getMaxUploadSize() {
        String maxFileSize = FileServiceFactory.getPropertyByTenant(IMAGE_MIGRATION_MAX_FILE_SIZE);
        if (maxFileSize == null || "".equals(maxFileSize)) {
            return DEFAULT_MAX_FILE_SIZE;
        }
        // The value is parsed as a long and clamped so it fits an int: 3000000000 becomes
        // 2147483647, while 1048576 passes through unchanged.
        return (int) Math.min(Long.parseLong(maxFileSize), Integer.MAX_VALUE);
    }

    private String getFileServerHttpUrl() {
        String httpUrlPrefix = FileServiceFactory.getPropertyByTenant(IMAGE_MIGRATION_HTTP_URL);
        if (StringUtils.isEmpty(httpUrlPrefix)) {
            // Unlike the other settings, the server URL has no fallback, so an empty value stops
            // config creation with fileServerNotConfigured.
            throw new KDException(BosErrorCode.fileServerNotConfigured, "server " + IMAGE_MIGRATION_HTTP_URL + " is required");
        }
        return httpUrlPrefix;
    }

    private String getPreviewUrl() {
        return FileServiceFactory.getPropertyByTenant(IMAGE_MIGRATION_PREVIEW_URL);
    }

    private String getAuthType() {
        return FileServiceFactory.getPropertyByTenant(IMAGE_MIGRATION_AUTH_TYPE);
    }

    public FileStorageConfig getConfig() {
        // Java evaluates arguments left to right, so a missing URL throws before any other
        // property is read; the positional order must match the FileStorageConfig constructor.
        return new FileStorageConfig(getFileServerHttpUrl(),
                getAuthUserName(),
                getAuthPassWord(),
                getContainer(),
                getAuthType(),
                getUploadTimeout(),
                getMaxUploadSize(),
                false,
                getPreviewUrl());
    }

}
