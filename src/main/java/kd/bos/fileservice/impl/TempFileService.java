/*
 * Manages temporary files on the attachment server, using its own timeout and size-limit
 * properties, which fall back to defaults on any parse failure instead of throwing. Both delete
 * overloads go straight to physicalDelete. physicalDelete maps the path through the file service
 * extension, checks it, and sends a GET to the server's file/remove.do endpoint. The extension is
 * notified only after an HTTP 200 reply.
 */
package kd.bos.fileservice.impl;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.manage.FileServiceType;
import kd.bos.fileservice.permission.FilePermissionManager;
import kd.bos.fileservice.recycle.FileDeleteItem;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class TempFileService extends AbstractFileService {
	private static final String FILESERVER_HTTP_URL = "attachmentServer.url";

	private static final String TEMPFILE_UPLOAD_TIMEOUT_S = "tempfile.upload.timeout";
	private static final String TEMPFILE_UPLOAD_MAXSIZE_B = "tempfile.upload.maxsize";

	private static final int DEFAULT_UPLOAD_TIMEOUT = 60;
	/**
	 * 104857600 bytes is 100 × 1024 × 1024.
	 */
	private static final int DEFAULT_UPLOAD_MAXSIZE = 104857600;

	public TempFileService() {
		super(FILESERVER_HTTP_URL, getUploadTimeout());
	}


	public static int getUploadTimeout() {
		String s = System.getProperty(TEMPFILE_UPLOAD_TIMEOUT_S);
		if (s != null) {
			try {
				return Integer.parseInt(s);
			} catch (Exception e) {
				// Ignore
				return DEFAULT_UPLOAD_TIMEOUT;
			}
		}
		return DEFAULT_UPLOAD_TIMEOUT;
	}

	@Override
	public int getMaxUploadSize() {
		String max = System.getProperty(TEMPFILE_UPLOAD_MAXSIZE_B);
		if (max != null) {
			try {
				// A value above Integer.MAX_VALUE fails parseInt and falls back to the default,
				// rather than being clamped as the other services do.
				return Integer.parseInt(max);
			} catch (Exception e) {
				return DEFAULT_UPLOAD_MAXSIZE;
			}
		}
		return DEFAULT_UPLOAD_MAXSIZE;
	}

	@Override
	public void delete(String path) {
		physicalDelete(path);
	}

	@Override
	public String delete(FileDeleteItem fileDeleteItem) {
		physicalDelete(fileDeleteItem.getPath());
		// Always returns null; no result from the server is passed back.
		return null;
	}

	@Override
	public void physicalDelete(String path) {
		String httpUrlPrefix = getHttpUrlPrefix();
		CloseableHttpClient httpclient = null;
		CloseableHttpResponse response = null;
		try {
			httpclient = getHttpClient(getConfigKeyRegion(httpUrlPrefix));
			HttpGet get = new HttpGet();
			setCookie(get);
			String uri = null;
			// Order matters: the extension maps to the real path, the permission check sees that
			// raw path, and URL encoding comes last, for the request URI only.
			path = getFileServiceExt().getRealPath(path);
			path = FilePermissionManager.checkDownloadPath(path, this);
			String encodedPath = URLEncoder.encode(path, "utf-8");
			if (!httpUrlPrefix.endsWith("/")) {
				uri = httpUrlPrefix + "/file/remove.do?path=" + encodedPath;
			} else {
				uri = httpUrlPrefix + "file/remove.do?path=" + encodedPath;
			}
			get.setURI(new URI(uri));
			response = httpclient.execute(get);

			if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				HttpEntity resEntity = response.getEntity();
				String respStr = EntityUtils.toString(resEntity, "utf-8");
				// The response body becomes the error message, so the server's own reason reaches
				// the caller.
				throw new KDException(BosErrorCode.deleteFailed, respStr);
			}
			getFileServiceExt().afterDeleteFile(path);
		} catch (KDException e) {
			// Rethrown unchanged, so the catch below does not wrap the server's message a second
			// time.
			throw e;
		} catch (Exception e) {
			// The message is the path followed directly by "error", with no separator, and path
			// may already hold the mapped and checked value.
			throw new KDException(e, BosErrorCode.deleteFailed, path + "error");
		} finally {
			// Runs on success and on failure alike, so the client and response are released even
			// when building the URI or executing the request throws.
			closeClientAndResponse(httpclient, response);
		}
	}

	@Override
	public FileServiceType _type() {
		return FileServiceType.TEMP_FILE;
	}
}
