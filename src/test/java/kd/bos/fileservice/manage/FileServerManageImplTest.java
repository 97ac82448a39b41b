/*
 * Checks FileServerManageImpl, the management view over a file server: availability and version,
 * disks, file listings and pattern searches, path checks, generated copy and remove scripts, and
 * rejection of unsupported types. Setup starts a credentialed server, sets the credentials, stores
 * a.txt, b.txt and c.log under DIR, and records the canonical storage path as disk, which every
 * query takes as its root. fileServerMsgInfo changes several system properties one after another
 * and restores them, so its steps depend on that order.
 */
package kd.bos.fileservice.manage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.sun.net.httpserver.HttpServer;

import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.StandIns;
import kd.bos.fileservice.impl.FileServiceVersion;

class FileServerManageImplTest {
	private static final String DIR = "/t1/a1/2026/12/16";
	/**
	 * Canonical path of the storage folder, the form in which getDiskUrlInfoList reports it and
	 * scripts embed it.
	 */
	private static String disk;

	@BeforeAll
	static void start() throws Exception {
		StandIns.startFileServer("admin", "secret");
		System.setProperty("fileserver.authuser", "admin");
		System.setProperty("fileserver.authpass", "secret");
		StandIns.context("t1", "a1");
		FileService fs = FileServiceFactory.getAttachmentFileService();
		for (String name : new String[] { "a.txt", "b.txt", "c.log" }) {
			// Each file's content is its own name, so a.txt is 5 bytes long.
			fs.upload(new FileItem(name, DIR + "/" + name, new ByteArrayInputStream(name.getBytes(StandardCharsets.UTF_8))));
		}
		disk = StandIns.storage.getCanonicalPath();
	}

	private static List<String> names(List<FileMsgInfo> infos) {
		return infos.stream().map(FileMsgInfo::getFileName).sorted().collect(Collectors.toList());
	}

	@Test
	void fileServerMsgInfo() throws Exception {
		// Read by the file server to report the directory scan depth, expected back as 7.
		System.setProperty("fileserver.stub.maxScanDepth", "7");
		FileServerMsgInfo info = new FileServerManageImpl(FileServiceType.ATTACHMENT).getFileServerMsgInfo();
		assertTrue(info.isAvailable(), info.getAvailableMsg());
		assertEquals(FileServiceVersion.VERSION5, info.getFileServiceVersion());
		assertEquals(7, info.getMaxDirectoryScanDepth());

		// A server reporting version 4 is marked unavailable with the upgrade message.
		System.setProperty("fileserver.stub.version", "4");
		info = new FileServerManageImpl(FileServiceType.ATTACHMENT).getFileServerMsgInfo();
		assertFalse(info.isAvailable());
		assertEquals(FileServiceVersion.VERSION4, info.getFileServiceVersion());
		assertTrue(info.getAvailableMsg().contains("服务端版本过低，请升级文件服务器到5版本以上"), info.getAvailableMsg());
		System.clearProperty("fileserver.stub.version");

		// An HttpServer with no handlers answers every request with 404; the service then reports
		// it as VERSION1 and unavailable.
		HttpServer old = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		old.start();
		// Saved so the finally block can put the image server URL back together with the
		// credentials.
		String url = System.getProperty("imageServer.url");
		System.setProperty("imageServer.url", "http://127.0.0.1:" + old.getAddress().getPort());
		System.clearProperty("fileserver.authuser");
		try {
			info = new FileServerManageImpl(FileServiceType.IMAGE).getFileServerMsgInfo();
			assertFalse(info.isAvailable());
			assertEquals(FileServiceVersion.VERSION1, info.getFileServiceVersion());
			assertTrue(info.getAvailableMsg().contains("服务端版本过低"), info.getAvailableMsg());
		} finally {
			old.stop(0);
			System.setProperty("imageServer.url", url);
			System.setProperty("fileserver.authuser", "admin");
		}

		FileServerManage manage = new FileServerManageImpl(FileServiceType.ATTACHMENT);
		System.setProperty("lightweightdeploy", "true");
		// an old server: the version check is skipped, so its message does not replace these
		System.setProperty("fileserver.stub.version", "4");
		info = manage.getFileServerMsgInfo();
		System.clearProperty("lightweightdeploy");
		assertFalse(info.isAvailable());
		assertEquals("轻量级环境不支持附件管理服务！", info.getAvailableMsg());
		// A non-default storage type yields its own unavailable message.
		System.setProperty("attachmentServer.type", "minio");
		info = manage.getFileServerMsgInfo();
		System.clearProperty("attachmentServer.type");
		System.clearProperty("fileserver.stub.version");
		assertFalse(info.isAvailable());
		assertEquals("二开自定义文件存储不支持附件管理服务！", info.getAvailableMsg());
	}

