/*
 * Checks that with lightweight deployment switched on, the attachment service writes uploads as
 * plain files under user.dir/filestorage, and that the image service reads the same files back. It
 * also checks delete and size, and that forbidden extensions and paths climbing out of the root
 * are refused. The settings are system properties set once in setUp, before any service is
 * fetched, and cleanUp removes the whole folder afterwards.
 */
package kd.bos.fileservice.spiimpl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.StandIns;
import kd.bos.fileservice.lightfilestorage.LightFileStorage;

/**
 * A lightweight deployment stores every file service's files under user.dir/filestorage.
 */
class LightDeployTest {
	static final File ROOT = new File(System.getProperty("user.dir"), "filestorage");

	@BeforeAll
	static void setUp() {
		// A folder left from an earlier run would mix with this run's files, and cleanUp would
		// delete it along with them.
		assertFalse(ROOT.exists(), "leftover " + ROOT);
		System.setProperty("lightweightdeploy", "true");
		// Makes exe a forbidden extension, so run.exe is refused further down.
		System.setProperty("lightStorage.forbiddenExtension", "exe");
		StandIns.context("t1", "a1");
	}

	@AfterAll
	static void cleanUp() throws Exception {
		FileUtils.deleteDirectory(ROOT);
	}

	static FileItem item(String path, String text) {
		// The file name is the text after the last slash, e.g. "/t1/a1/x.txt" gives "x.txt".
		return new FileItem(path.substring(path.lastIndexOf('/') + 1), path,
				new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void storesOnLocalDiskAndRefusesBadNames() throws Exception {
		FileService fs = FileServiceFactory.getAttachmentFileService();
		String path = fs.upload(item("/t1/a1/x.txt", "hello"));
		File stored = new File(ROOT, "t1/a1/x.txt");
		assertEquals("hello", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
		assertTrue(fs.exists(path));
		// 5 is the UTF-8 byte length of "hello".
		assertEquals(5, fs.getFileSize(path));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileServiceFactory.getImageFileService().download(path, out, null);
		assertEquals("hello", out.toString("UTF-8"));
		fs.delete(path);
		assertFalse(stored.exists());
		assertFalse(fs.exists(path));

		assertThrows(KDException.class, () -> fs.upload(item("/t1/a1/run.exe", "x")));
		// zzz is not on the forbidden list, yet this upload is still expected to fail.
		assertThrows(KDException.class, () -> fs.upload(item("/t1/a1/x.zzz", "x")));
		// "/t1/../../x.txt" resolves one level above the storage root.
		assertThrows(KDException.class, () -> fs.upload(item("/t1/../../x.txt", "x")));
		// the storage itself, called without the service's path check, makes no folder outside its root
		assertThrows(KDException.class, () -> new LightFileStorage().upload(
				new ByteArrayInputStream(new byte[1]), "/t1/../../escaped/x.txt", "x.txt", false, null));
		assertFalse(new File(ROOT.getParentFile(), "escaped").exists());
		// pom.xml lies in user.dir, one level above the storage root
		assertThrows(KDException.class, () -> fs.exists("../pom.xml"));
		// The refused exe upload must leave no file behind.
		assertFalse(new File(ROOT, "t1/a1/run.exe").exists());
	}
}
