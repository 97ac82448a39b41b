/*
 * Configures the image file service the same way the attachment service is configured, but under
 * imageServer.* property keys and with the image extension from the factory. The constructor fixes
 * the URL keys, timeout, preview-cache switch and buffer size in the base class, and the size
 * limit is read again on every call. File size lookups return -1 when a tenant setting enables
 * extension-decided downloads and an image extension exists.
 */
package kd.bos.fileservice.impl;

import kd.bos.fileservice.config.FileServiceTenantConfig;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.fileservice.manage.FileServiceType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ImageFileService extends AbstractFileService {
	private static final String FILESERVER_HTTP_URL = "imageServer.url";

	private static final String FILESERVER_PREVIEW_URL = "yunpan.previewUrl";

	private static final int DEFAULT_MAX_FILE_SIZE = 52428800;

	private static final int DEFAULT_UPLOADTIMEOUT = 60;

	private static final String PREVIEW_CACHE_ENABLE = "filepreview.cache.enable";
	private static final boolean DEFAULT_PREVIEWCACHEENABLE = true;

	private static Log logger = LogFactory.getLog(ImageFileService.class);

	private static int getUploadTimeout() {
		// Unset gives 60; a non-numeric value makes parseInt throw and fails construction.
		String s = System.getProperty("imageServer.upload.timeout");
		if (s != null) {
			return Integer.parseInt(s);
		}
		return DEFAULT_UPLOADTIMEOUT;
	}

	private static boolean isPreviewcacheEnable() {
		String isCacheEnable = System.getProperty(PREVIEW_CACHE_ENABLE);
		if (null == isCacheEnable || "".equals(isCacheEnable)) {
			// 默认为true
			return DEFAULT_PREVIEWCACHEENABLE;
		}

		// Once a non-empty value is set, only "true" in any letter case enables the cache.
		return Boolean.parseBoolean(isCacheEnable);
	}

	private static int getBufferSize() {
		return Integer.parseInt(System.getProperty("filepreview.bufferSize", "8"));
	}

	public ImageFileService() {
		super(FILESERVER_HTTP_URL, FILESERVER_PREVIEW_URL, getUploadTimeout(),
				isPreviewcacheEnable(), getBufferSize());
	}

	@Override
	public int getMaxUploadSize() {
		// 52428800 bytes is 50 × 1024 × 1024; the empty-string check below covers a property that
		// is set but blank.
		String maxFileSize = System.getProperty("imageServer.maxFileSize", DEFAULT_MAX_FILE_SIZE + ""); // default 50M
		if (maxFileSize == null || maxFileSize.isEmpty()) {
			return DEFAULT_MAX_FILE_SIZE;
		}
		// clamped to Integer.MAX_VALUE, so the cast to int is safe
		return (int) Math.min(Long.parseLong(maxFileSize), Integer.MAX_VALUE);
	}

	@Override
	public FileServiceExt getFileServiceExt() {
		return FileServiceExtFactory.getImageFileServiceExt();
	}

	@Override
	public long getFileSize(String path) {
		if(FileServiceTenantConfig.DOWNLOAD_EXT_DECIDE_ENABLE.getBooleanTenant() &&
				FileServiceExtFactory.hasImageFileServiceExt()){
			logger.info("has ext, return -1");
			return -1L;
		}
		return super.getFileSize(path);
	}

	@Override
	public FileServiceType _type() {
		return FileServiceType.IMAGE;
	}
}