	@Test
	void diskUrlInfoList() throws Exception {
		List<DiskUrlInfo> disks = new FileServerManageImpl(FileServiceType.ATTACHMENT).getDiskUrlInfoList(true);
		assertEquals(1, disks.size());
		assertEquals(disk, disks.get(0).getDiskUrl());
		assertTrue(disks.get(0).getTotalSpace() > 0);
		// Free space must be positive and no more than the total.
		assertTrue(disks.get(0).getFreeSpace() > 0 && disks.get(0).getFreeSpace() <= disks.get(0).getTotalSpace());
	}

	@Test
	void fileMsgInfos() throws Exception {
		FileServerManage manage = new FileServerManageImpl(FileServiceType.ATTACHMENT);
		// Depth 6 reaches a.txt, which lies six path segments below the root.
		String tree = manage.getFileMsgTreeJsonData(disk, 6);
		assertTrue(tree.contains("\"filePath\":\"" + DIR + "/a.txt\""), tree);

		FileMsgInfo a = manage.getFileMsgInfo(disk, DIR + "/a.txt");
		assertEquals("a.txt", a.getFileName());
		assertEquals(DIR + "/a.txt", a.getFilePath());
		assertEquals(5, a.getFileSize());
		assertFalse(a.isDirectory());
		assertTrue(a.getLastModified() > 0);

		assertEquals(List.of("a.txt", "b.txt", "c.log"), names(manage.getChildrenFileMsgInfoList(disk, DIR)));
		// The glob matches only the two .txt files and leaves out c.log.
		assertEquals(List.of("a.txt", "b.txt"), names(manage.getMatchFileMsgInfoList(disk, "*.txt", 6)));

		// Contains a ".." segment; it is rejected even though it would resolve back to the same
		// folder, and an empty path is rejected too.
		String up = "/t1/a1/../a1/2026/12/16";
		for (Executable call : new Executable[] { () -> manage.getFileMsgInfo(disk, up + "/a.txt"),
				() -> manage.getChildrenFileMsgInfoList(disk, up), () -> manage.getChildrenFileMsgInfoList(disk, "") }) {
			KDException e = assertThrows(KDException.class, call);
			assertTrue(e.getMessage().contains("Illegal filePath"), e.getMessage());
		}
	}

	@Test
	void scripts() {
		FileServerManage manage = new FileServerManageImpl(FileServiceType.ATTACHMENT);
		String copy = manage.buildCopyScript(disk, "/backup", DIR + "/a.txt", DIR + "/c.log");
		String rm = manage.buildRmScript(disk, DIR + "/a.txt", DIR + "/c.log");
		for (String script : new String[] { copy, rm }) {
			// Both scripts address each file as the disk path followed by its relative path.
			assertTrue(script.contains(disk + DIR + "/a.txt") && script.contains(disk + DIR + "/c.log"), script);
		}
		// The copy script places each file under the target folder with its relative path kept.
		assertTrue(copy.contains("/backup" + DIR + "/c.log"), copy);
	}

	@Test
	void unsupportedType() {
		// The constructor itself rejects the LIGHT type, before any call is made.
		KDException e = assertThrows(KDException.class, () -> new FileServerManageImpl(FileServiceType.LIGHT));
		assertTrue(e.getMessage().contains("unsupported fileServiceType:LIGHT"), e.getMessage());
	}
}
