/*
 * Provides a single shared IllegalPathStorage that writes each illegal path, with its tenant,
 * account and operation, as one warning log line.
 */
package kd.bos.fileservice.permission;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Illegal paths are recorded in the log of this class.
 */
public class IllegalPathStorageFactory {
	private static final IllegalPathStorage STORAGE = new LogIllegalPathStorage();

	public static IllegalPathStorage getIllegalPathStorage() {
		return STORAGE;
	}

	static class LogIllegalPathStorage implements IllegalPathStorage {
		/**
		 * Named after the factory, so the warnings appear under the factory's logger name.
		 */
		private static final Log logger = LogFactory.getLog(IllegalPathStorageFactory.class);

		@Override
		public void write(String path, String tenantId, String accountId) {
			// With no operation the line reads "op=null", since %s prints null as "null".
			write(path, tenantId, accountId, null);
		}

		@Override
		public void write(String path, String tenantId, String accountId, String op) {
			logger.warn(String.format("illegal path: path=%s, tenantId=%s, accountId=%s, op=%s", path, tenantId,
					accountId, op));
		}
	}
}
