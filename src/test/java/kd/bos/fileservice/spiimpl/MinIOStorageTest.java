/*
 * Runs the attachment service with attachmentServer.type=minio; minio.standin.dir sends every
 * object to a temp folder as dir/bucket/path. The first test checks the upload, read, size and
 * delete round trip, then that a tenant's own bucket setting replaces the container c1. The second
 * turns on the recycle bin, so a delete moves the file under /recyclebin/yyyy/MM/dd and
 * restoreFiles brings it back. Settings that only one test needs are cleared in finally, so they
 * don't leak into the other test.
 */
package kd.bos.fileservice.spiimpl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.StandIns;
import kd.bos.fileservice.recycle.FileDeleteItem;
import kd.bos.fileservice.recycle.RestoreParam;
import kd.bos.fileservice.recycle.RestoreResult;

/**
 * attachmentServer.type=minio drives MinIOStorage; the storage recycle bin keeps dated backups.
 */
class MinIOStorageTest {
	static File dir;

	@BeforeAll
	static void setUp() throws Exception {
		dir = Files.createTempDirectory("minio").toFile();
		System.setProperty("minio.standin.dir", dir.getPath());
		System.setProperty("attachmentServer.url", "http://unused");
		System.setProperty("attachmentServer.type", "minio");
		// With no tenant bucket set, c1 is the top folder, so x.txt lands at dir/c1/t1/a1/x.txt.
		System.setProperty("attachmentServer.container", "c1");
		StandIns.context("t1", "a1");
	}

	static FileItem item(String path, String text) {
		return new FileItem("f.txt", path, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void jobsRunInTheBucketFolder() throws Exception {
		FileService fs = FileServiceFactory.getAttachmentFileService();
		String path = fs.upload(item("/t1/a1/x.txt", "hello"));
		assertEquals("hello", read(new File(dir, "c1/t1/a1/x.txt")));
		assertTrue(fs.exists(path));
		assertEquals(5, fs.getFileSize(path));
		assertEquals("hello", IOUtils.toString(fs.getInputStream(path), StandardCharsets.UTF_8));
		// With the recycle bin off, delete makes no backup and answers null.
		assertNull(fs.delete(new FileDeleteItem(path)));
		assertFalse(fs.exists(path));

		// The t1 prefix matches the tenant given to StandIns.context, so this bucket applies to
		// the upload below.
		System.setProperty("t1_attachmentServer.bucket", "b1");
		try {
			FileServiceFactory.getAttachmentFileService().upload(item("/t1/a1/y.txt", "bucket"));
			assertEquals("bucket", read(new File(dir, "b1/t1/a1/y.txt")));
		} finally {
			System.clearProperty("t1_attachmentServer.bucket");
		}
	}

	@Test
	void recycleBinKeepsDatedBackupAndRestores() throws Exception {
		System.setProperty("fileService.recycleBin.forSpi.enable", "true");
		try {
			FileService fs = FileServiceFactory.getAttachmentFileService();
			String path = fs.upload(item("/t1/a1/r.txt", "keep me"));
			String backup = fs.delete(new FileDeleteItem(path));
			// The backup folder is named by the current day in yyyy/MM/dd form, so the expected
			// path is built the same way.
			String day = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
			assertEquals("/recyclebin/" + day + "/t1/a1/r.txt", backup);
			assertFalse(fs.exists(path));
			// The backup path is relative to the bucket, so c1 is put in front to find the file on
			// disk.
			assertEquals("keep me", read(new File(dir, "c1" + backup)));
			// Deleting a file that does not exist gives null even with the recycle bin on.
			assertNull(fs.delete(new FileDeleteItem("/t1/a1/none.txt")));

			// The second entry names a backup that does not exist; it still gets its own result,
			// in order, with result false and a message.
			List<RestoreResult> results = fs.restoreFiles(Arrays.asList(new RestoreParam(path, backup, "r.txt"),
					new RestoreParam("/t1/a1/q.txt", "/recyclebin/none.txt", "q.txt")));
			assertEquals(2, results.size());
			assertTrue(results.get(0).isResult());
			assertEquals(path, results.get(0).getUploadedPath());
			assertEquals("keep me", IOUtils.toString(fs.getInputStream(path), StandardCharsets.UTF_8));
			assertFalse(results.get(1).isResult());
			assertEquals("/t1/a1/q.txt", results.get(1).getPath());
			assertNotNull(results.get(1).getMsg());
		} finally {
			System.clearProperty("fileService.recycleBin.forSpi.enable");
		}
	}
}
