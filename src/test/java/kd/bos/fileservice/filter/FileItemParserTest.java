/*
 * Feeds hand-built multipart/form-data bodies through FileItemParser, using a proxied
 * HttpServletRequest. part writes one section with the fixed boundary, and request appends the
 * closing boundary and wraps the bytes in a ServletInputStream. One test checks that form fields
 * land on the FileItem, that the file name keeps only its last path segment, and that a large part
 * spills to the temp folder and is removed on close. The other checks the part-header size limit
 * and the system property that raises it.
 */
package kd.bos.fileservice.filter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Random;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileItemParser;

class FileItemParserTest {
	private static final String BOUNDARY = "xYzBoundary";

	@Test
	void parsesUploadAndRemovesTempFilesOnClose(@TempDir Path dir) throws Exception {
		byte[] content = new byte[200 * 1024]; // over the 100 KB in-memory threshold
		// Fixed seed keeps the content the same on every run.
		new Random(7).nextBytes(content);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The blank "type" must be skipped, and the padded, upper-case " TRUE " must still read as
		// true.
		String[][] fields = { { "url", "/t1/a1/2026/12/16/a.png" }, { "appId", "app" }, { "fId", "form" },
				{ "type", "  " }, { "pageId", "page" }, { "key", "k1" }, { "createNewFileWhenExists", " TRUE " } };
		for (String[] field : fields) {
			part(body, "name=\"" + field[0] + "\"", field[1].getBytes(StandardCharsets.UTF_8));
		}
		// The file name mixes backslash and slash separators; only the segment after the last one,
		// "photo.png", is kept.
		part(body, "name=\"file\"; filename=\"C:\\dir\\sub/photo.png\"", content);

		// The temp directory is passed as the folder for parts too big to keep in memory.
		FileItem item = FileItemParser.parseHttpRequest(request(body), dir.toString());
		assertEquals("photo.png", item.getFileName());
		assertEquals("/t1/a1/2026/12/16/a.png", item.getPath());
		assertEquals("app", item.getAppId());
		assertEquals("form", item.getFId());
		assertNull(item.getType(), "a blank field is skipped");
		assertEquals("page", item.getPageId());
		assertEquals("k1", item.getKey());
		assertTrue(item.isCreateNewFileWhenExists());
		assertArrayEquals(content, IOUtils.toByteArray(item.getInputStream()));
		assertEquals(1, dir.toFile().list().length, "the big part spilled to the temp folder");
		item.close();
		// Closing the item deletes its spilled temp file, leaving the folder empty.
		assertEquals(0, dir.toFile().list().length);
	}

	@Test
	void overLongPartHeaderFailsNamingThePermittedSize() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// 2000 'n' characters plus ".txt" make a 2004-character name, so the part header exceeds
		// the default limit of 1024 named in the error.
		String name = new String(new char[2000]).replace('\0', 'n') + ".txt";
		part(body, "name=\"file\"; filename=\"" + name + "\"", new byte[] { 1 });

		KDException e = assertThrows(KDException.class, () -> FileItemParser.parseHttpRequest(request(body)));
		assertTrue(e.getMessage().startsWith("Upload failed: ") && e.getMessage().contains("1024"), e.getMessage());

		// Raised to 4096 the same header fits; it is cleared in finally so later tests see the
		// default again.
		System.setProperty("file.upload.part.header.maxsize", "4096");
		try {
			// request(body) builds a fresh input stream, because the first parse consumed the
			// previous one.
			FileItem item = FileItemParser.parseHttpRequest(request(body));
			assertEquals(name, item.getFileName());
			item.close();
		} finally {
			System.clearProperty("file.upload.part.header.maxsize");
		}
	}

	private static void part(ByteArrayOutputStream body, String disposition, byte[] value) throws IOException {
		body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n")
				.getBytes(StandardCharsets.UTF_8));
		body.write(value);
		body.write("\r\n".getBytes(StandardCharsets.UTF_8));
	}

	/** A multipart POST carrying the parts written so far. */
	private static HttpServletRequest request(ByteArrayOutputStream parts) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		parts.writeTo(all);
		// A closing delimiter is the boundary with "--" on both sides.
		all.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		byte[] body = all.toByteArray();
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		ServletInputStream stream = new ServletInputStream() {
			public int read() {
				return in.read();
			}

			public int read(byte[] b, int off, int len) {
				return in.read(b, off, len);
			}

			public boolean isFinished() {
				// Reports finished once every byte of the body has been read.
				return in.available() == 0;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener listener) {
			}
		};
		// Only the four methods the parser needs are answered; every other method returns null.
		return (HttpServletRequest) Proxy.newProxyInstance(FileItemParserTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getMethod":
						return "POST";
					case "getContentType":
						return "multipart/form-data; boundary=" + BOUNDARY;
					case "getContentLength":
						return body.length;
					case "getInputStream":
						return stream;
					default:
						return null;
					}
				});
	}
}
