/*
 * Hands out one shared, stateless DecodeFileService whose path mapping is the identity and whose
 * stream mapping goes through FileEncryptor.
 */
package kd.bos.fileservice.path;

import java.io.InputStream;

import kd.bos.fileservice.encrypter.FileEncryptor;
import kd.bos.fileservice.manage.FileServiceType;

/**
 * Turns the path and stream a preview is asked for into the stored file's path and plain bytes.
 */
public class DecodeFileFactory {
	private static final DecodeFileService DECODE_FILE_SERVICE = new DecodeFileService();

	public static DecodeFileService getDecodeService() {
		return DECODE_FILE_SERVICE;
	}

	public static class DecodeFileService {

		/**
		 * Paths are stored as given.
		 */
		public String getDecodeFilePath(String path) {
			return path;
		}

		/**
		 * Decrypts a stream that carries the cipher prefix; others come back as they are.
		 */
		public InputStream getDecodeFileStream(InputStream in) {
			// The service type is fixed to ATTACHMENT and the first argument is null on every
			// call.
			return FileEncryptor.decrypt(null, in, FileServiceType.ATTACHMENT).getInputStream();
		}
	}
}
