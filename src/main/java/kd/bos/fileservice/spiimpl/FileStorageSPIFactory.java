/*
 * Creates a storage service by reflection from a class name, which needs a public no-argument
 * constructor. The three-argument form then sets its config, so every call gives a new, separately
 * configured instance.
 */
package kd.bos.fileservice.spiimpl;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.filestorage.spi.FileStorageService;
import kd.bos.util.StringUtils;

/**
 * Makes the storage service named by a class name.
 */
public class FileStorageSPIFactory {

	public static FileStorageService getFileStorageService(String className) {
		if (StringUtils.isEmpty(className)) {
			throw new KDException(BosErrorCode.fileServerNotConfigured, "file storage class name is empty");
		}
		try {
			// Any failure is wrapped in a KDException with fileServerNotConfigured, including a
			// ClassCastException for a class that is not a FileStorageService and a LinkageError
			// such as NoClassDefFoundError.
			return (FileStorageService) Class.forName(className).newInstance();
		} catch (Exception | LinkageError e) {
			throw new KDException(e, BosErrorCode.fileServerNotConfigured, "cannot load file storage class " + className);
		}
	}

	/**
	 * The service gets the config before it is handed out.
	 */
	public static FileStorageService getFileStorageService(String fileServiceType, String className,
			FileStorageConfig config) {
		FileStorageService service = getFileStorageService(className);
		service.setConfig(config);
		return service;
	}
}
