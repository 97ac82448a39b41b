/*
 * PreviewExt implementation that logs the path or URL and returns each stream unchanged. It counts
 * calls to each hook in two public static counters shared by all instances, so a check can read
 * how often each hook ran. The atomic counters stay correct under concurrent previews and are
 * never reset here.
 */
package kd.bos.fileservice.extension;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PreviewExtTestImpl  implements PreviewExt{
	private static final Log logger = LogFactory.getLog(PreviewExtTestImpl.class);
	public static AtomicInteger tempFileExtInvoke = new AtomicInteger(0);
	public static AtomicInteger fileExtInvoke = new AtomicInteger(0);
	
	@Override
	public InputStream beforePreviewTempFile(String tempFileUrl, InputStream in) {
		logger.info("beforePreviewTempFile, tempFileUrl: " + tempFileUrl);
		tempFileExtInvoke.incrementAndGet();
		return in;
	}

	@Override
	public InputStream beforePreviewFile(String originPath, InputStream in) {
		logger.info("beforePreviewFile, originPath: " + originPath);
		fileExtInvoke.incrementAndGet();
		return in;
	}

	
}
