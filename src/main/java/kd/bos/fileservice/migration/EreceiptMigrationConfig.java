/*
 * Builds the FileStorageConfig for electronic-receipt migration from tenant properties read
 * through FileServiceFactory.getPropertyByTenant. Each getConfig call re-reads every key, with
 * nothing cached. A missing server URL raises KDException. Credentials prefer the accessKey and
 * secretKey keys over authuser and authpass, and the bucket key is preferred over container.
 * Upload timeout and maximum size use defaults when absent.
 */
package kd.bos.fileservice.migration;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.util.StringUtils;

public class EreceiptMigrationConfig {

	/**
	 * Public key for the migration state; this class never reads it.
	 */
	public static final String ERECEIPT_MIGRATION_STATE = "ereceipt.migration.state";

	private static final String ERECEIPT_MIGRATION_HTTP_URL = "ereceipt.migration.url";

	private static final String ERECEIPT_MIGRATION_AUTH_TYPE = "ereceipt.migration.authtype";

	private static final String ERECEIPT_MIGRATION_AUTH_USER = "ereceipt.migration.authuser";

	private static final String ERECEIPT_MIGRATION_AUTH_PASS = "ereceipt.migration.authpass";

	private static final String ERECEIPT_MIGRATION_ACCESS_KEY = "ereceipt.migration.accessKey";

	private static final String ERECEIPT_MIGRATION_SECRET_KEY = "ereceipt.migration.secretKey";

	private static final String ERECEIPT_MIGRATION_CONTAINER = "ereceipt.migration.container";

	private static final String ERECEIPT_MIGRATION_BUCKET = "ereceipt.migration.bucket";

	private static final String ERECEIPT_MIGRATION_UPLOAD_TIMEOUT = "ereceipt.migration.upload.timeout";

	private static final String ERECEIPT_MIGRATION_MAX_FILE_SIZE = "ereceiptServer.migration.maxFileSize";

	/**
	 * The same preview key is read by the attachment migration config.
	 */
	private static final String ERECEIPT_MIGRATION_PREVIEW_URL = "yunpan.previewUrl";

	/**
	 * Used when the timeout property is null or empty.
	 */
	private static final int DEFAULT_UPLOAD_TIMEOUT = 60;

	/**
	 * 默认的最大上传文件大小(50M)
	 */
	private static final int DEFAULT_MAX_FILE_SIZE = 50 * 1024 * 1024;

	private int getUploadTimeout() {
		String s = FileServiceFactory.getPropertyByTenant(ERECEIPT_MIGRATION_UPLOAD_TIMEOUT);
		if (s != null && !"".equals(s)) {
			// Non-numeric text throws NumberFormatException out of getConfig.
			return Integer.parseInt(s);
		}
		return DEFAULT_UPLOAD_TIMEOUT;
	}

	private String getAuthUserName() {
		String accessKey = FileServiceFactory.getPropertyByTenant(ERECEIPT_MIGRATION_ACCESS_KEY);

		// Falls back to the authuser key only when accessKey is null or empty.
		return StringUtils.isEmpty(accessKey) ? FileServiceFactory.getPropertyByTenant(ERECEIPT_MIGRATION_AUTH_USER)
				: accessKey;
	}

	private String getAuthPassWord() {
		String secretKey = FileServiceFactory.getPropertyByTenant(ERECEIPT_MIGRATION_SECRET_KEY);

		// Falls back to the authpass key only when secretKey is null or empty.
		return StringUtils.isEmpty(secretKey) ? FileServiceFactory.getPropertyByTenant(ERECEIPT_MIGRATION_AUTH_PASS)
				: secretKey;
	}

	private String getContainer() {
		String bucket = FileServiceFactory.getPropertyByTenant(ERECEIPT_MIGRATION_BUCKET);
		// The container key is read only when bucket is null or empty.
		return StringUtils.isEmpty(bucket) ? FileServiceFactory.getPropertyByTenant(ERECEIPT_MIGRATION_CONTAINER)
				: bucket;

	}

	private int getMaxUploadSize() {
		String maxFileSize = FileServiceFactory.getPropertyByTenant(ERECEIPT_MIGRATION_MAX_FILE_SIZE);
		if (maxFileSize == null || "".equals(maxFileSize)) {
			return DEFAULT_MAX_FILE_SIZE;
		}
		// Values above Integer.MAX_VALUE are clamped, so "5000000000" yields 2147483647.
		// Unparsable text throws NumberFormatException.
		return (int) Math.min(Long.parseLong(maxFileSize), Integer.MAX_VALUE);
	}

	private String getFileServerHttpUrl() {
		String httpUrlPrefix = FileServiceFactory.getPropertyByTenant(ERECEIPT_MIGRATION_HTTP_URL);
		// The URL is mandatory; null or empty raises fileServerNotConfigured with the key named in
		// the message.
		if (StringUtils.isEmpty(httpUrlPrefix)) {
			throw new KDException(BosErrorCode.fileServerNotConfigured,
					new Object[] { "server " + ERECEIPT_MIGRATION_HTTP_URL + " is required" });
		}
		return httpUrlPrefix;
	}

	private String getPreviewUrl() {
		return FileServiceFactory.getPropertyByTenant(ERECEIPT_MIGRATION_PREVIEW_URL);
	}

	private String getAuthType() {
		return FileServiceFactory.getPropertyByTenant(ERECEIPT_MIGRATION_AUTH_TYPE);
	}

	public FileStorageConfig getConfig() {
		// The URL getter runs first, so an unconfigured server fails before any other property is
		// read.
		return new FileStorageConfig(getFileServerHttpUrl(), getAuthUserName(), getAuthPassWord(), getContainer(),
				getAuthType(), getUploadTimeout(), getMaxUploadSize(), false, getPreviewUrl());
	}
}
