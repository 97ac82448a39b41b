package kd.bos.fileservice;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmokeTest {
	@BeforeAll
	static void start() throws Exception {
		StandIns.startFileServer(null, null);
		StandIns.context("t1", "a1");
	}

	@Test
	void uploadDownloadDelete() {
		FileService fs = FileServiceFactory.getAttachmentFileService();
		String path = fs.upload(new FileItem("x.txt", "/t1/a1/2026/12/16/x.txt", new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8))));
		assertEquals("/t1/a1/2026/12/16/x.txt", path);
		assertTrue(fs.exists(path));
		assertEquals(5, fs.getFileSize(path));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fs.download(path, out, null);
		assertEquals("hello", out.toString());
		fs.delete(path);
		assertFalse(fs.exists(path));
	}
}
