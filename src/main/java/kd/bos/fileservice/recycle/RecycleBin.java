/*
 * Static helpers over the recycle bin. Two config switches decide separately whether file-server
 * deletes and storage-SPI deletes keep a backup, and the path helpers give the fixed root and
 * today's folder under it.
 */
package kd.bos.fileservice.recycle;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.fileservice.config.FileServiceConfig;

/**
 * Deleted files are first copied under the recycle root, in a folder of the day they were
 * deleted: /recyclebin/yyyy/MM/dd.
 */
public class RecycleBin {
	private static final String ROOT_PATH = "/recyclebin";

	/**
	 * Whether deletes on the file server keep a backup.
	 */
	public static boolean fileServerOpened() {
		return FileServiceConfig.FILE_RECYCLE_BIN_ENABLE.getBoolean();
	}

	/**
	 * Whether deletes through a storage SPI keep a backup.
	 */
	public static boolean spiOpened() {
		return FileServiceConfig.FILE_RECYCLE_BIN_SPI_ENABLE.getBoolean();
	}

	public static String getRootPath() {
		return ROOT_PATH;
	}

	public static String getCurrentDateRecyclePath() {
		// A new SimpleDateFormat is made per call because that class is not thread-safe. The day
		// comes from the JVM's default time zone.
		return ROOT_PATH + "/" + new SimpleDateFormat("yyyy/MM/dd").format(new Date());
	}
}
