/*
 * Hooks with pass-through defaults, so an implementation overrides only the steps it needs.
 * checkFile and save surround an upload, getRealPath maps paths, encode and decode transform
 * stored bytes, two hooks take a path, stream and user agent before output, and afterDeleteFile
 * follows a delete.
 */
package kd.bos.fileservice.extension;

import java.io.InputStream;
import java.util.Map;

/**
 * Hooks a tenant can plug into every file service. Each default hands its input on unchanged.
 */
public interface FileServiceExt {

	/**
	 * Checks an upload's content before it is stored; answers the stream to store.
	 */
	default InputStream checkFile(InputStream in, String fileName) {
		return in;
	}

	/**
	 * Maps a caller's path to the path stored on the server.
	 */
	default String getRealPath(String path) {
		return path;
	}

	/**
	 * Maps the server's answer to an upload to the URL handed back to the caller.
	 */
	default String save(String url) {
		return url;
	}

	default InputStream encode(String path, InputStream in) {
		return in;
	}

	default InputStream decode(String path, InputStream in) {
		return in;
	}

	default InputStream beforeWriteToResponse(String path, InputStream in, String userAgent) {
		return in;
	}

	/**
	 * Answers the stream to write under "returnInputStream"; a new size may go under "fileSize".
	 */
	default Map<String, Object> beforeWrite(String path, InputStream in, String userAgent, Map<String, Object> params) {
		// The caller's params map is filled and handed back itself, so it must be non-null and
		// writable.
		params.put("returnInputStream", in);
		return params;
	}

	default void afterDeleteFile(String path) {
	}
}
