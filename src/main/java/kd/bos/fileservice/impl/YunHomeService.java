/*
 * Bridges file previews to a WPS preview server. Files whose type needs no conversion are answered
 * directly as streams; others are uploaded with HttpFileClient.sendFile, keyed by path, and their
 * cached previews are later dropped with a GET. Results are plain maps keyed with PreviewParams
 * names, with a status of "success", "error" or "notNeedChange". Every server call needs the
 * config map with "wps.url".
 */
package kd.bos.fileservice.impl;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.ResolveUtils;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Preview through a WPS preview server. The config map names the server under "wps.url"; a
 * file's preview is known to the server by the file's path (or its temp cache id):
 * POST wps.url/preview/upload?fileId=..&amp;fileName=.. with the file answers {status, id, url},
 * GET wps.url/preview/delete?fileId=.. drops it.
 */
public class YunHomeService {
	private static final Log logger = LogFactory.getLog(YunHomeService.class);
	public static final String WPS_URL = "wps.url";
	private static final Set<String> NOT_NEED_DEAL = new HashSet<>(
			Arrays.asList("pdf", "txt", "jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff", "ico"));
	private final FileService fileService;

	public YunHomeService(FileService fileService) {
		this.fileService = fileService;
	}

	/**
	 * Pdf, txt and pictures are previewed as they are, without conversion.
	 */
	public static boolean isNotNeedDeal(String ext) {
		// The check ignores case, so "PDF" counts; a null extension needs conversion.
		return ext != null && NOT_NEED_DEAL.contains(ext.toLowerCase());
	}

	public static Map<String, Object> getNotNeedTransferRs(InputStream in, String ext) {
		Map<String, Object> result = new HashMap<>();
		result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.NOT_NEED_CHANGE.getEnumName());
		// "txt" in any case gets a charset detected. A stream without mark support is first
		// wrapped in a BufferedInputStream, and that wrapped stream is the one put under "result".
		if ("txt".equalsIgnoreCase(ext)) {
			in = in.markSupported() ? in : new BufferedInputStream(in);
			result.put(PreviewParams.CHARSET.getEnumName(), FileUtil.getFilecharsetNew(in));
		}
		result.put(PreviewParams.RESULT.getEnumName(), in);
		return result;
	}

	/**
	 * The "id" parameter of a temp file cache URL, or null.
	 */
	public static String getIdFromTempCachePreviewUrl(String url) {
		int index = url.indexOf('?');
		// With no "?" the index is -1 and the whole URL is split. The value is returned undecoded,
		// only the first pair starting with "id=" counts, and "pid=" does not match:
		// "...?configKey=x&id=ab" gives "ab".
		for (String pair : url.substring(index + 1).split("&")) {
			if (pair.startsWith("id=")) {
				return pair.substring(3);
			}
		}
		return null;
	}

	/**
	 * Sends the file to the WPS server under the given path and answers its preview: status
	 * "success" with "id" and "url", or status error with a description.
	 */
	public Map<String, Object> transferPreviewStream(Map<String, String> config, InputStream in, String fileName, String path) {
		Map<String, Object> result = new HashMap<>();
		try {
			Map<String, String> args = new HashMap<>();
			args.put("fileId", path);
			args.put("fileName", fileName);
			// fileId and fileName travel as query parameters, and the read timeout bounds both
			// connecting and reading.
			Map<String, String> answer = HttpFileClient.sendFile(getServer(config) + "/preview/upload",
					HttpFileClient.getReadTimeout(), in, args);
			if (answer == null || !"success".equals(answer.get("status"))) {
				// A null answer from sendFile means a socket timeout; otherwise the server's
				// description becomes the message.
				throw new KDException(BosErrorCode.previewFailed, answer == null ? "WPS server timeout" : answer.get("description"));
			}
			result.put(PreviewParams.STATUS.getEnumName(), "success");
			result.put("id", answer.get("id"));
			result.put("url", answer.get("url"));
		} catch (KDException e) {
			// Any KDException, including a missing "wps.url" or a non-JSON answer, is turned into
			// status "error" with its message; other runtime exceptions still propagate.
			logger.error("WPS preview of " + path + " failed", e);
			result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
			result.put(PreviewParams.DESCRIPTION.getEnumName(), e.getMessage());
		}
		return result;
	}

	/**
	 * Asks the WPS server to drop the preview of a path, or with temp of a temp cache URL's file.
	 */
	public void deletePrevieCache(Map<String, String> config, String url, boolean temp) {
		// For a temp file the server knows the preview by the cache URL's id; otherwise it knows
		// it by the path itself, matching the fileId sent on upload.
		String fileId = temp ? getIdFromTempCachePreviewUrl(url) : url;
		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		try {
			String server = getServer(config);
			// The client is built for the WPS server's host, so that host's keystore settings
			// apply.
			client = HttpFileClient.getHttpClient(server);
			response = client.execute(new HttpGet(server + "/preview/delete?fileId=" + URLEncoder.encode(fileId, "utf-8")));
			Map<String, String> answer = ResolveUtils.resolveJson(EntityUtils.toString(response.getEntity(), "utf-8"));
			if (answer == null || !"success".equals(answer.get("status"))) {
				throw new KDException(BosErrorCode.previewFailed, answer == null ? "no answer" : answer.get("description"));
			}
		} catch (KDException e) {
			// KDExceptions from the status check or from getServer pass through unwrapped;
			// anything else becomes previewFailed naming the fileId.
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.previewFailed, "delete WPS preview of " + fileId + " failed");
		} finally {
			HttpFileClient.closeClientAndResponse(client, response);
		}
	}

	private static String getServer(Map<String, String> config) {
		String server = config == null ? null : config.get(WPS_URL);
		if (server == null || server.isEmpty()) {
			throw new KDException(BosErrorCode.previewFailed, "config " + WPS_URL + " is required");
		}
		return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
	}
}
