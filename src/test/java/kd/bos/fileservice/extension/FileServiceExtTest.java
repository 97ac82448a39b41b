/*
 * Checks that an extension class named by a system property takes over path mapping, content
 * encoding, write preparation and delete notification inside the attachment file service.
 * MappingExt maps a virtual prefix to the t1/a1 storage prefix and back, and flips letter case on
 * the way in and out, so the bytes on disk differ from what callers read. Its static lists record
 * decoded and deleted paths for the assertions. Setup starts the file server and sets the t1/a1
 * context once. The test sets the property before getting the service, then swaps it for an
 * unloadable class and finally for the older key.
 */
package kd.bos.fileservice.extension;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.StandIns;

/**
 * A tenant's FileServiceExt hooks run inside the attachment service (file-server stand-in).
 */
class FileServiceExtTest {
	/**
	 * Key under which the service looks up the extension class name; the test changes it between
	 * calls on the same service instance.
	 */
	static final String CUSTOM = "custom.fileservice.ext.impl.classname";

	/** Maps /virtual/ to /t1/a1/, stores letters with their case flipped. */
	public static class MappingExt implements FileServiceExt {
		/**
		 * Static and never cleared, so every assertion reads either its size or its last entry.
		 */
		static final List<String> deleted = new ArrayList<>();
		static final List<String> decoded = new ArrayList<>();

		static InputStream flipCase(InputStream in) {
			try {
				byte[] bytes = IOUtils.toByteArray(in);
				for (int i = 0; i < bytes.length; i++) {
					// XOR with 0x20 toggles ASCII case ('h' 0x68 becomes 'H' 0x48), and
					// non-letters XOR with 0 stay as they are; applying it twice restores the
					// input, which is why encode then decode round-trips "hello".
					bytes[i] ^= Character.isLetter(bytes[i]) ? 0x20 : 0;
				}
				return new ByteArrayInputStream(bytes);
			} catch (IOException e) {
				// Rethrown unchecked so callers of flipCase need no throws clause.
				throw new UncheckedIOException(e);
			}
		}

		public String getRealPath(String path) {
			// Turns the caller's virtual path into the real storage path, so "/virtual/x.txt" is
			// stored as "/t1/a1/x.txt".
			return path.replace("/virtual/", "/t1/a1/");
		}

		public String save(String url) {
			// Maps the stored URL back, which is why upload returns the virtual path asserted at
			// the call site.
			return url.replace("/t1/a1/", "/virtual/");
		}

		public InputStream encode(String path, InputStream in) {
			return flipCase(in);
		}

		public InputStream decode(String path, InputStream in) {
			decoded.add(path);
			return flipCase(in);
		}

		/**
		 * Used on the download-to-response path: the stored "HELLO" is flipped to "hello" and
		 * followed by "!", giving 5 + 1 = 6 bytes, matching the fileSize it reports.
		 */
		public Map<String, Object> beforeWrite(String path, InputStream in, String userAgent, Map<String, Object> params) {
			params.put("returnInputStream", new SequenceInputStream(flipCase(in),
					new ByteArrayInputStream("!".getBytes(StandardCharsets.UTF_8))));
			params.put("fileSize", "6");
			return params;
		}

		public void afterDeleteFile(String path) {
			deleted.add(path);
		}
	}

	@BeforeAll
	static void setUp() throws Exception {
		StandIns.startFileServer(null, null);
		StandIns.context("t1", "a1");
	}

	static FileItem item(String path) {
		return new FileItem("x.txt", path, new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)));
	}

	static String stored(String path) throws IOException {
		return new String(Files.readAllBytes(StandIns.stored(path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void customHooksRun() throws Exception {
		System.setProperty(CUSTOM, MappingExt.class.getName());
		FileService fs = FileServiceFactory.getAttachmentFileService();
		String url = fs.upload(item("/virtual/x.txt"));
		assertEquals("/virtual/x.txt", url);
		// The encode hook ran before storing, so the file under the real path holds the flipped
		// "HELLO".
		assertEquals("HELLO", stored("/t1/a1/x.txt"));
		// getInputStream runs the decode hook, flipping the stored bytes back.
		assertEquals("hello", IOUtils.toString(fs.getInputStream(url), StandardCharsets.UTF_8));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Map<String, String> headers = new HashMap<>();
		fs.download(url, StandIns.response(body, headers), null);
		// The "!" and the Content-Length of 6 both come from beforeWrite, so this shows the hook's
		// returned stream and size replace the plain file body.
		assertEquals("hello!", body.toString("UTF-8"));
		assertEquals("6", headers.get("Content-Length"));
		// The map-based download returns the decoded bytes without the "!", so beforeWrite is not
		// applied on this path.
		assertEquals("hello", IOUtils.toString(fs.download(url, new HashMap<>(), new HashMap<>()), StandardCharsets.UTF_8));
		// decode receives the virtual URL the caller passed, not the mapped real path.
		assertEquals(url, MappingExt.decoded.get(MappingExt.decoded.size() - 1));

		// With an extension configured the size is reported as -1; the tenant-prefixed property
		// below turns that off and the real 5-byte size comes back.
		assertEquals(-1, fs.getFileSize(url));
		System.setProperty("t1_fileservice.download.ext.decide.enable", "false");
		assertEquals(5, fs.getFileSize(url));
		System.clearProperty("t1_fileservice.download.ext.decide.enable");

		fs.delete(url);
		assertFalse(StandIns.stored("/t1/a1/x.txt").exists());
		// afterDeleteFile ran exactly once and was given the real path, not the virtual one.
		assertEquals(1, MappingExt.deleted.size());
		assertEquals("/t1/a1/x.txt", MappingExt.deleted.get(0));

		// a class that cannot be loaded leaves the default hooks, yet still counts as configured
		System.setProperty(CUSTOM, "no.such.FileServiceExt");
		// The path is stored as given and the content unflipped, yet getFileSize still returns -1.
		assertEquals("/t1/a1/y.txt", fs.upload(item("/t1/a1/y.txt")));
		assertEquals("hello", stored("/t1/a1/y.txt"));
		assertEquals(-1, fs.getFileSize("/t1/a1/y.txt"));
		// the built-in class named under the older key is no extension
		System.clearProperty(CUSTOM);
		System.setProperty("fileservice.ext.impl.classname", "kd.bos.service.attachment.FilePathService");
		// Naming the built-in class under the older key is not treated as an extension, so the
		// real size 5 is returned.
		assertEquals(5, fs.getFileSize("/t1/a1/y.txt"));
	}
}
