/*
 * Client side of a remote file server, reached over HTTP, covering upload, several styles of
 * download, deletion with an optional recycle-bin backup, existence and size queries, zipped batch
 * download, capability probes, temp-file transfer, restore, and preview hand-off. Most operations
 * follow the same path. They pick a base URL from the dispatcher and build a fresh HTTP client
 * whose TLS settings depend on the target host. They add a login ticket cookie when credentials
 * are configured. They resolve the path through getFileServiceExt and FilePermissionManager and
 * URL-encode it before sending. Streams going to or coming from the server pass through
 * ExtensionChain, and failures are reported as KDException with a BosErrorCode.
 */
package kd.bos.fileservice.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletResponse;

import kd.bos.cache.TempTransResult;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.ResolveUtils;
import kd.bos.fileservice.config.FileServiceConfig;
import kd.bos.fileservice.config.FileServiceTenantConfig;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.extension.ExtensionChain;
import kd.bos.fileservice.extension.ExtensionParam;
import kd.bos.fileservice.extension.ExtensionResult;
import kd.bos.fileservice.multiserver.Dispatcher;
import kd.bos.fileservice.multiserver.DispatcherFactory;
import kd.bos.fileservice.observability.FileServicePrometheusMetrics;
import kd.bos.fileservice.observability.PrometheusHttpClientInterceptor;
import kd.bos.fileservice.permission.FilePermissionManager;
import kd.bos.fileservice.preview.PreviewServiceFactory;
import kd.bos.fileservice.recycle.FileDeleteItem;
import kd.bos.fileservice.recycle.RecycleBin;
import kd.bos.fileservice.recycle.RestoreParam;
import kd.bos.fileservice.recycle.RestoreResult;
import kd.bos.fileservice.utils.FilePathUtil;
import kd.bos.fileservice.utils.FileTimeoutUtil;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.sdk.KDHistogram;
import kd.bos.util.FileUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

/**
 * Each call builds its own HTTP client and normally closes it, together with the response, in a
 * finally block. The exceptions are getInputStream and the map-returning download: they hand back
 * a stream that still reads from the open response, so the caller owns closing it.
 */
public abstract class AbstractFileService implements FileService {
	private static final String USER_AGENT = "USER-AGENT";
	private static final String STATUS_CODE = "statusCode";
	private static final String INPUT_STREAM = "inputStream";
	public static final String UTF_8 = "utf-8";
	public static final String ERROR = "error";
	public static final String COOKIE = "Cookie";
	/**
	 * Size of the single buffer used by getPublicKey and getTicket. Those methods decode only what
	 * one read call returns, so at most 1024 bytes of the reply are parsed.
	 */
	private static final int DEFAULT_TRANS_UNIT = 1024;
	private static final String BOS_FILESERVICE_SDK = "bos-fileservice-sdk";
	public static final String STATUS = "status";
	public static final String DESCRIPTION = "description";
	public static final String UPLOAD = "upload ";
	/**
	 * System property holding the socket read timeout in milliseconds, default 10000. It is read
	 * both by getHttpClient and by the header-returning download.
	 */
	public static final String FILESERVER_CLIENT_READ_TIMEOUT = "fileserver.client.readTimeout";
	private static final String FILESERVER_AUTH_USER = "fileserver.authuser";
	private static final String FILESERVER_AUTH_PASS = "fileserver.authpass";
	/**
	 * The SSL keystore and keypass keys are looked up first with a host-region suffix and then
	 * without it; see getProperty.
	 */
	private static final String FILESERVER_SSL_KEYSTORE_KEY = "fileserver.ssl.keystore";
	private static final String FILESERVER_SSL_KEYPASS_KEY = "fileserver.ssl.keypass";
	private static final String UPLOAD_URL_PREFIX = "file/upload.do";
	//临时文件夹路径
	private static final String TEMP_DIR = System.getProperty("java.io.tmpdir");
	/**
	 * Static set shared by all instances, filled once from a comma-separated list of lower-case
	 * picture file extensions.
	 */
	private static Set<String> picSuffixes = new HashSet<String>();
	static{
	 picSuffixes.addAll(Arrays.asList("jpg,jpeg,png,gif,bmp,tiff,tga,ico,dib,rle,emf,jpe,jfif,pcx,pic,tif,wmf,exif,fpx,svg,psd,cdr,pcd,dxf,ufo,eps,hdri,ai,raw".split(",")));
	}

	/**
	 * Upload timeout in seconds. It is multiplied by 1000 before use, so 60 becomes a 60000 ms
	 * limit for HttpFileClient.sendFile and for the temp-file transfer request.
	 */
	private int uploadTimeout;
	/**
	 * Built once per instance from the URL config key. Each operation calls select through
	 * getHttpUrlPrefix at its start and uses that base URL for the rest of its request.
	 */
	private final Dispatcher fileServerDispatcher;
	private String serverHttpUrlConfigKey;
	private String serverPreviewUrlConfigKey;
	private int bufferSize;
	private static Log logger = LogFactory.getLog(AbstractFileService.class);
	private boolean isPreviewcacheEnable;
	// 缓存获取到的ticket
	private TimeCachedMap<String> ticketCache = new TimeCachedMap<>(3000);

	/**
	 * The dispatcher is given fileServerNotConfigured as the error code to raise. A non-numeric
	 * ticket cache timeout property makes Integer.parseInt throw here, so construction fails.
	 */
	public AbstractFileService(String serverHttpUrlConfigKey, String serverPreviewUrlConfigKey,
			int uploadTimeout, boolean isPreviewcacheEnable, int bufferSize) {
		this.uploadTimeout = uploadTimeout;
		this.isPreviewcacheEnable = isPreviewcacheEnable;
		this.bufferSize = bufferSize;
		this.serverHttpUrlConfigKey = serverHttpUrlConfigKey;
		this.serverPreviewUrlConfigKey = serverPreviewUrlConfigKey;
		this.fileServerDispatcher = DispatcherFactory.build(serverHttpUrlConfigKey, BosErrorCode.fileServerNotConfigured);
		ticketCache =  new TimeCachedMap<String>(Integer.parseInt(System.getProperty("fileserver.ticket.cache.timeout", "3000")));
	}

	/**
	 * Sets only the upload timeout, URL config key, dispatcher and ticket cache.
	 * isPreviewcacheEnable, bufferSize and serverPreviewUrlConfigKey keep their Java defaults of
	 * false, 0 and null.
	 */
	public AbstractFileService(String serverHttpUrlConfigKey, int uploadTimeout){
		this.uploadTimeout = uploadTimeout;
		this.serverHttpUrlConfigKey = serverHttpUrlConfigKey;
		this.fileServerDispatcher = DispatcherFactory.build(serverHttpUrlConfigKey, BosErrorCode.fileServerNotConfigured);
		ticketCache =  new TimeCachedMap<String>(Integer.parseInt(System.getProperty("fileserver.ticket.cache.timeout", "3000")));
	}

	/**
	 * The returned base URL may or may not end in "/". That is why every URL builder below checks
	 * endsWith("/") before appending a path.
	 */
	public String getHttpUrlPrefix() {
		return fileServerDispatcher.select();
	}

	/**
	 * Treats null, "" and whitespace-only strings alike, so "  " counts as empty.
	 */
	private boolean isEmpty(String str) {
		return str == null ? true : str.trim().length() == 0;
	}

