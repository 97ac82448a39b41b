/*
 * Uploads text through the attachment service with encryption switched on and off per tenant and
 * per item. It then checks the raw bytes the server stored, and that every download route gives
 * the original text back. assertDownloads runs five download forms against a single path.
 */
package kd.bos.fileservice.encrypter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.StandIns;

/**
 * Encryption at rest through the attachment service on the file-server stand-in.
 */
class FileEncryptionTest {
	static final String TEXT = "secret text, stored encrypted";

	@BeforeAll
	static void setUp() throws Exception {
		StandIns.startFileServer(null, null);
		StandIns.context("t1", "a1");
		// A fixed key for every encryption in this class.
		System.setProperty("fileSecurity.encrypt.key", "test key");
		// With the tenant default on, an item that sets no flag of its own is encrypted whenever
		// the tenant's enable switch is on.
		System.setProperty("t1_fileSecurity.encrypt.default", "true");
	}

	static String upload(FileService fs, String path, String encrypt) {
		FileItem item = new FileItem("f.txt", path, new ByteArrayInputStream(TEXT.getBytes(StandardCharsets.UTF_8)));
		// With null the item's flag is never set, so the tenant default decides.
		if (encrypt != null) {
			item.setEncrypt(encrypt);
		}
		// The answer is the stored path, which both stored and the downloads use.
		return fs.upload(item);
	}

	static byte[] stored(String path) throws Exception {
		// Reads the file straight from the server's storage folder, bypassing the service, so the
		// bytes are exactly as stored.
		return Files.readAllBytes(StandIns.stored(path).toPath());
	}

	static String text(InputStream in) throws Exception {
		try (InputStream input = in) {
			return IOUtils.toString(input, StandardCharsets.UTF_8);
		}
	}

	/** Every download form gives the original text. */
	static void assertDownloads(FileService fs, String path) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fs.download(path, out, null);
		assertEquals(TEXT, out.toString("UTF-8"));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Map<String, String> headers = new HashMap<>();
		fs.download(path, StandIns.response(body, headers), null);
		assertEquals(TEXT, body.toString("UTF-8"));
		// Must equal the plain text's length, 29 for TEXT (all ASCII, so characters and bytes
		// agree), not the size of the encrypted file.
		assertEquals(String.valueOf(TEXT.length()), headers.get("Content-Length"));
		// This form answers a map whose "inputStream" entry holds the content.
		assertEquals(TEXT, text((InputStream) fs.download(path, (String) null, "txt").get("inputStream")));
		assertEquals(TEXT, text(fs.download(path, new HashMap<>(), new HashMap<>())));
		// text closes each stream through try-with-resources.
		assertEquals(TEXT, text(fs.getInputStream(path)));
	}

	@Test
	void encryptsAtRestAndDecryptsOnEveryDownload() throws Exception {
		// Uses the url that startFileServer set for attachmentServer.
		FileService fs = FileServiceFactory.getAttachmentFileService();
		// The t1-prefixed switch gates encryption for the first two uploads and is cleared before
		// the third.
		System.setProperty("t1_fileSecurity.encrypt.enable", "true");
		// No item flag, so the tenant default makes this one encrypted.
		String encrypted = upload(fs, "/t1/a1/enc.txt", null);
		// The item's "false" overrides the tenant default, and the file is stored as plain text.
		String plain = upload(fs, "/t1/a1/plain.txt", "false");
		System.clearProperty("t1_fileSecurity.encrypt.enable");
		// With the tenant switch cleared, even an item asking for encryption is stored plain.
		String off = upload(fs, "/t1/a1/off.txt", "true");

		byte[] bytes = stored(encrypted);
		byte[] prefix = StreamCipherService.CUSTOM_PREFIX;
		// The stored file must begin with exactly the bytes of CUSTOM_PREFIX.
		assertArrayEquals(prefix, Arrays.copyOf(bytes, prefix.length));
		// ISO-8859-1 maps each byte to one char, so this searches the raw bytes, and the word must
		// not appear in them.
		assertFalse(new String(bytes, StandardCharsets.ISO_8859_1).contains("secret"));
		assertEquals(TEXT, new String(stored(plain), StandardCharsets.UTF_8));
		assertEquals(TEXT, new String(stored(off), StandardCharsets.UTF_8));

		// Encrypted and plain files must both read back as TEXT, so the download path must tell
		// the two apart by itself.
		assertDownloads(fs, encrypted);
		assertDownloads(fs, plain);
	}
}
