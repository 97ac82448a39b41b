/*
 * Reads the settings under "ereceipt" on every call, but the size limit under
 * "ereceiptServer.maxFileSize"; the url is always required.
 */
package kd.bos.fileservice.spiimpl;

import kd.bos.filestorage.spi.FileStorageConfig;

public class EreceiptFileServiceConfig {
	private final FileServiceStorageConfig config = new FileServiceStorageConfig("ereceipt",
			"ereceiptServer.maxFileSize");

	public FileStorageConfig getConfig() {
		return config.getConfig(true);
	}
}
