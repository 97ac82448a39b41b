/*
 * Drives the four filters over HTTP in a servlet container that FilterHost starts on a free port,
 * with a file server started by StandIns behind them. store writes files straight into server
 * storage and stored reads them back, bypassing the filters, so each assertion sees only what the
 * filter did. call opens a connection and posts JSON when given some; json parses the reply body.
 * assertError checks the common error shape and headers. The image test covers a hit and a miss;
 * the second test covers the WPS file-info and notify actions and the edit callback.
 */
package kd.bos.fileservice.filter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.StandIns;
import stubs.FilterHost;

/** The four filters mapped in a servlet container, in front of the host's web actions. */
class FiltersInContainerTest {
	/**
	 * Base URL of the filter container, with no trailing slash, so request paths are appended as
	 * they are.
	 */
	private static String base;
	/**
	 * URL of the file server, used to build the download URL the edit callback fetches.
	 */
	private static String fileServer;

	@BeforeAll
	static void start() throws Exception {
		fileServer = StandIns.startFileServer(null, null);
		// Port 0 lets the system pick a free port; start returns the one chosen.
		base = "http://127.0.0.1:" + FilterHost.start(0);
	}

	@Test
	void imageDownloadFilter() throws Exception {
		byte[] image = new byte[20000];
		// Random binary content, so the byte-for-byte comparison would catch any text conversion.
		new Random(3).nextBytes(image);
		store("/t1/a1/2026/12/16/logo.png", image);

		// the path comes from the URL; a "path" query parameter does not override it
		HttpURLConnection ok = call("/attachment/downloadImage/t1/a1/2026/12/16/logo.png?path=/t1/a1/other.png", null);
		assertEquals(200, ok.getResponseCode());
		// A successful image reply may be cached for an hour.
		assertEquals("max-age=3600", ok.getHeaderField("Cache-Control"));
		assertArrayEquals(image, IOUtils.toByteArray(ok.getInputStream()));

		HttpURLConnection missing = call("/attachment/downloadImage/t1/a1/2026/12/16/none.png", null);
		assertError(missing, "downloadImage fail:image not found: /t1/a1/2026/12/16/none.png");
		// The error reply still carries nosniff, as well as the no-store headers checked in
		// assertError.
		assertEquals("nosniff", missing.getHeaderField("X-Content-Type-Options"));
	}

	@Test
	void wpsAndOnlyOfficeFilters() throws Exception {
		String path = "/t1/a1/2026/12/16/report.docx";
		store(path, "first draft".getBytes(StandardCharsets.UTF_8));
		// size 11 is the byte length of "first draft".
		assertEquals(JSON.parseObject("{\"name\":\"report.docx\",\"size\":11}"), json(call(FilterHost.WPS_FILE_INFO + "?path=" + path, null)));
		assertError(call(FilterHost.WPS_FILE_INFO, null), "get file info failed: path is required");

		assertEquals(JSON.parseObject("{\"code\":200,\"cmd\":\"user_info\"}"), json(call(FilterHost.WPS_ON_NOTIFY, "{\"cmd\":\"user_info\"}")));
		// An empty JSON object lacks cmd and gets the error reply.
		assertError(call(FilterHost.WPS_ON_NOTIFY, "{}"), "get file info failed: cmd is required");

		store("/t1/a1/edited/report.docx", "edited text".getBytes(StandardCharsets.UTF_8));
		// Points the callback at a file that already holds the edited text on the file server.
		String edited = "\"url\":\"" + fileServer + "/t1/a1/edited/report.docx\"";
		String callback = FilterHost.ONLYOFFICE_EDIT + "?path=" + path;
		// Status 1 is answered with error 0 but writes nothing.
		assertEquals(JSON.parseObject("{\"error\":0}"), json(call(callback, "{\"status\":1," + edited + "}")));
		assertEquals("first draft", stored(path), "status 1 (editing) saves nothing");
		// Status 2 downloads the given URL and overwrites the file at the path query parameter.
		assertEquals(JSON.parseObject("{\"error\":0}"), json(call(callback, "{\"status\":2," + edited + "}")));
		assertEquals("edited text", stored(path));
		// Without a path parameter even a status 2 callback fails.
		assertError(call(FilterHost.ONLYOFFICE_EDIT, "{\"status\":2," + edited + "}"), "get file info failed: path is required");
	}

	private static void store(String path, byte[] content) throws IOException {
		File file = StandIns.stored(path);
		// Creates the nested folders, which do not exist on first use.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}

	private static String stored(String path) throws IOException {
		return new String(Files.readAllBytes(StandIns.stored(path).toPath()), StandardCharsets.UTF_8);
	}

	private static HttpURLConnection call(String path, String json) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		if (json != null) {
			// With output enabled the connection sends a POST; the request itself goes out when
			// the response code or body is first read.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		}
		return connection;
	}

	private static JSONObject json(HttpURLConnection connection) throws IOException {
		return JSON.parseObject(IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8));
	}

	/** The filters' error reply: {status: error, description} with the no-store headers, and no stack trace. */
	private static void assertError(HttpURLConnection connection, String description) throws IOException {
		JSONObject reply = json(connection);
		assertEquals("error", reply.getString("status"));
		assertEquals(description, reply.getString("description"));
		assertEquals("no-store", connection.getHeaderField("Cache-Control"));
		assertEquals("no-cache", connection.getHeaderField("Pragma"));
		assertEquals("text/html;charset=utf-8", connection.getHeaderField("Content-Type"));
	}
}
