/*
 * Deletes temp files later on one shared background thread. Each call queues a task that runs once
 * after its delay, and the tasks run one at a time.
 */
package kd.bos.fileservice.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Removes temp files once they are no longer needed.
 */
public class FileTimeoutUtil {
	private static final Log logger = LogFactory.getLog(FileTimeoutUtil.class);
	/**
	 * A daemon thread, so pending deletes never keep the JVM alive; tasks still queued when the
	 * JVM exits never run.
	 */
	private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "fileservice-temp-file-remover");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * After delayMs milliseconds, closes the stream (when one is given) and deletes the file.
	 */
	public static void removeFile(String path, InputStream in, long delayMs) {
		// The stream is closed before the delete, because an open handle can block deleting the
		// file on some platforms.
		SCHEDULER.schedule(() -> {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error("close stream of temp file " + path + " failed", e);
				}
			}
			File file = new File(path);
			// A file that is already gone is skipped silently. A failed delete is logged and not
			// retried.
			if (file.exists() && !file.delete()) {
				logger.warn("delete temp file failed: " + path);
			}
		}, delayMs, TimeUnit.MILLISECONDS);
	}
}
