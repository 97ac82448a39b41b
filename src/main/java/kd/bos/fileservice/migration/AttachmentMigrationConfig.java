/*
 * Assembles a FileStorageConfig for attachment migration from tenant-scoped properties read
 * through FileServiceFactory.getPropertyByTenant. Properties are read afresh on every getConfig
 * call, and nothing is cached. The server URL is mandatory. Credentials and container prefer the
 * accessKey, secretKey and bucket keys over authuser, authpass and container. Timeout and maximum
 * size fall back to defaults when unset.
 */
package kd.bos.fileservice.migration;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.util.StringUtils;

public class AttachmentMigrationConfig {

	/**
	 * Public so that other code can look up the migration state key; this class never reads it.
	 */
	public static final String ATTACHMENT_MIGRATION_STATE = "attachmentServer.migration.state";

	private static final String ATTACHMENT_MIGRATION_HTTP_URL = "attachmentServer.migration.url";

	private static final String ATTACHMENT_MIGRATION_AUTH_TYPE = "attachmentServer.migration.authtype";

	private static final String ATTACHMENT_MIGRATION_AUTH_USER = "attachmentServer.migration.authuser";

	private static final String ATTACHMENT_MIGRATION_AUTH_PASS = "attachmentServer.migration.authpass";

	private static final String ATTACHMENT_MIGRATION_ACCESS_KEY = "attachmentServer.migration.accessKey";

	private static final String ATTACHMENT_MIGRATION_SECRET_KEY = "attachmentServer.migration.secretKey";

	private static final String ATTACHMENT_MIGRATION_CONTAINER = "attachmentServer.migration.container";

	private static final String ATTACHMENT_MIGRATION_BUCKET = "attachmentServer.migration.bucket";

	private static final String ATTACHMENT_MIGRATION_UPLOAD_TIMEOUT = "attachmentServer.migration.upload.timeout";

	private static final String ATTACHMENT_MIGRATION_MAX_FILE_SIZE = "attachmentServer.migration.maxFileSize";

	/**
	 * The same preview key is read by the electronic-receipt migration config.
	 */
	private static final String ATTACHMENT_MIGRATION_PREVIEW_URL = "yunpan.previewUrl";

	/**
	 * Returned by getUploadTimeout when the timeout property is null or empty.
	 */
	private static final int DEFAULT_UPLOAD_TIMEOUT = 60;

	/**
	 * 默认的最大上传文件大小(50M)
	 */
	private static final int DEFAULT_MAX_FILE_SIZE = 50 * 1024 * 1024;

	private int getUploadTimeout() {
		String s = FileServiceFactory.getPropertyByTenant(ATTACHMENT_MIGRATION_UPLOAD_TIMEOUT);
		if (s != null && !"".equals(s)) {
			// A non-numeric value throws NumberFormatException out of getConfig.
			return Integer.parseInt(s);
		}
		return DEFAULT_UPLOAD_TIMEOUT;
	}

	private String getAuthUserName() {
		String accessKey = FileServiceFactory.getPropertyByTenant(ATTACHMENT_MIGRATION_ACCESS_KEY);
		// The authuser key is consulted only when accessKey is null or empty, so setting accessKey
		// overrides it.
		if (StringUtils.isEmpty(accessKey))
			accessKey = FileServiceFactory.getPropertyByTenant(ATTACHMENT_MIGRATION_AUTH_USER);
		return accessKey;
	}

	private String getAuthPassWord() {
		String secretKey = FileServiceFactory.getPropertyByTenant(ATTACHMENT_MIGRATION_SECRET_KEY);
		// The authpass key is read only when secretKey is null or empty.
		if (StringUtils.isEmpty(secretKey))
			secretKey = FileServiceFactory.getPropertyByTenant(ATTACHMENT_MIGRATION_AUTH_PASS);

		return secretKey;
	}

	private String getContainer() {
		String bucket = FileServiceFactory.getPropertyByTenant(ATTACHMENT_MIGRATION_BUCKET);
		// A non-empty bucket wins over the container key.
		if (StringUtils.isEmpty(bucket))
			bucket = FileServiceFactory.getPropertyByTenant(ATTACHMENT_MIGRATION_CONTAINER);
		return bucket;

	}

	private int getMaxUploadSize() {
		String maxFileSize = FileServiceFactory.getPropertyByTenant(ATTACHMENT_MIGRATION_MAX_FILE_SIZE);
		if (maxFileSize == null || maxFileSize.isEmpty()) {
			return DEFAULT_MAX_FILE_SIZE;
		}
		// Parses as long and clamps to Integer.MAX_VALUE, so "3000000000" yields 2147483647. A
		// non-numeric value throws NumberFormatException.
		return (int) Math.min(Long.parseLong(maxFileSize), Integer.MAX_VALUE);
	}

	private String getFileServerHttpUrl() {
		String httpUrlPrefix = FileServiceFactory.getPropertyByTenant(ATTACHMENT_MIGRATION_HTTP_URL);
		// With no URL the config cannot be built, so a KDException naming the missing key is
		// thrown.
		if (StringUtils.isEmpty(httpUrlPrefix)) {
			throw new KDException(BosErrorCode.fileServerNotConfigured,
					new Object[] { "config[" + ATTACHMENT_MIGRATION_HTTP_URL + "] is required" });
		}
		return httpUrlPrefix;
	}

	private String getAuthType() {
		return FileServiceFactory.getPropertyByTenant(ATTACHMENT_MIGRATION_AUTH_TYPE);
	}

	private String getPreviewUrl() {
		return FileServiceFactory.getPropertyByTenant(ATTACHMENT_MIGRATION_PREVIEW_URL);
	}

	public FileStorageConfig getConfig() {
		// Arguments are evaluated left to right, so a missing URL throws before any other property
		// is read.
		return new FileStorageConfig(getFileServerHttpUrl(), getAuthUserName(), getAuthPassWord(), getContainer(),
				getAuthType(), getUploadTimeout(), getMaxUploadSize(), false, getPreviewUrl());
	}
}
