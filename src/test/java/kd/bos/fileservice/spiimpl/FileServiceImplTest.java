/*
 * Runs FileServiceImpl with LightFileStorage named as the storage class, which stores files under
 * a filestorage folder in the working directory. setUp fails at once if that folder already exists
 * and cleanUp deletes it after all tests, so each run starts empty. The tests cover upload, read,
 * size, batch download into a zip, delete with sweeping of empty folders, the allowed and
 * forbidden extension lists, and getValidFileName's path rules.
 */
package kd.bos.fileservice.spiimpl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.StandIns;

/**
 * A storage class named in attachmentServer.fileStorage.className is driven through FileServiceImpl.
 */
class FileServiceImplTest {
	/**
	 * Storage root checked and removed by setUp and cleanUp; its t1 subfolder shows whether empty
	 * folders were swept.
	 */
	static final File ROOT = new File(System.getProperty("user.dir"), "filestorage");

	@BeforeAll
	static void setUp() {
		assertFalse(ROOT.exists(), "leftover " + ROOT);
		System.setProperty("attachmentServer.url", "http://unused");
		System.setProperty("attachmentServer.fileStorage.className",
				"kd.bos.fileservice.lightfilestorage.LightFileStorage");
		StandIns.context("t1", "a1");
	}

	@AfterAll
	static void cleanUp() throws Exception {
		FileUtils.deleteDirectory(ROOT);
	}

	static FileItem item(String path, String text) {
		return new FileItem("f.txt", path, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void storageJobsAndBatchDownload() throws Exception {
		FileService fs = FileServiceFactory.getAttachmentFileService();
		assertTrue(fs instanceof FileServiceImpl);
		// Upload returns the path without its leading slash, "t1/a1/a.txt".
		String a = fs.upload(item("/t1/a1/a.txt", "aaa"));
		String b = fs.upload(item("/t1/a1/d/b.txt", "bb"));
		assertEquals("t1/a1/a.txt", a);
		assertTrue(fs.exists(b));
		assertEquals(2, fs.getFileSize(b));
		assertEquals("aaa", IOUtils.toString(fs.getInputStream(a), StandardCharsets.UTF_8));

		// Top-level files become zip entries by their given name, and nested Dirs prefix their
		// names, so b.txt becomes d/e/b.txt. Sorting into a TreeMap makes the comparison
		// order-independent.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		BatchDownloadRequest.File fa = new BatchDownloadRequest.File("a.txt", a);
		BatchDownloadRequest.File fb = new BatchDownloadRequest.File("b.txt", b);
		BatchDownloadRequest.Dir inner = new BatchDownloadRequest.Dir("e", new BatchDownloadRequest.File[] { fb }, null);
		BatchDownloadRequest.Dir dir = new BatchDownloadRequest.Dir("d", null, new BatchDownloadRequest.Dir[] { inner });
		fs.batchDownload(new BatchDownloadRequest(new BatchDownloadRequest.File[] { fa }, new BatchDownloadRequest.Dir[] { dir }), zip, null);
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				entries.put(e.getName(), IOUtils.toString(in, StandardCharsets.UTF_8));
			}
		}
		assertEquals("{a.txt=aaa, d/e/b.txt=bb}", new TreeMap<>(entries).toString());
		// One missing file makes the whole batch download throw.
		BatchDownloadRequest missing = new BatchDownloadRequest(new BatchDownloadRequest.File[] {
				new BatchDownloadRequest.File("m.txt", "t1/a1/missing.txt") }, null);
		assertThrows(KDException.class, () -> fs.batchDownload(missing, new ByteArrayOutputStream(), null));

		fs.delete(a);
		fs.delete(b);
		assertFalse(fs.exists(a));
		// Deleting the last files also removes the folders left empty up to t1, and reading a
		// deleted file throws.
		assertFalse(new File(ROOT, "t1").exists(), "empty folders are swept");
		assertThrows(KDException.class, () -> fs.getInputStream(a));
	}

	@Test
	void extensionListsAndValidFileNames() {
		FileServiceImpl fs = (FileServiceImpl) FileServiceFactory.getAttachmentFileService();
		// By default docx is allowed and nothing is forbidden. The properties replace both lists
		// in the order given, so pdf is refused as forbidden even though it is allowed, and docx
		// is refused as no longer allowed.
		assertTrue(fs.getAllowExtensions().contains("docx"));
		assertTrue(fs.getForbiddenExtensions().isEmpty());
		System.setProperty("lightStorage.allowExtension", "txt,pdf");
		System.setProperty("lightStorage.forbiddenExtension", "pdf");
		try {
			assertEquals("[txt, pdf]", fs.getAllowExtensions().toString());
			assertEquals("[pdf]", fs.getForbiddenExtensions().toString());
			assertThrows(KDException.class, () -> fs.upload(item("/t1/a1/x.pdf", "x")));
			assertThrows(KDException.class, () -> fs.upload(item("/t1/a1/x.docx", "x")));
		} finally {
			System.clearProperty("lightStorage.allowExtension");
			System.clearProperty("lightStorage.forbiddenExtension");
		}

		// Upload collapses "//", removes the space from the name and drops the leading slash.
		assertEquals("t1/a1/myfile.txt", fs.upload(item("/t1//a1/my file.txt", "x")));
		// getValidFileName keeps a leading slash, collapses "//" and removes a space before the
		// extension. "..b" is an ordinary name and passes, while ". ." and a backslash ".." are
		// rejected with IllegalArgumentException.
		assertEquals("/a/b/c.txt", fs.getValidFileName("/a//b/c .txt"));
		assertEquals("a/..b", fs.getValidFileName("a/..b"));
		assertThrows(IllegalArgumentException.class, () -> fs.getValidFileName("a/. ./b"));
		assertThrows(IllegalArgumentException.class, () -> fs.getValidFileName("a\\..\\b"));
		// Turning validation off for tenant t1 with this tenant-prefixed property returns the name
		// with its space unchanged.
		System.setProperty("t1_fileservice.validata.enable", "false");
		try {
			assertEquals("/a/b c.txt", fs.getValidFileName("/a/b c.txt"));
		} finally {
			System.clearProperty("t1_fileservice.validata.enable");
		}
		// Removes the file uploaded above by its slash-prefixed form of the returned path.
		fs.delete("/t1/a1/myfile.txt");
	}
}
