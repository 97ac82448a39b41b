/*
 * Builds Apache HttpClient instances for the file server and uses them for two calls: a POST that
 * streams a body and reads back JSON, and a GET that hands the open response body to the caller.
 * getHttpClient turns a URL's host into a region, picks that region's keystore settings with a
 * fallback to the plain ones, and adds a metrics interceptor. Each call builds a fresh client;
 * sendFile closes its own, while getFileStreamAndHeader leaves closing to the stream it returns.
 */
package kd.bos.fileservice.impl;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.ResolveUtils;
import kd.bos.fileservice.observability.PrometheusHttpClientInterceptor;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.Header;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * HTTP calls to the file server outside the service classes. Clients trust the keystore of
 * "fileserver.ssl.keystore[.region]" when one is set, as AbstractFileService does, and count their
 * requests under the type "fileserver".
 */
public class HttpFileClient {
	private static final Log logger = LogFactory.getLog(HttpFileClient.class);
	private static final String UTF_8 = "utf-8";

	/**
	 * Posts the stream as the request body, with each argument as a query parameter, and answers
	 * the server's JSON answer; null when the server does not answer within the timeout.
	 */
	public static Map<String, String> sendFile(String url, int timeoutMs, InputStream in, Map<String, String> args) {
		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		try {
			client = getHttpClient(timeoutMs, url);
			// Arguments become query parameters, appended with "&" when the URL already has a
			// query and with "?" otherwise; the stream itself is the whole body.
			HttpPost post = new HttpPost(url + (url.contains("?") ? "&" : "?") + toQuery(args));
			// This request config replaces the client's default, so timeoutMs governs both
			// connecting and reading.
			post.setConfig(RequestConfig.custom().setConnectTimeout(timeoutMs).setSocketTimeout(timeoutMs).build());
			post.setEntity(new InputStreamEntity(in));
			response = client.execute(post);
			// The status code is not checked: any JSON-object body is returned, and only a
			// non-JSON body becomes uploadFailed with the status and body text.
			String body = EntityUtils.toString(response.getEntity(), UTF_8);
			Map<String, String> result = ResolveUtils.resolveJson(body);
			if (result == null) {
				throw new KDException(BosErrorCode.uploadFailed, "status " + response.getStatusLine().getStatusCode() + ": " + body);
			}
			return result;
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is an IOException, so it has to be caught first; a socket
			// read timeout gives null rather than an exception.
			logger.error("upload timeout: " + url, e);
			return null;
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.uploadFailed, url);
		} finally {
			// Runs on every path, so neither the client nor the response outlives the call.
			closeClientAndResponse(client, response);
		}
	}

	private static String toQuery(Map<String, String> args) throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> arg : args.entrySet()) {
			// Entries with null values are left out entirely; keys and values are URL-encoded as
			// UTF-8, so fileName "a b.txt" gives fileName=a+b.txt.
			if (arg.getValue() != null) {
				query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(arg.getKey(), UTF_8)).append('=')
						.append(URLEncoder.encode(arg.getValue(), UTF_8));
			}
		}
		return query.toString();
	}

	/**
	 * Answers the response headers under "header" and the open body under "INPUT_STREAM"; closing
	 * that stream releases the connection.
	 */
	public static Map<String, Object> getFileStreamAndHeader(String url, int connectTimeout, int readTimeout,
			Map<String, String> header) throws IOException {
		final CloseableHttpClient client = getHttpClient(readTimeout, url);
		HttpGet get = new HttpGet(url);
		get.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout).build());
		for (Map.Entry<String, String> entry : header.entrySet()) {
			get.addHeader(entry.getKey(), entry.getValue());
		}
		final CloseableHttpResponse response = client.execute(get);
		HashMap<String, String> responseHeader = new HashMap<>();
		// When a header name repeats, the last value read wins, since the map keeps one value per
		// name.
		for (Header h : response.getAllHeaders()) {
			responseHeader.put(h.getName(), h.getValue());
		}
		Map<String, Object> result = new HashMap<>();
		result.put("header", responseHeader);
		// Nothing here closes the client or the response; they live until the caller closes this
		// stream, which closes the body first and then both of them.
		result.put("INPUT_STREAM", new FilterInputStream(response.getEntity().getContent()) {
			@Override
			public void close() throws IOException {
				super.close();
				closeClientAndResponse(client, response);
			}
		});
		return result;
	}

	/**
	 * A client for a host region ("fs_a_com") or for a server URL, whose host names the region.
	 */
	public static CloseableHttpClient getHttpClient(String regionOrUrl) {
		return getHttpClient(getReadTimeout(), regionOrUrl);
	}

	public static CloseableHttpClient getHttpClient(int readTimeout, String regionOrUrl) {
		// The connect timeout, 5000 ms unless set, is also the wait for a pooled connection; a
		// setting that is not an integer throws NumberFormatException.
		int connectTimeout = Integer.parseInt(System.getProperty("fileserver.client.connectTimeout", "5000"));
		// One interceptor object counts both sides of each exchange, so it is registered once as a
		// request and once as a response interceptor; the casts pick the matching overload.
		PrometheusHttpClientInterceptor metrics = new PrometheusHttpClientInterceptor("fileserver");
		return HttpClientBuilder.create().addInterceptorFirst((HttpRequestInterceptor) metrics)
				.addInterceptorFirst((HttpResponseInterceptor) metrics).useSystemProperties()
				.setDefaultRequestConfig(RequestConfig.custom().setConnectionRequestTimeout(connectTimeout)
						.setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout).build())
				.setSSLSocketFactory(getSslConnectionSocketFactory(toRegion(regionOrUrl))).build();
	}

	public static int getReadTimeout() {
		// The read timeout in ms comes from the setting named by AbstractFileService's constant,
		// 10000 unless set; getHttpClient(regionOrUrl) uses it.
		return Integer.parseInt(System.getProperty(AbstractFileService.FILESERVER_CLIENT_READ_TIMEOUT, "10000"));
	}

	public static void closeClientAndResponse(CloseableHttpClient client, CloseableHttpResponse response) {
		try {
			// The response is closed before the client; an IOException is only logged, never
			// thrown.
			if (response != null) {
				response.close();
			}
			if (client != null) {
				client.close();
			}
		} catch (IOException e) {
			logger.error(e);
		}
	}

	private static String toRegion(String regionOrUrl) {
		try {
			return new URL(regionOrUrl).getHost().replaceAll("\\.", "_");
		} catch (Exception e) {
			return regionOrUrl == null ? "" : regionOrUrl;
		}
	}

	private static SSLConnectionSocketFactory getSslConnectionSocketFactory(String region) {
		String keystorePath = getProperty("fileserver.ssl.keystore", region);
		String keystorePass = getProperty("fileserver.ssl.keypass", region);
		// With neither keystore nor password set, for the region or globally, the JVM's default
		// trust applies.
		if (StringUtils.isEmpty(keystorePath) && StringUtils.isEmpty(keystorePass)) {
			return SSLConnectionSocketFactory.getSystemSocketFactory();
		}
		try (FileInputStream in = new FileInputStream(FilenameUtils.normalize(keystorePath))) {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// The stored password is decoded through Encrypters before the keystore, of the JVM's
			// default type, is loaded.
			trustStore.load(in, Encrypters.decode(keystorePass).toCharArray());
			// Trust material only: the keystore's certificates are trusted, no client key is
			// offered, and host names are still verified.
			SSLContext context = SSLContexts.custom().loadTrustMaterial(trustStore, null).build();
			return new SSLConnectionSocketFactory(context, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
		} catch (Exception e) {
			// Any failure while loading the keystore, including a wrong path or password, becomes
			// a fileserviceException.
			throw new KDException(e, BosErrorCode.fileserviceException, e.getMessage());
		}
	}

	private static String getProperty(String key, String region) {
		// For "fileserver.ssl.keystore" and region "fs_a_com", the key
		// "fileserver.ssl.keystore.fs_a_com" is tried first, then the plain key.
		String value = System.getProperty(key + "." + region);
		return StringUtils.isEmpty(value) ? System.getProperty(key) : value;
	}
}