	private boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * Returns "" without any network call when the auth user name is blank. Otherwise it sends the
	 * user name as a cookie to /auth/getPublicKey.do and returns the "data" field of the JSON
	 * reply.
	 */
	@SdkInternal
	@Override
	public String getPublicKey() {
		String httpUrlPrefix = getHttpUrlPrefix();
		String publicKey = "";
		String userName = authUserName();
		if (StringUtils.isEmpty(userName)) {
			return publicKey;
		}
		CloseableHttpClient client = getHttpClient(getConfigKeyRegion(httpUrlPrefix));
		HttpGet get = new HttpGet();
		InputStream in = null;
		try {
			String uri = httpUrlPrefix + "/auth/getPublicKey.do";
			get.setURI(new URI(uri));
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.getTicketFailed, new Object[]{"get getPublicKey failed for url illegal"});
		}
		try {
			get.addHeader(COOKIE, "userName=" + userName);
			HttpResponse response = client.execute(get);
			in = response.getEntity().getContent();
			byte[] b = new byte[DEFAULT_TRANS_UNIT];
			int length = in.read(b);
			String rpStr = new String(b, 0, length, "utf-8");
			Map<String, String> rpMap = ResolveUtils.resolveJson(rpStr);
			publicKey =  rpMap.get("data");
			return publicKey;
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.getTicketFailed, new Object[]{"get publicKey failed for url illegal:"});
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
			try {
				client.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}
	}

	/**
	 * Serves the cached ticket when present. On a miss it logs in at /login/getTicket.do with
	 * user-name and decoded-password cookies, caches the "data" field and returns it. A reply
	 * whose status is "error" throws getTicketFailed carrying the server's description.
	 */
	public String getTicket() {
		String httpUrlPrefix = getHttpUrlPrefix();
		String ticketStr = "ticket";
		String ticket = ticketCache.get(ticketStr);
		if (ticket != null) {
			return ticket;
		}
		CloseableHttpClient client = getHttpClient(getConfigKeyRegion(httpUrlPrefix));
		HttpGet get = new HttpGet();
		InputStream in = null;
		try {
			String uri = httpUrlPrefix + "/login/getTicket.do";
			get.setURI(new URI(uri));
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.getTicketFailed, new Object[]{"get ticket failed for url illegal"});
		}
		try {
			String passWord = authPassWord();
			// Two separate Cookie headers are added, one per credential, rather than a single
			// combined header.
			get.addHeader(COOKIE, "userName=" + authUserName());
			get.addHeader(COOKIE, "passWord=" + passWord);
			HttpResponse response = client.execute(get);
			in = response.getEntity().getContent();
			byte[] b = new byte[DEFAULT_TRANS_UNIT];
			int length = in.read(b);
			String rpStr = new String(b, 0, length, "utf-8");
			Map<String, String> rpMap = ResolveUtils.resolveJson(rpStr);
			String status = rpMap.get("status");
			if (status != null) {
				if ("error".equals(status)) {
					throw new KDException(BosErrorCode.getTicketFailed, new Object[]{rpMap.get("description")});
				}
			}
			ticket = rpMap.get("data");
			// The cache key does not include the server URL, so every server the dispatcher
			// selects shares the one cached ticket while the entry lives.
			ticketCache.put(ticketStr, ticket);
			return ticket;
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.getTicketFailed, new Object[]{"get ticket failed for url illegal:"});
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
			try {
				client.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}
	}

	/**
	 * Uploads the items in order and returns their URLs in the same order. If any upload throws
	 * KDException, each URL already uploaded is physically deleted before the exception is
	 * rethrown. A failing rollback delete is logged and the loop moves on, and other exception
	 * types skip the rollback.
	 */
	public List<String> upload(FileItem[] fileItems) {
		List<String> list = new ArrayList(fileItems.length);
		try {
			for (FileItem item : fileItems) {
				list.add(upload(item));
			}
			return list;
		} catch (KDException e) {
			for (String url : list) {
				try {
					physicalDelete(url);
				} catch (KDException e2) {
					// Both the original upload failure and the delete failure are logged for each
					// URL that could not be rolled back.
					logger.error(e.getMessage(), e);
					logger.error("Fail delete url when post error.", e2);
				}
			}
			throw e;
		}
	}

	/**
	 * Convenience form that drops the backup path returned by the FileDeleteItem variant.
	 */
	public void delete(String path) {
		delete(new FileDeleteItem(path));
	}

	/**
	 * With the recycle bin switched on and the file present, the content is first re-uploaded
	 * under the dated recycle path, then the original is physically deleted, and the backup URL is
	 * returned. A missing file is left alone and null is returned. With the recycle bin off, the
	 * file is deleted directly and null is returned.
	 */
	public String delete(FileDeleteItem fileDeleteItem) {
		String path = fileDeleteItem.getPath();
		String backupPath = null;
		if (RecycleBin.fileServerOpened()) {
			if (exists(path)) {
				try {
					// The downloaded stream is closed after the backup upload. If the upload
					// threw, any close failure is attached to that exception as suppressed instead
					// of replacing it.
					InputStream in = getInputStream(path);Throwable primaryException = null;
					try {
						path = getFileServiceExt().getRealPath(path);
						// A recycle prefix R and real path "a/b.txt" give "R/a/b.txt". "/a/b.txt"
						// also gives "R/a/b.txt", because no second slash is added.
						String recyclePath = path.startsWith("/") ? RecycleBin.getCurrentDateRecyclePath() + path : RecycleBin.getCurrentDateRecyclePath() + "/" + path;
						FileItem item = new FileItem("", FilePathUtil.normalizePath(recyclePath), in);
						// Marked verified so upload skips checkFile for content that already came
						// from the server.
						item.setVerified(true);
						backupPath = upload(item);
					} catch (Throwable uploadException) { primaryException = uploadException;throw uploadException;
					}
					finally
					{
						if (in != null) {
							if (primaryException != null) {
								try {
									in.close();
								} catch (Throwable closeException) {
									primaryException.addSuppressed(closeException);
								}
							} else {
								in.close();
							}
						}
					}
				} catch (Exception e) {
					// Any failure while making the backup aborts the delete: deleteFailed is
					// thrown and physicalDelete is never reached, so the original file stays in
					// place.
					logger.error("Soft delete error, path: " + path, e);
					throw new KDException(e, BosErrorCode.deleteFailed, new Object[]{path + "error"});
				}
				// Runs only after a successful backup, and receives the path already resolved by
				// getRealPath.
				physicalDelete(path);
			}
		} else {
			physicalDelete(path);
		}
		return backupPath;
	}

	/**
	 * Resolves the real path and checks delete permission first. A path the permission check
	 * rejects is logged and the method returns quietly, without deleting or throwing. A non-200
	 * reply throws deleteFailed with the body text, and success triggers the afterDeleteFile hook.
	 */
	public void physicalDelete(String path) {
		String httpUrlPrefix = getHttpUrlPrefix();
		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		try {
			client = getHttpClient(getConfigKeyRegion(httpUrlPrefix));
			HttpGet get = new HttpGet();
			setCookie(get);
			String uri = null;
			path = getFileServiceExt().getRealPath(path);
			try {
				path = FilePermissionManager.checkDeletePath(path, this);
			} catch (KDException e) {
				logger.error("Illegal deletion, path: " + path, e);
				return;
			}
			// URLEncoder escapes the whole path, slashes included, so "a/b c.txt" travels as
			// "a%2Fb+c.txt" in the path query parameter.
			String encodedPath = URLEncoder.encode(path, "utf-8");
			if (!httpUrlPrefix.endsWith("/")) {
				uri = httpUrlPrefix + "/file/remove.do?path=" + encodedPath;
			} else {
				uri = httpUrlPrefix + "file/remove.do?path=" + encodedPath;
			}
			get.setURI(new URI(uri));
			response = client.execute(get);

			if (response.getStatusLine().getStatusCode() != 200) {
				HttpEntity resEntity = response.getEntity();

				String respStr = EntityUtils.toString(resEntity, "utf-8");
				throw new KDException(BosErrorCode.deleteFailed, new Object[]{respStr});
			}

			getFileServiceExt().afterDeleteFile(path);
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.deleteFailed, new Object[]{path + "error"});
		} finally {
			closeClientAndResponse(client, response);
		}
	}
	
	/**
	 * Accepts null for either argument. The response is closed before the client, and failures
	 * from either close are only logged.
	 */
	protected void closeClientAndResponse(CloseableHttpClient client,CloseableHttpResponse response ) {
		if (response != null) {
			try {
				response.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}

		if (client != null) {
			try {
				client.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}
	}

	/**
	 * Adds the ticket cookie only when needAuth holds. Fetching the ticket may itself send a login
	 * request on a cache miss.
	 */
	protected void setCookie(HttpGet get) {
		if (needAuth()) {
			String ticket = getTicket();
			get.addHeader(COOKIE, "ticket=" + ticket);
		}
	}

	/**
	 * Map variant used for HttpFileClient headers. A null map is skipped, and put replaces any
	 * Cookie entry the caller already set.
	 */
	private void setCookie(Map<String, String> header) {
		if ((header != null) && (needAuth())) {
			String ticket = getTicket();
			header.put(COOKIE, "ticket=" + ticket);
		}
	}

	public String upload(FileItem item) {
		return upload(item, null);
	}

	/**
	 * Steps run in this order. The content is checked once through checkFile, with the item
	 * flagged so it is not rechecked. The path is resolved, checked for upload permission and
	 * given forward slashes. The stream then passes through the before-upload chain, and the
	 * result is sent with form fields to file/upload.do. The returned URL goes through save, and
	 * the latency timer is recorded in the outer finally even when the upload fails.
	 */
	private String upload(FileItem item, Map<String, String> headers) {
		KDHistogram.Timer timer = FileServicePrometheusMetrics.uploadLatency.labels(new String[] { _type().name() })
				.startTimer();
		String httpUrlPrefix = getHttpUrlPrefix();
		String httpUploadUrlPrefix = null;
		// Base URL P gives P/file/upload.do, and P/ gives the same result without a doubled slash.
		if (httpUrlPrefix.endsWith("/")) {
			httpUploadUrlPrefix = httpUrlPrefix + "file/upload.do";
		} else {
			httpUploadUrlPrefix = httpUrlPrefix + "/file/upload.do";
		}
		boolean createNewFileWhenExists = item.isCreateNewFileWhenExists();
		InputStream inputStream = null;
		try {
			if (!item.isVerified()) {
				inputStream = getFileServiceExt().checkFile(item.getInputStream(), item.getFileName());
				item.setVerified(true);
			} else {
				inputStream = item.getInputStream();
			}
			String path = getFileServiceExt().getRealPath(item.getPath());
			path = FilePermissionManager.checkUploadPath(path);
			// "a\\b\\c.pdf" becomes "a/b/c.pdf". The file-name split below relies on forward
			// slashes.
			path = path.replaceAll("\\\\", "/");

			ExtensionParam param = new ExtensionParam(path, item.getEncrypt(), inputStream);
			// The stream returned by the before-upload chain replaces the checked one and is what
			// actually gets sent.
			inputStream = ExtensionChain.beforeUpload(param, this).getInputStream();
			// "docs/report.pdf" yields "report.pdf". A path with no slash yields the whole path,
			// because lastIndexOf returns -1 and the substring starts at 0.
			String filename = path.substring(path.lastIndexOf('/') + 1);

			// The item is rebuilt so its name and path reflect the checked path, and the name
			// checks below test that final name.
			item = new FileItem(filename, path, inputStream);

			// Caller headers are merged after the standard fields, so a header with the same key
			// overrides them.
			Map<String, String> arg = new HashMap();
			arg.put("version", FileServiceVersion.VERSION1.toString());
			// The characters = + % ? & # are replaced by "_" in both the url and fileName fields,
			// so "a&b=1.txt" is sent as "a_b_1.txt".
			arg.put("url", item.getPath().replaceAll("[=+%?&#]", "_"));
			arg.put("fileName", item.getFileName().replaceAll("[=+%?&#]", "_"));
			arg.put("createNewFileWhenExists", String.valueOf(createNewFileWhenExists));
			if (headers != null) {
				arg.putAll(headers);
			}
			String url;
			try {
				// ".txt", whose dot is at index 0, fails as an empty file name. "readme", with no
				// dot at all, fails as an empty extension. Both messages are localised through
				// Resources under their keys.
				if (item.getFileName() != null && item.getFileName().lastIndexOf(".") == 0) {
					throw new KDException(BosErrorCode.uploadFailed,
							new Object[] { "upload file " + item.getPath()
									+ Resources.getString(" failed. description: 文件名不能为空",
											"AbstractFileService_13", BOS_FILESERVICE_SDK, new Object[0]) });
				}
				if (item.getFileName() != null && item.getFileName().lastIndexOf(".") < 0) {
					throw new KDException(BosErrorCode.uploadFailed,
							new Object[] { "upload file " + item.getPath()
									+ Resources.getString(" failed. description: 文件扩展名不能为空",
											"AbstractFileService_0", BOS_FILESERVICE_SDK, new Object[0]) });
				}
				// For uploads the ticket travels as a form field, not as a cookie.
				if (needAuth()) {
					arg.put("ticket", getTicket());
				}

				Map<String, String> result = HttpFileClient.sendFile(httpUploadUrlPrefix, this.uploadTimeout * 1000,
						item.getInputStream(), arg);
				item.close();
				// A null result from sendFile is reported as a timeout, with the limit given in
				// seconds.
				if(result == null) {
					throw new KDException(BosErrorCode.uploadFailed,
							new Object[] { "upload timeout within " + this.uploadTimeout + " seconds" + item.getPath() });
				}
				url = result.get("url");
				// An empty URL with a description is a failure. An empty URL without a description
				// falls through and is passed to save as it is.
				if (isEmpty(url)) {
					String description = result.get("description");
					if (isNotEmpty(description)) {
						throw new KDException(BosErrorCode.uploadFailed,
								new Object[] { "upload " + item.getPath() + " failed. description:" + description });
					}
				}
				url = getFileServiceExt().save(url);
			} catch (KDException e) {
				throw e;
			} catch (Exception e) {
				throw new KDException(e, BosErrorCode.uploadFailed,
						new Object[] { "upload " + item.getPath() + " failed." });
			} finally {
				// Closing the item again in finally releases it when a failure happens before the
				// close in the try block.
				item.close();
			}
			return url;
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.error("stream close error");
				}
			timer.observeDuration();
		}
	}

	/**
	 * Runs the stream through FileUtil.compressPic with the given capacity and uploads the result
	 * under the same name and path. Only the create-new-file flag is copied from the original
	 * item.
	 */
	public String compressPicUpload(FileItem fileItem, long capacity) {
		String fileName = fileItem.getFileName();
		InputStream compressedInputStream = FileUtil.compressPic(fileName, fileItem.getInputStream(), capacity);
		FileItem newFileItem = new FileItem(fileName, fileItem.getPath(), compressedInputStream);
		newFileItem.setCreateNewFileWhenExists(fileItem.isCreateNewFileWhenExists());
		return upload(newFileItem);
	}

	/**
	 * Resolves and permission-checks the download path, encodes it and appends it to the base URL.
	 * The caller's headers are set on the request, and the response is returned only on HTTP 200.
	 * Any other status reads the body and throws downloadFailed with it.
	 */
	private CloseableHttpResponse excuteDownLoadRequest(CloseableHttpClient httpClient, String httpUrlPrefix,
			String path, Map<String, String> headerMap) throws IOException, URISyntaxException {
		HttpGet get = new HttpGet();
		setCookie(get);
		String uri = null;
		path = getFileServiceExt().getRealPath(path);
		path = FilePermissionManager.checkDownloadPath(path, this);
		path = URLEncoder.encode(path, "utf-8");
		// Base URL P and path "a/b.txt" give P/a%2Fb.txt, because the encoded path is appended
		// after a single "/".
		if ((httpUrlPrefix.endsWith("/")) || (path.startsWith("/"))) {
			uri = httpUrlPrefix + path;
		} else {
			uri = httpUrlPrefix + "/" + path;
		}
		get.setURI(new URI(uri));

		for (Map.Entry<String, String> entry : headerMap.entrySet()) {
			get.setHeader(entry.getKey(), entry.getValue());
		}
		CloseableHttpResponse response = httpClient.execute(get);
		if (response.getStatusLine().getStatusCode() == 200) {
			return response;
		}
		HttpEntity resEntity = response.getEntity();

		String respStr = EntityUtils.toString(resEntity, "utf-8");
		throw new KDException(BosErrorCode.downloadFailed, new Object[]{respStr});
	}

	/**
	 * Streams a file into a servlet response. The server's headers and status are copied before
	 * any body bytes are written. When the tenant's big-file setting is true, the body is first
	 * spooled completely to a temp file and then read back. Content-Length is adjusted from the
	 * extension result or the decoded stream. The temp file is scheduled for delayed removal in
	 * finally.
	 */
	public void download(String path, HttpServletResponse servletResponse, String userAgent) {
		KDHistogram.Timer timer = FileServicePrometheusMetrics.downloadLatency
				.labels(new String[] { "R", _type().name() }).startTimer();

		CloseableHttpResponse response = null;
		CloseableHttpClient client = null;
		String httpUrlPrefix = getHttpUrlPrefix();
		String tempDir = FileServiceConfig.DOWNLOAD_BIG_FILE_TEMP_DIR.getString();
		if(tempDir == null || "".equals(tempDir)){
			tempDir = TEMP_DIR;
		}
		// The temp name is "download-" followed by a dashless UUID, placed under the configured or
		// default temp directory and checked by FileUtils.checkFileUrl.
		String tempFilePath = FileUtils.checkFileUrl(tempDir+"/download-"+UUID.randomUUID().toString().replace("-", ""));
		InputStream in = null;
		String isBigFileEnableStr = FileServiceFactory.getPropertyByTenant(FileServiceConfig.DOWNLOAD_BIG_FILE_ENABLE.getKey());
		Boolean isBigFileEnable;
		// A null or empty tenant value disables big-file mode, and any other text goes through
		// Boolean.parseBoolean, so only "true" in any case enables it.
		if (isBigFileEnableStr != null && !"".equals(isBigFileEnableStr)) {
	        isBigFileEnable = Boolean.parseBoolean(isBigFileEnableStr); // 也可以使用 Boolean.valueOf(str) 方法
	    } else {
	    	isBigFileEnable = false;
	    }
		InputStream decode = null;
		try {
			// The servlet output is closed after copying. If copying failed, a close failure is
			// added as suppressed.
			OutputStream out = servletResponse.getOutputStream();Throwable outException = null;
			try {
				Map<String, String> headerMap = new HashMap();
				if (userAgent != null) {
					headerMap.put(USER_AGENT, userAgent);
				}
				client = getHttpClient(getConfigKeyRegion(httpUrlPrefix));
				response = excuteDownLoadRequest(client, httpUrlPrefix, path, headerMap);
				// Headers must go onto the servlet response before the body is written, because
				// writing the body commits them.
				copyResponesStatus(response, servletResponse);
				if(isBigFileEnable) {//is big file
					 final InputStream tempIn = response.getEntity().getContent();
					 // The whole body is written to the temp file before any byte reaches the
					 // servlet output. A failure closing the temp file is attached to the write
					 // failure as suppressed.
					 OutputStream tempOutputStream = new FileOutputStream(tempFilePath);Throwable fileException = null;
					 try {
						 byte[] buffer = new byte[8192];
						 int len = 0;
						 while ((len = tempIn.read(buffer)) != -1) {
							 tempOutputStream.write(buffer, 0, len);
						 }
					} catch (Throwable writeException) { fileException = writeException;throw writeException;
					}
					finally{
						if(tempOutputStream != null) {
							if(fileException != null) {
								try {
									tempOutputStream.close();
								} catch (Throwable fileCloseException) {
									fileException.addSuppressed(fileCloseException);
								}
							}else
								tempOutputStream.close();
						}
					 }
					 in = new FileInputStream(tempFilePath);
				}else {
					in = response.getEntity().getContent();
				}
				ExtensionParam param = new ExtensionParam(path, in, userAgent);
				ExtensionResult result = ExtensionChain.afterDownload3(param, this);
				decode = result.getInputStream();
				
				//use File size
				if (result.isSizeChanged()) {
					// Set only when the extension chain reports a size change.
					servletResponse.setHeader("Content-Length", String.valueOf(result.getSize()));
				}
				//use decode size
				if(FileServiceTenantConfig.DOWNLOAD_FILE_SIZE_DEF_ENABLE.getBooleanTenant()) {
					// When the tenant flag is on, this runs after the check above and so replaces
					// its value with decode.available().
					servletResponse.setHeader("Content-Length", String.valueOf(decode.available()));
				}
				byte[] buffer = new byte[8192];
				int len = 0;
				while ((len = decode.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				out.flush();
			} catch (Throwable copyException) {
				outException = copyException;throw copyException;
			} finally {
				if (out != null)
					if (outException != null) {
						try {
							out.close();
						} catch (Throwable outCloseException) {
							outException.addSuppressed(outCloseException);
						}
					} else
						out.close();
			}
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.downloadFailed, new Object[] { path + "error" });
		} finally {
			// Cleanup order is client and response, then the raw and decoded streams with close
			// errors ignored, then temp-file removal, then the timer.
			closeClientAndResponse(client, response);
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if(decode != null) {
				try {
					decode.close();
				} catch (IOException e) {
				}
			}
			// Removal is scheduled whenever big-file mode is on, even if the spool file was never
			// written.
			if (isBigFileEnable) {
				//delay delete file
				FileTimeoutUtil.removeFile(tempFilePath,null,FileServiceConfig.DOWNLOAD_BIG_FILE_REMOVE_DELAY.getLong());
			}
			timer.observeDuration();
		}
	}

	/**
	 * Writes the decoded body into the caller's stream without flushing or closing it, so the
	 * caller owns out. Copying stops when a read returns 0 or -1.
	 */
	public void download(String path, OutputStream out, String userAgent) {
		KDHistogram.Timer timer = FileServicePrometheusMetrics.downloadLatency
				.labels(new String[] { "O", _type().name() }).startTimer();

		CloseableHttpResponse response = null;
		CloseableHttpClient client = null;
		String httpUrlPrefix = getHttpUrlPrefix();
		try {
			Map<String, String> headerMap = new HashMap();
			if (userAgent != null) {
				headerMap.put(USER_AGENT, userAgent);
			}
			client = getHttpClient(getConfigKeyRegion(httpUrlPrefix));
			response = excuteDownLoadRequest(client, httpUrlPrefix, path, headerMap);
			InputStream in = response.getEntity().getContent();
			ExtensionParam param = new ExtensionParam(path, in, userAgent);
			InputStream decodeStream = ExtensionChain.afterDownload2(param, this).getInputStream();

			byte[] buffer = new byte[8192];
			int len = 0;
			while ((len = decodeStream.read(buffer)) > 0)
				out.write(buffer, 0, len);
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.downloadFailed, new Object[] { path + "error" });
		} finally {
			closeClientAndResponse(client, response);
			timer.observeDuration();
		}
	}

	/**
	 * Returns a map holding the decoded stream under "inputStream" and an int under "statusCode".
	 * The status is 500 for an internalError header of "true", 204 for an isFileExist header of
	 * "false", and 0 otherwise. Client and response are not closed here, because the returned
	 * stream still reads from them.
	 */
	public Map<String, Object> download(String path, String userAgent, String ext) {
		KDHistogram.Timer timer = FileServicePrometheusMetrics.downloadLatency
				.labels(new String[] { "N", _type().name() }).startTimer();

		Map<String, Object> result = new HashMap();
		CloseableHttpResponse response = null;
		CloseableHttpClient client = null;
		String httpUrlPrefix = getHttpUrlPrefix();
		try {
			Map<String, String> headerMap = new HashMap();
			if (userAgent != null) {
				headerMap.put(USER_AGENT, userAgent);
			}
			client = getHttpClient(getConfigKeyRegion(httpUrlPrefix));
			response = excuteDownLoadRequest(client, httpUrlPrefix, path, headerMap);
			Header[] allHeaders = response.getAllHeaders();

			int statusCode = 0;
			// The loop stops at the first matching header, so if both flags appear, whichever
			// comes first sets the code.
			for (Header header : allHeaders) {
				String headerName = header.getName();
				String headerValue = header.getValue();
				if (("internalError".equals(headerName)) && ("true".equals(headerValue))) {
					statusCode = 500;
					break;
				}
				if (("isFileExist".equals(headerName)) && ("false".equals(headerValue))) {
					statusCode = 204;

					break;
				}
			}
			InputStream in = response.getEntity().getContent();
			ExtensionParam param = new ExtensionParam(path, in);
			InputStream decodeStream = ExtensionChain.afterDownload1(param, this).getInputStream();
			if ("txt".equalsIgnoreCase(ext)) {
				final InputStream tempIn;
				// A stream without mark support is wrapped in a buffer. mark(Integer.MAX_VALUE)
				// lets getFilecharset read as far as it needs, and reset then rewinds so the
				// caller still receives the content from the start.
				if (!decodeStream.markSupported()) {
					tempIn = new BufferedInputStream(decodeStream);
				} else {
					tempIn = decodeStream;
				}
				tempIn.mark(Integer.MAX_VALUE);
				String fileCharset = FileUtil.getFilecharset(tempIn);
				logger.info(String.format("txt文件编码为%s", new Object[] { fileCharset }));
				// The detected charset is stored under the PreviewParams.CHARSET name for text
				// files only.
				result.put(PreviewParams.CHARSET.getEnumName(), fileCharset);
				tempIn.reset();
				result.put(INPUT_STREAM, tempIn);
			} else {
				result.put(INPUT_STREAM, decodeStream);
			}
			result.put(STATUS_CODE, statusCode);
			return result;
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.downloadFailed, new Object[] { path + "error" });
		} finally {
			timer.observeDuration();
		}
	}

	/**
	 * Fetches through HttpFileClient and copies the server's response headers into resHeader, so
	 * that map is an output. A preview request, marked by a preview header of "true", fails unless
	 * the reply has fromCache "true". Any other request fails on internalError "true" or
	 * isFileExist "false". Text streams without mark support are buffered before return.
	 */
	public InputStream download(String path, Map<String, String> header, Map<String, String> resHeader) {
		KDHistogram.Timer timer = FileServicePrometheusMetrics.downloadLatency
				.labels(new String[] { "M", _type().name() }).startTimer();

		String httpUrlPrefix = getHttpUrlPrefix();
		// "a/b.txt" gives "txt". A path with no dot gives the whole path, because the substring
		// starts at 0.
		String ext = path.substring(path.lastIndexOf('.') + 1);
		InputStream decodeStream = null;
		InputStream tempIn = null;
		try {
			String realPath = getFileServiceExt().getRealPath(path);
			realPath = FilePermissionManager.checkDownloadPath(realPath, this);
			realPath = URLEncoder.encode(realPath, "utf-8");
			String url = httpUrlPrefix;
			// A "/" is added only when the base URL lacks a trailing slash and the encoded path
			// lacks a leading one.
			if (!httpUrlPrefix.endsWith("/")) {
				if (!realPath.startsWith("/")) {
					url = url + "/";
				}
			}
			url = url + realPath;
			// header must not be null. setCookie skips a null map, but header.get below would then
			// throw.
			setCookie(header);
			int connectTimeout = Integer.parseInt(System.getProperty("fileserver.client.connectTimeout", "5000"));
			int readTimeout = Integer.parseInt(System.getProperty(FILESERVER_CLIENT_READ_TIMEOUT, "10000"));
			Map<String, Object> result = HttpFileClient.getFileStreamAndHeader(url, connectTimeout, readTimeout, header);
			resHeader.putAll((HashMap) result.get("header"));
			InputStream in = (InputStream) result.get("INPUT_STREAM");
			ExtensionParam param = new ExtensionParam(path, in);
			decodeStream = ExtensionChain.afterDownload1(param, this).getInputStream();

			if ("true".equals(header.get("preview"))) {
				if (!"true".equals(resHeader.get("fromCache")))
					throw new KDException(BosErrorCode.downloadFailed, new Object[] {
							Resources.getString("从文件服务器中获取预览缓存失败", "AbstractFileService_2", BOS_FILESERVICE_SDK, new Object[0]) });
			} else if (("true".equals(resHeader.get("internalError")))
					|| ("false".equals(resHeader.get("isFileExist")))) {
				// The error message includes the decoded body, read as text.
				throw new KDException(BosErrorCode.downloadFailed, new Object[] {
						Resources.getString("从文件服务器中获取图片,txt文件,或pdf流失败", "AbstractFileService_2", BOS_FILESERVICE_SDK, new Object[0])
								+ IOUtils.toString(decodeStream) });
			}

			if ((!"txt".equalsIgnoreCase(ext)) || (decodeStream.markSupported()))
				tempIn = decodeStream;
			else {
				tempIn = new BufferedInputStream(decodeStream);
			}
			return tempIn;
		} catch (Exception e) {
			if (decodeStream != null)
				try {
					decodeStream.close();
				} catch (IOException e1) {
					logger.info("close in fail", e1);
				}
			throw new KDException(e, BosErrorCode.downloadFailed, new Object[] { e.getMessage() });
		} finally {
			timer.observeDuration();
		}
	}

	/**
	 * Plain download with no user agent and no extra headers. The returned stream still reads from
	 * the open response and must be closed by the caller. delete uses it to copy a file into the
	 * recycle bin.
	 */
	public InputStream getInputStream(String path) {
		KDHistogram.Timer timer = FileServicePrometheusMetrics.downloadLatency
				.labels(new String[] { "I", _type().name() }).startTimer();

		CloseableHttpResponse response = null;
		CloseableHttpClient client = null;
		String httpUrlPrefix = getHttpUrlPrefix();
		try {
			Map<String, String> headerMap = new HashMap();
			client = getHttpClient(getConfigKeyRegion(httpUrlPrefix));
			response = excuteDownLoadRequest(client, httpUrlPrefix, path, headerMap);
			InputStream in = response.getEntity().getContent();

			ExtensionParam param = new ExtensionParam(path, in);
			InputStream decode = ExtensionChain.afterDownload1(param, this).getInputStream();

			return decode;
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.downloadFailed, new Object[] { path + " download failed." });
		} finally {
			timer.observeDuration();
		}
	}

	/**
	 * Every preview operation is forwarded to the preview service that PreviewServiceFactory picks
	 * for this instance.
	 */
	public Map<String, Object> preview(String fileName, String path, String userAgent) {
		return PreviewServiceFactory.getPreviewService(this).preview(fileName, path, userAgent);
	}

	public void removePreview(String id) {
		PreviewServiceFactory.getPreviewService(this).removePreview(id);
	}

	public Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn) {
		return PreviewServiceFactory.getPreviewService(this).previewFromCache(fileName, path, userAgent, cacheIn);
	}

	public Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config) {
		return PreviewServiceFactory.getPreviewService(this).previewWPS(fileName, path, userAgent, config);
	}

	public Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn,
			Map<String, String> config) {
		return PreviewServiceFactory.getPreviewService(this).previewFromCacheWPS(fileName, path, userAgent, cacheIn,
				config);
	}

	public void deletePreviewCacheWps(String url, Map<String, String> config) {
		PreviewServiceFactory.getPreviewService(this).deletePreviewCacheWps(url, config);
	}

	public void deletePreviewWps(String path, Map<String, String> config) {
		PreviewServiceFactory.getPreviewService(this).deletePreviewWps(path, config);
	}

	/**
	 * Copies the server's headers onto the servlet response, skipping any header the servlet
	 * response already has and any header refused by isSupportCustomEncode. The server's status
	 * code is copied as well.
	 */
	private void copyResponesStatus(HttpResponse response, HttpServletResponse servletResponse) {
		Header[] hds = response.getAllHeaders();
		for (Header h : hds) {
			if (("isFileExist".equals(h.getName())) && ("false".equals(h.getValue())))
				servletResponse.setHeader("Content-Disposition", null);
			if ((servletResponse.getHeader(h.getName()) == null) && (isSupportCustomEncode(h.getName())))
				servletResponse.addHeader(h.getName(), h.getValue());
		}
		servletResponse.setStatus(response.getStatusLine().getStatusCode());
	}

	private boolean isSupportCustomEncode(String headerName) {
		// Transfer-Encoding is never copied, because the servlet container writes the body with
		// its own transfer framing.
		if ("Transfer-Encoding".equals(headerName)) {
			return false;
		}

		return true;
	}

	/**
	 * Writes one zip file. Top-level files come first, then each directory recursively, with entry
	 * names encoded using the fileservice.batchdownload.encoding property (default UTF-8). Closing
	 * the zip in finally writes its central directory, and close errors are only logged.
	 */
	public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
		ZipOutputStream zout = null;
		try {
			String encoding = System.getProperty("fileservice.batchdownload.encoding", "UTF-8");
			zout = new ZipOutputStream(out);
			zout.setEncoding(encoding);

			filesZip(request.getFiles(), zout, userAgent, "");
			dirsZip(request.getDirs(), zout, userAgent, "");
		} catch (Exception e) {
			throw e;
		} finally {
			if (zout != null)
				try {
					zout.close();
				} catch (IOException e) {
					logger.error(e);
				}
		}
	}

	/**
	 * Gets the servlet output stream, zips into it and closes it. An IOException from
	 * getOutputStream becomes downloadFailed.
	 */
	public void batchDownload(BatchDownloadRequest request, HttpServletResponse servletResponse, String userAgent) {
		OutputStream out = null;
		try {
			out = servletResponse.getOutputStream();
			batchDownload(request, out, userAgent);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.downloadFailed, new Object[0]);
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					logger.error(e);
				}
		}
	}

	/**
	 * The body is read before the status check so that a non-200 reply can report its text. A
	 * status of "error" throws only when a description is present; otherwise "data" is still used.
	 * Data such as "jpg,png" becomes ["jpg", "png"], and null or empty data, or an unparsable
	 * reply, yields an empty list.
	 */
	public List<String> getAllowExtensions() {
		String httpUrlPrefix = getHttpUrlPrefix();

		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		List<String> result = new ArrayList();
		try {
			client = getHttpClient(getConfigKeyRegion(httpUrlPrefix));
			HttpGet get = new HttpGet();
			setCookie(get);
			String uri = null;
			if (!httpUrlPrefix.endsWith("/")) {
				uri = httpUrlPrefix + "/file/getAllowExtensions.do";
			} else {
				uri = httpUrlPrefix + "file/getAllowExtensions.do";
			}
			get.setURI(new URI(uri));
			response = client.execute(get);

			HttpEntity resEntity = response.getEntity();

			String respStr = EntityUtils.toString(resEntity, "utf-8");

			if (response.getStatusLine().getStatusCode() != 200) {
				throw new KDException(BosErrorCode.fileserviceException, new Object[]{respStr});
			}

			Map<String, String> responseMap = ResolveUtils.resolveJson(respStr);
			if (responseMap != null) {
				String status = responseMap.get("status");

				if ("error".equals(status)) {
					String description = responseMap.get("description");
					if (isNotEmpty(description)) {
						throw new KDException(BosErrorCode.fileserviceException, new Object[]{description});
					}

				}

				String data = responseMap.get("data");
				if ((data != null) && (data.length() > 0)) {
					for (String str : data.split(",")) {
						result.add(str);
					}

				}

			}

		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.fileserviceException, new Object[0]);
		} finally {
			closeClientAndResponse(client, response);
		}
		return result;
	}

	/**
	 * Same flow as getAllowExtensions against getForbiddenExtensions.do. A null or empty data
	 * field returns an empty list.
	 */
	public List<String> getForbiddenExtensions() {
		String httpUrlPrefix = getHttpUrlPrefix();

		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		List<String> result = new ArrayList();
		try {
			client = getHttpClient(getConfigKeyRegion(httpUrlPrefix));
			HttpGet get = new HttpGet();
			setCookie(get);
			String uri = null;
			if (!httpUrlPrefix.endsWith("/")) {
				uri = httpUrlPrefix + "/file/getForbiddenExtensions.do";
			} else {
				uri = httpUrlPrefix + "file/getForbiddenExtensions.do";
			}
			get.setURI(new URI(uri));
			response = client.execute(get);

			HttpEntity resEntity = response.getEntity();

			String respStr = EntityUtils.toString(resEntity, "utf-8");

			if (response.getStatusLine().getStatusCode() != 200) {
				throw new KDException(BosErrorCode.fileserviceException, new Object[]{respStr});
			}

			Map<String, String> respMap = ResolveUtils.resolveJson(respStr);
			if (respMap != null) {
				String status = respMap.get("status");

				if ("error".equals(status)) {
					String desc = respMap.get("description");
					if (isNotEmpty(desc)) {
						throw new KDException(BosErrorCode.fileserviceException, new Object[]{desc});
					}

				}

				String dataStr = respMap.get("data");
				if ((dataStr != null) && (dataStr.length() > 0)) {
					for (String str : dataStr.split(",")) {
						result.add(str);
					}

				}

			}

		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.fileserviceException, new Object[0]);
		} finally {
			closeClientAndResponse(client, response);
		}
		return result;
	}

	private void filesZip(BatchDownloadRequest.File[] files, ZipOutputStream out, String userAgent, String path) {
		// Null elements in the array are skipped.
		if (files != null)
			for (BatchDownloadRequest.File file : files)
				if (file != null)
					simpleFileZip(file, out, userAgent, path);
	}

	private void dirsZip(BatchDownloadRequest.Dir[] dirs, ZipOutputStream out, String userAgent, String path) {
		if (dirs != null)
			for (BatchDownloadRequest.Dir dir : dirs)
				simpleDirZip(dir, out, userAgent, path);
	}

	private void simpleDirZip(BatchDownloadRequest.Dir dir, ZipOutputStream out, String userAgent, String path) {
		String dirname = dir.getName();
		// Entry prefixes nest with "/": a directory "a" holding directory "b" holding "x.txt"
		// produces the entry "a/b/x.txt". At the top level, path is "" and the directory name
		// alone is used.
		filesZip(dir.getFiles(), out, userAgent, "".equals(path) ? dirname : path + "/" + dirname);
		dirsZip(dir.getDirs(), out, userAgent, "".equals(path) ? dirname : path + "/" + dirname);
	}

	/**
	 * Opens a new client for each file and builds the same kind of URL as excuteDownLoadRequest.
	 * The decoded body is written as one zip entry, and the stream and client are closed
	 * afterwards. A URL-building failure other than KDException becomes downloadFailed with "url
	 * illegal" and the path, without the cause.
	 */
	private void simpleFileZip(BatchDownloadRequest.File file, ZipOutputStream out, String userAgent, String path) {
		String httpUrlPrefix = getHttpUrlPrefix();

		CloseableHttpClient client = getHttpClient(getConfigKeyRegion(httpUrlPrefix));

		String url = file.getUrl();
		String entryName = file.getName();
		HttpGet get = new HttpGet();
		try {
			setCookie(get);
			String uri = null;
			url = getFileServiceExt().getRealPath(url);
			url = FilePermissionManager.checkDownloadPath(url, this);
			url = URLEncoder.encode(url, "utf-8");
			if ((httpUrlPrefix.endsWith("/")) || (url.startsWith("/"))) {
				uri = httpUrlPrefix + url;
			} else {
				uri = httpUrlPrefix + "/" + url;
			}
			get.setURI(new URI(uri));
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(BosErrorCode.downloadFailed, new Object[]{"url illegal:" + url});
		}

		if (userAgent != null) {
			get.setHeader(USER_AGENT, userAgent);
		}
		InputStream in = null;
		try {
			HttpResponse response = client.execute(get);
			// The extension chain receives the caller's original URL, not the resolved and encoded
			// one.
			ExtensionParam param = new ExtensionParam(file.getUrl(), response.getEntity().getContent(), userAgent);
			in = ExtensionChain.afterDownload2(param, this).getInputStream();

			doZip(in, out, path, entryName);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.downloadFailed, new Object[]{url + "error"});
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}

			try {
				client.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}
	}

	/**
	 * Entry names join the directory and the file name, so "a" and "x.txt" become "a/x.txt". The
	 * entry is flushed and closed while the zip stream stays open for the next one. Closing the
	 * buffer also closes the source stream.
	 */
	private void doZip(InputStream in, ZipOutputStream out, String dir, String entryName) throws IOException {
		if (!"".equals(dir)) {
			entryName = dir + "/" + entryName;
		}

		ZipEntry entry = new ZipEntry(entryName);

		out.putNextEntry(entry);
		int len = 0;
		byte[] buffer = new byte[8192];
		BufferedInputStream fis = new BufferedInputStream(in);
		while ((len = fis.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		out.flush();
		out.closeEntry();
		fis.close();
	}

	/**
	 * exists applies the download permission check, while _existsNopm skips it.
	 */
	public boolean exists(String path) {
		return isExists(path, false);
	}

	public boolean _existsNopm(String path) {
		return isExists(path, true);
	}

	/**
	 * Returns true only when the reply's data field is exactly "true". A non-200 reply throws
	 * downloadFailed with its body. Every failure is logged and then rethrown.
	 */
	private boolean isExists(String path, boolean isNoPm) {
		String httpUrlPrefix = getHttpUrlPrefix();

		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		try {
			client = getHttpClient(getConfigKeyRegion(httpUrlPrefix));
			HttpGet get = new HttpGet();
			setCookie(get);
			path = getFileServiceExt().getRealPath(path);
			if (!isNoPm) {
				path = FilePermissionManager.checkDownloadPath(path, this);
			}
			path = URLEncoder.encode(path, "utf-8");
			String uri;
			if (!httpUrlPrefix.endsWith("/")) {
				uri = httpUrlPrefix + "/file/exists.do?path=" + path;
			} else {
				uri = httpUrlPrefix + "file/exists.do?path=" + path;
			}
			get.setURI(new URI(uri));

			response = client.execute(get);

			if (response.getStatusLine().getStatusCode() != 200) {
				HttpEntity httpEntity = response.getEntity();
				String respStr = EntityUtils.toString(httpEntity, "utf-8");
				throw new KDException(BosErrorCode.downloadFailed, new Object[]{respStr});
			}
			String respStr = EntityUtils.toString(response.getEntity(), "utf-8");

			Map<String, String> responseMap = ResolveUtils.resolveJson(respStr);

			String data = responseMap.get("data");
			if ((data == null) || (!data.equals("true")))
				return false;
			return true;
		} catch (KDException e) {
			logger.error(e);
			throw e;
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.downloadFailed, new Object[]{
					String.format("call AbstractFileService#exist err found, path: %s", path)});
		} finally {
			closeClientAndResponse(client, response);
		}
	}

	/**
	 * Builds a new client on every call, so callers must close it. Connect and connection-request
	 * timeouts share the fileserver.client.connectTimeout value (default 5000 ms), and the socket
	 * timeout uses the read-timeout property. useSystemProperties makes the JVM's networking
	 * properties apply. The SSL socket factory depends on the host region, and request and
	 * response interceptors report metrics labelled with the service type name.
	 */
	protected CloseableHttpClient getHttpClient(String region) {
		int connectTimeout = Integer.parseInt(System.getProperty("fileserver.client.connectTimeout", "5000"));
		int readTimeout = Integer
				.parseInt(System.getProperty(FILESERVER_CLIENT_READ_TIMEOUT, "10000"));

		SSLConnectionSocketFactory scsf = getSslConnectionSocketFactory(region);
		CloseableHttpClient client = HttpClientBuilder.create()
				.addInterceptorFirst((HttpRequestInterceptor) new PrometheusHttpClientInterceptor(_type().name()))
				.addInterceptorFirst((HttpResponseInterceptor) new PrometheusHttpClientInterceptor(_type().name())).useSystemProperties()
				.setDefaultRequestConfig(RequestConfig.custom().setConnectionRequestTimeout(connectTimeout)
						.setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout).build())
				.setSSLSocketFactory(scsf).build();

		return client;
	}

	/**
	 * The user name comes from the fileserver.authuser system property and defaults to "".
	 */
	public String authUserName() {
		return System.getProperty(FILESERVER_AUTH_USER, "");
	}

	/**
	 * The password property is stored encoded and is decoded through Encrypters.decode only when
	 * it is non-empty.
	 */
	public String authPassWord() {
		String authPass = System.getProperty(FILESERVER_AUTH_PASS, "");
		if (StringUtils.isNotEmpty(authPass)) {
			authPass = Encrypters.decode(authPass);
		}
		return authPass;
	}

	/**
	 * True only when both the user name and the decoded password are non-empty. The properties are
	 * re-read, and the password re-decoded, on every call.
	 */
	public boolean needAuth() {
		return (StringUtils.isNotEmpty(authUserName())) && (StringUtils.isNotEmpty(authPassWord()));
	}

	public List<String> getFileServerList() {
		return this.fileServerDispatcher.getServers();
	}

	/**
	 * Probes a server by asking exists.do about a random "<32 hex chars>.png" name, with 1-second
	 * timeouts. Only an HTTP 200 matters; the exists answer itself is ignored. Failures other than
	 * KDException keep only their message.
	 */
	public void checkServer(String url) {
		if (isEmpty(url)) {
			throw new KDException(BosErrorCode.fileServerNotConfigured,
					new Object[] { "checkServer() fail. The url is empty" });
		}

		String tempPath = UUID.randomUUID().toString().replace("-", "") + ".png";
		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		try {
			SSLConnectionSocketFactory scsf = getSslConnectionSocketFactory(getConfigKeyRegion(url));
			client = HttpClientBuilder.create().useSystemProperties()
					.setDefaultRequestConfig(RequestConfig.custom().setConnectionRequestTimeout(1000)
							.setConnectTimeout(1000).setSocketTimeout(1000).build())
					.setSSLSocketFactory(scsf).build();
			HttpGet get = new HttpGet();
			setCookie(get);
			String uri;
			if (!url.endsWith("/")) {
				uri = url + "/file/exists.do?path=" + tempPath;
			} else {
				uri = url + "file/exists.do?path=" + tempPath;
			}
			get.setURI(new URI(uri));
			response = client.execute(get);

			if (response.getStatusLine().getStatusCode() != 200) {
				HttpEntity httpEntity = response.getEntity();
				String respStr = EntityUtils.toString(httpEntity, "utf-8");
				throw new KDException(BosErrorCode.downloadFailed, new Object[] { respStr });
			}
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(BosErrorCode.downloadFailed,
					new Object[] { "Call AbstractFileService#checkServer error found: " + e.getMessage() });
		} finally {
			closeClientAndResponse(client, response);
		}
	}

	/**
	 * Parses the reply's data field as a long. A status of "error" throws with the description,
	 * and missing or non-numeric data ends in a wrapped downloadFailed naming the path.
	 */
	public long getFileSize(String path) {
		String httpUrlPrefix = getHttpUrlPrefix();

		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		try {
			client = getHttpClient(getConfigKeyRegion(httpUrlPrefix));
			HttpGet get = new HttpGet();
			setCookie(get);
			path = getFileServiceExt().getRealPath(path);
			path = FilePermissionManager.checkDownloadPath(path, this);
			path = URLEncoder.encode(path, "utf-8");
			String uri;
			if (!httpUrlPrefix.endsWith("/")) {
				uri = httpUrlPrefix + "/file/getFileSize.do?path=" + path;
			} else {
				uri = httpUrlPrefix + "file/getFileSize.do?path=" + path;
			}
			get.setURI(new URI(uri));

			response = client.execute(get);

			if (response.getStatusLine().getStatusCode() != 200) {
				HttpEntity httpEntity = response.getEntity();
				String respStr = EntityUtils.toString(httpEntity, "utf-8");
				throw new KDException(BosErrorCode.downloadFailed, new Object[]{respStr});
			}
			String respStr = EntityUtils.toString(response.getEntity(), "utf-8");

			Map<String, String> responseMap = ResolveUtils.resolveJson(respStr);

			String status = responseMap.get("status");
			if ("error".equals(status)) {
				throw new KDException(BosErrorCode.downloadFailed,
						new Object[] { responseMap.get("description") });
			}

			String data = responseMap.get("data");

			return Long.parseLong(data);
		} catch (KDException e) {
			logger.error(e);
			throw e;
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.downloadFailed, new Object[]{
					String.format("call AbstractFileService#getFileSize err found, path: %s", path)});
		} finally {
			closeClientAndResponse(client, response);
		}
	}

	/**
	 * Any failure, whether a non-200 reply, an I/O error or a parse error, returns false instead
	 * of throwing. The client comes from HttpFileClient, and the endpoint is appended with a
	 * leading "/".
	 */
	public boolean supportTempfile() {
		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		try {
			String httpUrlPrefix = getHttpUrlPrefix();
			client = HttpFileClient.getHttpClient(getConfigKeyRegion(httpUrlPrefix));
			HttpGet get = new HttpGet();
			setCookie(get);
			String uri = httpUrlPrefix + "/tempfile/isSupported.do";
			get.setURI(new URI(uri));
			response = client.execute(get);
			if (response.getStatusLine().getStatusCode() != 200) {
				HttpEntity httpEntity = response.getEntity();
				String respStr = EntityUtils.toString(httpEntity, "utf-8");
				logger.error(respStr);
				return false;
			}
			String respStr = EntityUtils.toString(response.getEntity(), "utf-8");
			Map<String, String> responseMap = ResolveUtils.resolveJson(respStr);
			String data = responseMap.get("data");
			return (data != null) && (data.equals("true"));
		} catch (Exception e) {
			logger.error("Failed to get if the file server supports temporary files. ERROR_INFO: ", e);
			return false;
		} finally {
			closeClientAndResponse(client, response);
		}
	}

	/**
	 * Same pattern as supportTempfile against isSupportTempTransToPersist.do, except that a
	 * non-200 reply is logged as a warning.
	 */
	public boolean supportTempTransToPersist() {
		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		try {
			String httpUrlPrefix = getHttpUrlPrefix();
			client = HttpFileClient.getHttpClient(getConfigKeyRegion(httpUrlPrefix));
			HttpGet get = new HttpGet();
			setCookie(get);
			String uri = httpUrlPrefix + "/tempfile/isSupportTempTransToPersist.do";
			get.setURI(new URI(uri));
			response = client.execute(get);
			if (response.getStatusLine().getStatusCode() != 200) {
				HttpEntity httpEntity = response.getEntity();
				String respStr = EntityUtils.toString(httpEntity, "utf-8");
				logger.warn("isSupportTempTransToPersist status code isn't equal 200 ,because : " + respStr);
				return false;
			}
			String respStr = EntityUtils.toString(response.getEntity(), "utf-8");
			Map<String, String> responseMap = ResolveUtils.resolveJson(respStr);
			String data = responseMap.get("data");
			return (data != null) && (data.equals("true"));
		} catch (Exception e) {
			logger.error("Failed to get if the file server supports temporary files. ERROR_INFO: ", e);
			return false;
		} finally {
			closeClientAndResponse(client, response);
		}
	}

	/**
	 * The non-200 KDException thrown inside the try is caught below, so every failure returns
	 * false.
	 */
	public boolean supportRestoreFile() {
		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		try {
			String httpUrlPrefix = getHttpUrlPrefix();
			client = HttpFileClient.getHttpClient(getConfigKeyRegion(httpUrlPrefix));
			HttpGet get = new HttpGet();
			setCookie(get);
			String uri;
			if (httpUrlPrefix.endsWith("/")) {
				uri = httpUrlPrefix + "recycle/isSupported.do";
			}else {
				uri = httpUrlPrefix + "/recycle/isSupported.do";
			}
			get.setURI(new URI(uri));
			response = client.execute(get);
			if (response.getStatusLine().getStatusCode() != 200) {
				HttpEntity httpEntity = response.getEntity();
				String respStr = EntityUtils.toString(httpEntity, "utf-8");
				throw new KDException(BosErrorCode.restoreFailed, new Object[] { respStr });
			}
			String respStr = EntityUtils.toString(response.getEntity(), "utf-8");
			Map<String, String> responseMap = ResolveUtils.resolveJson(respStr);
			String data = responseMap.get("data");
			return (data != null) && (data.equals("true"));
		} catch (Exception e) {
			logger.error("Failed to request the file server: ", e);
			return false;
		} finally {
			closeClientAndResponse(client, response);
		}
	}

	/**
	 * Posts a JSON array of path and backupPath pairs, for example
	 * [{"path":"a/b.txt","backupPath":"R/a/b.txt"}], where backupPath is the value delete
	 * returned. Each element of the JSON array in the reply becomes a RestoreResult, marked
	 * successful when its result equals "success" ignoring case.
	 */
	@Override
	public List<RestoreResult> restoreFiles(List<RestoreParam> restoreParams) {
		String httpUrlPrefix = getHttpUrlPrefix();
		String url;
		if (httpUrlPrefix.endsWith("/")) {
			url = httpUrlPrefix + "recycle/restoreFiles.do";
		} else {
			url = httpUrlPrefix + "/recycle/restoreFiles.do";
		}
		List<Map<String, String>> request = new ArrayList<>();
		restoreParams.forEach(param -> {
			Map<String, String> map = new HashMap<>();
			map.put("path", param.getPath());
			map.put("backupPath", param.getBackupPath());
			request.add(map);
		});
		List<RestoreResult> resultList = new ArrayList<>();
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse response = null;
		String respStr = "";
		try {
			httpClient = getHttpClient(getConfigKeyRegion(httpUrlPrefix));
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new StringEntity(JSONObject.toJSONString(request), "UTF-8"));
			if (needAuth()) {
				httpPost.addHeader(COOKIE, "ticket=" + getTicket());// 添加ticket
			}
			response = httpClient.execute(httpPost);
			respStr = EntityUtils.toString(response.getEntity(), "utf-8");
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new KDException(BosErrorCode.restoreFailed, new Object[]{respStr});
			} else {
				List<Map<String, String>> result = JSONObject.parseObject(respStr, List.class);
				for(Map<String, String> kv : result) {
					RestoreResult rr = new RestoreResult();
					rr.setResult("success".equalsIgnoreCase(kv.get("result")));
					rr.setMsg(kv.get("msg"));
					rr.setPath(kv.get("path"));
					rr.setUploadedPath(kv.get("uploadedPath"));
					resultList.add(rr);
				}
			}

		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.restoreFailed, new Object[] { respStr });
		} finally {
			closeClientAndResponse(httpClient, response);
		}
		return resultList;
	}

	/**
	 * Asks the server to turn uploaded temp files into persistent ones in a single POST. Each
	 * item's name must have an extension not at index 0, so both ".txt" and "readme" are rejected
	 * before anything is sent. The same character substitution as upload is applied, and the
	 * returned paths go through save.
	 */
	@Override
	public List<TempTransResult> moveTempFile(List<FileItem> persistFileItems) {
		String httpUrlPrefix = getHttpUrlPrefix();
		String httpTransTempUrlPrefix;
		if (httpUrlPrefix.endsWith("/")) {
			httpTransTempUrlPrefix = httpUrlPrefix + "file/transferTempToPersist.do";
		} else {
			httpTransTempUrlPrefix = httpUrlPrefix + "/file/transferTempToPersist.do";
		}
		List<Map<String, String>> persistFileMapList = new ArrayList<>();
		for (FileItem fileItem : persistFileItems) {
			boolean createNewFileWhenExists = fileItem.isCreateNewFileWhenExists();
			Map<String, String> persisFileMap = new HashMap<>();

			String path = fileItem.getPath();
			path = path.replaceAll("\\\\", "/");
			String filename = path.substring(path.lastIndexOf('/') + 1);

			if (filename.lastIndexOf(".") <= 0) {
				throw new KDException(BosErrorCode.uploadFailed,
						new Object[] { "upload file " + filename
								+ Resources.getString(" failed. description: 文件扩展名不能为空", "AbstractFileService_0",
										BOS_FILESERVICE_SDK, new Object[0]) });
			}
			persisFileMap.put("version", FileServiceVersion.VERSION1.toString());
			persisFileMap.put("url", path.replaceAll("[=+%?&#]", "_"));
			persisFileMap.put("fileName", filename.replaceAll("[=+%?&#]", "_"));
			persisFileMap.put("createNewFileWhenExists", String.valueOf(createNewFileWhenExists));
			Map<String, String> tempFileMap = parseUrl(fileItem.getTempFileUrl());
			// The temp file's identifier is the id query parameter of its temp URL:
			// "...?id=T1&x=y" gives "T1".
			persisFileMap.put("tempFilePath", tempFileMap.get("id"));
			persistFileMapList.add(persisFileMap);
		}
		Map<String, String> arg = new HashMap<>();
		// The item list is serialised to JSON and nested as a string under persistFileMapListStr,
		// next to the magic field. ResolveUtils then serialises that whole map as the request
		// body.
		String persistFileMapListStr = JSON.toJSONString(persistFileMapList);
		arg.put("persistFileMapListStr", persistFileMapListStr);
		arg.put("magic", "kdcomicinternal");
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse result = null;
		String responseBody = "";

		List<TempTransResult> resultList = new ArrayList<>();
		try {
			String requestBody = ResolveUtils.resolveJson(arg);
			httpClient = getHttpClient(getConfigKeyRegion(httpTransTempUrlPrefix));
			// These per-request timeouts replace the client defaults, using the upload timeout
			// converted from seconds to milliseconds.
			RequestConfig requestConfig = RequestConfig.custom()
					.setConnectTimeout(this.uploadTimeout * 1000)
					.setSocketTimeout(this.uploadTimeout * 1000).build();
			HttpPost httpPost = new HttpPost(httpTransTempUrlPrefix);
			httpPost.setConfig(requestConfig);
			httpPost.setEntity(new StringEntity(requestBody, "UTF-8"));
			if (needAuth()) {
				httpPost.addHeader(COOKIE, "ticket=" + getTicket());// 添加ticket
			}
			result = httpClient.execute(httpPost);
			if (result == null) {
				String msg = String.format("trans temp failed,upload timeout within %s seconds, persistFileItems:%s, response:",
						this.uploadTimeout, persistFileMapListStr, responseBody);
				throw new KDException(BosErrorCode.uploadFailed, new Object[]{BosErrorCode.uploadFailed, msg});
			}
			if (result.getStatusLine().getStatusCode() != 200) {
				HttpEntity resEntity = result.getEntity();
				String respStr = EntityUtils.toString(resEntity, "utf-8");
				logger.error("trans error: " + respStr);
				throw new KDException(BosErrorCode.uploadFailed, new Object[]{respStr});
			}
			HttpEntity entity = result.getEntity();
			if (null == entity) {
				throw new KDException(BosErrorCode.uploadFailed, new Object[]{"trans failed. response is empty"});
			}
			responseBody = EntityUtils.toString(entity, "UTF-8");
			List<Map<String, String>> response = JSON.parseObject(responseBody, List.class);
			// Each reply entry's path goes through save, and entries whose result is not "success"
			// are logged. A missing result field makes equals throw, which ends up wrapped as
			// uploadFailed.
			for (Map<String, String> mapItem : response) {
				String path = mapItem.get("path");
				path = getFileServiceExt().save(path);
				String msg = mapItem.get("msg");
				String resultStr = mapItem.get("result");
				if (!resultStr.equals("success")) {
					logger.error("trans error: " + msg);
				}
				TempTransResult tempTransResult=new TempTransResult("success".equalsIgnoreCase(resultStr), path,msg);
				resultList.add(tempTransResult);
			}
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			String msg = String.format("trans temp failed: persistFileItems:%s", persistFileMapListStr);
			throw new KDException(e, BosErrorCode.uploadFailed, new Object[]{msg});
		} finally {
			try {
				if (httpClient != null) {
					httpClient.close();
				}
				if (result != null) {
					result.close();
				}
			} catch (IOException e) {
				logger.error(e);
			}
		}

		return resultList;
	}

	/**
	 * Expects a "?" followed by "&"-separated key=value pairs, so "x?id=T1&t=2" gives {id=T1,
	 * t=2}. A URL without "?" or a pair without "=" throws ArrayIndexOutOfBoundsException. A value
	 * containing "=" keeps only the text before its first "=".
	 */
	protected Map<String, String> parseUrl(String url) {
		String[] pairstr = url.split("\\?");
		String[] pairs = pairstr[1].split("&");
		Map<String, String> m = new HashMap<>(pairs.length);
		for (String pair : pairs) {
			String[] p = pair.split("=");
			m.put(p[0], p[1]);
		}
		return m;
	}
	
	/**
	 * When both the keystore path and the password are blank for the region, after the plain-key
	 * fallback, the system socket factory is used. Otherwise the keystore file is loaded with the
	 * decoded password as trust material only, and host names are checked with the
	 * browser-compatible verifier. Setting just one of the two still takes the keystore branch,
	 * and any failure becomes fileserviceException.
	 */
	private SSLConnectionSocketFactory getSslConnectionSocketFactory(String keyRegion) {
		String keystorePath = getProperty(FILESERVER_SSL_KEYSTORE_KEY, keyRegion);
		String keystorePass = getProperty(FILESERVER_SSL_KEYPASS_KEY, keyRegion);
		boolean useSystemTrust = (StringUtils.isEmpty(keystorePath)) && (StringUtils.isEmpty(keystorePass));
		try {
			SSLConnectionSocketFactory scsf;
			if(!useSystemTrust) {
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				try (FileInputStream ins = new FileInputStream(FilenameUtils.normalize(keystorePath))){
					keystorePass = Encrypters.decode(keystorePass);
					trustStore.load(ins, keystorePass.toCharArray());
				}
				
				SSLContext sslcontext = SSLContexts.custom().loadTrustMaterial(trustStore, null).build();
				
				scsf = new SSLConnectionSocketFactory(sslcontext, SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			}else {
				scsf = SSLConnectionSocketFactory.getSystemSocketFactory();
			}
			return scsf;
		}catch(Exception e) {
			logger.error(e);
			throw new KDException(BosErrorCode.fileserviceException, new Object[] {e});
		}
	}
	
	/**
	 * Looks up key plus "." plus region first, for example "fileserver.ssl.keystore.a_b_c", and
	 * falls back to the bare key when that is null or empty.
	 */
	private String getProperty(String key, String region) {
		String value = System.getProperty(key + "." +  region);
		if(StringUtils.isEmpty(value)) {
			return System.getProperty(key);
		}
		return value;
	}


	/**
	 * Turns a URL's host into a property suffix by replacing dots with underscores, so host a.b.c
	 * gives "a_b_c". A malformed URL gives "", and getProperty then tries "key." before the bare
	 * key.
	 */
	protected String getConfigKeyRegion(String url) {
		String region;
		try {
			URL u = new URL(url);
			String host = u.getHost();
			region = host.replaceAll("\\.", "_");
		} catch (Exception e) {
			region = "";
		}
		return region;
	}

}
