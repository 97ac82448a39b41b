/*
 * Implementations answer the stream to preview, given either a temp file URL or a stored file's
 * original path.
 */
package kd.bos.fileservice.extension;

import java.io.InputStream;

/**
 * Hooks that may replace a file's stream before it is previewed.
 */
public interface PreviewExt {

	InputStream beforePreviewTempFile(String tempFileUrl, InputStream in);

	InputStream beforePreviewFile(String originPath, InputStream in);
}
