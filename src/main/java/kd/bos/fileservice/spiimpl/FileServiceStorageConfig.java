/*
 * Builds a FileStorageConfig from per-tenant properties named prefix + "." + key, so prefix
 * "attachmentServer" with key "url" reads "attachmentServer.url". Only the size limit uses the
 * full key given at construction, and the preview URL uses one fixed key that is the same for
 * every prefix. Each getConfig call rereads every property, so a changed setting shows on the next
 * call.
 */
package kd.bos.fileservice.spiimpl;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.util.StringUtils;

/**
 * Storage settings of one file service type, read per tenant under its key prefix, as the
 * *MigrationConfig classes read them under "prefix.migration": url (required), accessKey or
 * authuser, secretKey or authpass, bucket or container, authtype, upload.timeout (60) and the
 * max file size (50M).
 */
class FileServiceStorageConfig {
	private static final int DEFAULT_UPLOAD_TIMEOUT = 60;
	/**
	 * 50 * 1024 * 1024 = 52428800 bytes.
	 */
	private static final int DEFAULT_MAX_FILE_SIZE = 50 * 1024 * 1024;
	private static final String PREVIEW_URL = "yunpan.previewUrl";

	private final String prefix;
	private final String maxFileSizeKey;

	FileServiceStorageConfig(String prefix, String maxFileSizeKey) {
		this.prefix = prefix;
		this.maxFileSizeKey = maxFileSizeKey;
	}

	private String get(String key) {
		return FileServiceFactory.getPropertyByTenant(prefix + "." + key);
	}

	private String getEither(String key, String fallbackKey) {
		String value = get(key);
		// The first key wins unless it is null or empty; for example, an unset accessKey falls
		// back to authuser. The fallback is returned as it is, even when it is also empty.
		return StringUtils.isEmpty(value) ? get(fallbackKey) : value;
	}

	private int getUploadTimeout() {
		String s = get("upload.timeout");
		// A non-numeric value throws NumberFormatException out of getConfig.
		return StringUtils.isEmpty(s) ? DEFAULT_UPLOAD_TIMEOUT : Integer.parseInt(s);
	}

	private int getMaxUploadSize() {
		String maxFileSize = FileServiceFactory.getPropertyByTenant(maxFileSizeKey);
		if (StringUtils.isEmpty(maxFileSize)) {
			return DEFAULT_MAX_FILE_SIZE;
		}
		// Parsed as a long and capped, so a value such as 3000000000 becomes Integer.MAX_VALUE
		// instead of overflowing the int. A non-numeric value throws NumberFormatException.
		return (int) Math.min(Long.parseLong(maxFileSize), Integer.MAX_VALUE);
	}

	private String getFileServerHttpUrl() {
		String httpUrlPrefix = get("url");
		if (StringUtils.isEmpty(httpUrlPrefix)) {
			throw new KDException(BosErrorCode.fileServerNotConfigured, "config[" + prefix + ".url] is required");
		}
		return httpUrlPrefix;
	}

	FileStorageConfig getConfig(boolean needUrl) {
		// With needUrl false the url stays null and is never checked. The eighth argument is
		// always false, and the last one is the tenant's yunpan.previewUrl.
		return new FileStorageConfig(needUrl ? getFileServerHttpUrl() : null, getEither("accessKey", "authuser"),
				getEither("secretKey", "authpass"), getEither("bucket", "container"), get("authtype"),
				getUploadTimeout(), getMaxUploadSize(), false, FileServiceFactory.getPropertyByTenant(PREVIEW_URL));
	}
}
