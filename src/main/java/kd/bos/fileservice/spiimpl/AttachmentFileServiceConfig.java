/*
 * Reads the attachment storage settings under the key prefix "attachmentServer", with the size
 * limit under "attachmentServer.maxFileSize". Every getter call rereads the current tenant's
 * properties.
 */
package kd.bos.fileservice.spiimpl;

import kd.bos.filestorage.spi.FileStorageConfig;

public class AttachmentFileServiceConfig {
	private final FileServiceStorageConfig config = new FileServiceStorageConfig("attachmentServer",
			"attachmentServer.maxFileSize");

	public FileStorageConfig getConfig() {
		// Throws a KDException when attachmentServer.url is unset or empty.
		return config.getConfig(true);
	}

	/**
	 * The lightweight deployment stores files on local disk, so it needs no server URL.
	 */
	public FileStorageConfig getLightConfig() {
		return config.getConfig(false);
	}
}
