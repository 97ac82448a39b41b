/*
 * Checks which attachment service the factory builds for each attachmentServer.migration.state and
 * how it reads, writes and deletes. In "inprogress" it is a FileServiceMigrationProxy that writes
 * only to the bucket and reads the local file server first. In "completed" it uses the bucket
 * alone, and in "paused" it is a plain FileServiceImpl. setUp must run first: it starts the local
 * file server, sets tenant t1 and account a1, and points the storage class, migration url and
 * container at a temporary directory whose "obs" folder is the bucket. All tests share these
 * system properties.
 */
package kd.bos.fileservice.migration;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.StandIns;
import kd.bos.fileservice.recycle.FileDeleteItem;
import kd.bos.fileservice.recycle.RestoreParam;
import kd.bos.fileservice.recycle.RestoreResult;
import kd.bos.fileservice.spiimpl.FileServiceImpl;

/**
 * While migrating, the local file server (stand-in) and the storage (MinIO stand-in, bucket
 * "obs") serve together; once completed, only the storage does.
 */
class FileServiceMigrationProxyTest {
	/**
	 * The "obs" folder under the directory named by minio.standin.dir; files written here are what
	 * the storage side sees.
	 */
	static File bucket;

	@BeforeAll
	static void setUp() throws Exception {
		StandIns.startFileServer(null, null);
		StandIns.context("t1", "a1");
		File dir = Files.createTempDirectory("minio").toFile();
		bucket = new File(dir, "obs");
		System.setProperty("minio.standin.dir", dir.getPath());
		System.setProperty("attachmentServer.fileStorage.className", "kd.bos.filestorage.minio.MinIOStorage");
		System.setProperty("attachmentServer.migration.url", "http://obs.example");
		System.setProperty("attachmentServer.migration.container", "obs");
	}

	/**
	 * The state is set before each factory call because the factory chooses the implementation
	 * from the properties current at that call.
	 */
	static FileService service(String state) {
		System.setProperty("attachmentServer.migration.state", state);
		return FileServiceFactory.getAttachmentFileService();
	}

	static FileItem item(String path, String text) {
		return new FileItem("f.txt", path, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	static void put(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(FileService fs, String path) throws Exception {
		return IOUtils.toString(fs.getInputStream(path), StandardCharsets.UTF_8);
	}

	@Test
	void inProgressWritesToStorageAndReadsLocalFirst() throws Exception {
		FileService fs = service("inprogress");
		assertTrue(fs instanceof FileServiceMigrationProxy);
		assertFalse(fs.supportRestoreFile());

		// Uploading a non-ASCII name returns a different stored path, and the file lands only in
		// the bucket, never on the local file server.
		String uploaded = fs.upload(item("/t1/a1/文件.txt", "stored"));
		assertEquals("/t1/a1/E69687E4BBB6.txt", uploaded);
		assertTrue(new File(bucket, "t1/a1/E69687E4BBB6.txt").isFile());
		assertFalse(StandIns.stored("/t1/a1/E69687E4BBB6.txt").exists());
		// Reading by the original name still finds the stored object, so the same name mapping
		// applies on reads; 6 is the byte length of "stored".
		assertEquals("stored", read(fs, "/t1/a1/文件.txt"));
		assertEquals(6, fs.getFileSize("/t1/a1/文件.txt"));

		// With the same path on both sides, getInputStream and download return the local copy, and
		// delete removes both copies.
		put(StandIns.stored("/t1/a1/both.txt"), "local");
		put(new File(bucket, "t1/a1/both.txt"), "storage copy");
		assertEquals("local", read(fs, "/t1/a1/both.txt"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fs.download("/t1/a1/both.txt", out, null);
		assertEquals("local", out.toString("UTF-8"));
		fs.delete("/t1/a1/both.txt");
		assertFalse(StandIns.stored("/t1/a1/both.txt").exists());
		assertFalse(new File(bucket, "t1/a1/both.txt").exists());

		// A file that exists only on the local file server cannot be deleted or restored during
		// migration: both fail with fileMigrationException and the file stays readable.
		put(StandIns.stored("/t1/a1/only.txt"), "local only");
		KDException refused = assertThrows(KDException.class, () -> fs.delete("/t1/a1/only.txt"));
		assertEquals(BosErrorCode.fileMigrationException, refused.getErrorCode());
		assertTrue(fs.exists("/t1/a1/only.txt"));
		refused = assertThrows(KDException.class, () -> fs.restoreFiles(
				Collections.singletonList(new RestoreParam("/t1/a1/only.txt", "/recyclebin/only.txt", "only.txt"))));
		assertEquals(BosErrorCode.fileMigrationException, refused.getErrorCode());

		// An image service in "inprogress" state without imageServer.migration.url fails when the
		// factory builds it, and the message names the missing property.
		System.setProperty("imageServer.type", "minio");
		System.setProperty("imageServer.migration.state", "inprogress");
		refused = assertThrows(KDException.class, FileServiceFactory::getImageFileService);
		assertTrue(refused.getMessage().contains("server imageServer.migration.url is required"), refused.getMessage());
	}

	@Test
	void completedUsesStorageOnly() throws Exception {
		// Once completed, recycle-bin restore is supported, and a file present only on the local
		// file server is no longer visible.
		FileService fs = service("completed");
		assertTrue(fs.supportRestoreFile());
		put(StandIns.stored("/t1/a1/local.txt"), "local");
		assertFalse(fs.exists("/t1/a1/local.txt"));

		assertEquals("/t1/a1/E69687E4BBB62.txt", fs.upload(item("/t1/a1/文件2.txt", "done")));
		assertTrue(fs.exists("/t1/a1/文件2.txt"));
		assertEquals("done", read(fs, "/t1/a1/文件2.txt"));
		// A name mixing a space and non-ASCII characters also round-trips through upload and read.
		fs.upload(item("/t1/a1/报告 1.txt", "spaced"));
		assertEquals("spaced", read(fs, "/t1/a1/报告 1.txt"));
		// delete(FileDeleteItem) returns the backup path, which restoreFiles takes as the
		// RestoreParam's second argument; the property is cleared in finally so later tests run
		// without the recycle bin.
		System.setProperty("fileService.recycleBin.forSpi.enable", "true");
		try {
			String backup = fs.delete(new FileDeleteItem("/t1/a1/文件2.txt"));
			assertFalse(fs.exists("/t1/a1/文件2.txt"));
			List<RestoreResult> results = fs.restoreFiles(
					Collections.singletonList(new RestoreParam("/t1/a1/文件2.txt", backup, "文件2.txt")));
			assertTrue(results.get(0).isResult(), results.get(0).getMsg());
			assertEquals("done", read(fs, "/t1/a1/文件2.txt"));
		} finally {
			System.clearProperty("fileService.recycleBin.forSpi.enable");
		}

		// Any other state value yields the plain FileServiceImpl with no proxy.
		assertTrue(service("paused") instanceof FileServiceImpl);
	}
}
