/*
 * Wraps one FileServiceStorageConfig, built per instance from "imageServer" and
 * "imageServer.maxFileSize", and hands out its getConfig(true) result as a FileStorageConfig.
 */
package kd.bos.fileservice.spiimpl;

import kd.bos.filestorage.spi.FileStorageConfig;

public class ImageFileServiceConfig {
	private final FileServiceStorageConfig config = new FileServiceStorageConfig("imageServer",
			"imageServer.maxFileSize");

	public FileStorageConfig getConfig() {
		return config.getConfig(true);
	}
}
