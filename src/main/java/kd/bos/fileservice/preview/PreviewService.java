/*
 * Declares the preview contract. Each call takes a file name, its storage path and the caller's
 * user agent, and answers a result map. The cache variants also take an already opened stream, and
 * the WPS variants take a config map. init does nothing by default, so an implementation that
 * needs its file service overrides it.
 */
package kd.bos.fileservice.preview;

import java.io.InputStream;
import java.util.Map;

import kd.bos.fileservice.FileService;

/**
 * Preview of stored and temp files, directly, converted by the document conversion server, or
 * through a WPS preview server.
 */
public interface PreviewService {

	/**
	 * Binds a preview service to the file service whose files it previews.
	 */
	default void init(FileService fileService) {
	}

	Map<String, Object> preview(String fileName, String path, String userAgent);

	void removePreview(String id);

	Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn);

	Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config);

	Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn,
			Map<String, String> config);

	void deletePreviewCacheWps(String url, Map<String, String> config);

	void deletePreviewWps(String path, Map<String, String> config);
}
