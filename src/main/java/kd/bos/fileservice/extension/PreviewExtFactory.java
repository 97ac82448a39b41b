/*
 * Loads the tenant's preview extension by reflection and reads how long its temp URLs live. Both
 * settings are read from the tenant configuration on every call, so nothing is cached.
 */
package kd.bos.fileservice.extension;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * The preview extension is the class named by the tenant setting
 * "fileservice.preview.ext.impl.classname"; the temp URL it leads to lives for
 * "fileservice.preview.ext.url.timeout" seconds (default 300).
 */
public class PreviewExtFactory {
	private static final Log logger = LogFactory.getLog(PreviewExtFactory.class);
	private static final String PREVIEW_EXT_CLASSNAME = "fileservice.preview.ext.impl.classname";
	private static final String URL_TIMEOUT_SEC = "fileservice.preview.ext.url.timeout";

	public static boolean hasPreviewExt() {
		// Makes an instance and drops it just to answer, so the result is also false when a class
		// is configured but cannot be made.
		return getPreviewExt() != null;
	}

	/**
	 * A new instance on each call; null when none is configured or it cannot be made.
	 */
	public static PreviewExt getPreviewExt() {
		String className = FileServiceFactory.getPropertyByTenant(PREVIEW_EXT_CLASSNAME);
		if (StringUtils.isEmpty(className)) {
			return null;
		}
		try {
			// Needs a public no-argument constructor; a missing class, a failing constructor or a
			// class that is not a PreviewExt all end in a log entry and null.
			return (PreviewExt) Class.forName(className).newInstance();
		} catch (Exception e) {
			logger.error("init class " + className + " error:", e);
			return null;
		}
	}

	public static int getUrlTimeoutSec() {
		String value = FileServiceFactory.getPropertyByTenant(URL_TIMEOUT_SEC);
		// " 600 " gives 600; text that is not an integer throws NumberFormatException.
		return StringUtils.isEmpty(value) ? 300 : Integer.parseInt(value.trim());
	}
}
