/*
 * Drives the FilePermissionManager checks through the attachment service on the local file server,
 * with context t1/a1 and known data centres t1/a1, t1/a1x and t2/a2. In public-cloud mode, set by
 * publicCloud(), relative upload paths get a /tenant/account prefix and any path that resolves
 * into another data centre is refused, ".." steps included. In private cloud, paths pass
 * unchanged. A java.util.logging handler added once in start() records messages from three loggers
 * into logged, which each test clears and inspects. reset() clears every property in KEYS after
 * each test so settings don't leak between tests.
 */
package kd.bos.fileservice.permission;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.StandIns;

class FilePermissionManagerTest {
	/**
	 * Every property a test may set; reset() clears only these, so a new property used by a test
	 * must be added here.
	 */
	private static final String[] KEYS = { "permission.check.fileserver.enable", "permission.check.isPublic",
			"permission.check.delete.fileserver.strict.enable", "fileservice.path.check.enable",
			"fileservice.path.check.white.rules", "tempfile.permission.check.enable" };
	/**
	 * Loggers whose messages are captured; the EventDataReporter logger receives the
	 * cross-data-centre reports checked below.
	 */
	private static final Logger[] LOGGERS = { Logger.getLogger(IllegalPathStorageFactory.class.getName()),
			Logger.getLogger("kd.bos.govern.eventdata.reporter.EventDataReporter"),
			Logger.getLogger(FilePermissionManager.class.getName()) };
	/**
	 * Entries have the form "loggerName: message", which logged(logger, text) matches by prefix
	 * and substring.
	 */
	private static final List<String> logged = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		StandIns.startFileServer(null, null);
		Handler handler = new Handler() {
			public void publish(LogRecord r) {
				logged.add(r.getLoggerName() + ": " + r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		for (Logger logger : LOGGERS) {
			logger.addHandler(handler);
		}
	}

	@BeforeEach
	void context() {
		StandIns.context("t1", "a1");
		// a1x shares a prefix with a1, so tests can show that account matching is by whole path
		// segment.
		System.setProperty("datacenter.list", "t1/a1,t1/a1x,t2/a2");
		logged.clear();
	}

	@AfterEach
	void reset() {
		for (String key : KEYS) {
			System.clearProperty(key);
		}
	}

	private static void publicCloud() {
		System.setProperty("permission.check.fileserver.enable", "true");
		System.setProperty("permission.check.isPublic", "true");
	}

	private static FileService fs() {
		return FileServiceFactory.getAttachmentFileService();
	}

	private static String upload(String path) {
		return fs().upload(new FileItem("f.txt", path, new ByteArrayInputStream(path.getBytes(StandardCharsets.UTF_8))));
	}

	private static String download(String path) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fs().download(path, out, null);
		return out.toString();
	}

	private static File put(String path) throws Exception {
		File file = StandIns.stored(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), path.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * True if any captured message came from a logger whose name starts with logger and contains
	 * text.
	 */
	private static boolean logged(String logger, String text) {
		return logged.stream().anyMatch(m -> m.startsWith(logger) && m.contains(text));
	}

	@Test
	void privateCloudPassesPathsUnchanged() throws Exception {
		// Without publicCloud, another tenant's path uploads and downloads as given, and
		// checkUploadPath returns a relative path unchanged.
		assertEquals("/t2/a2/2026/12/16/p.txt", upload("/t2/a2/2026/12/16/p.txt"));
		assertTrue(StandIns.stored("/t2/a2/2026/12/16/p.txt").isFile());
		assertEquals("/t2/a2/2026/12/16/p.txt", download("/t2/a2/2026/12/16/p.txt"));
		assertEquals("2026/12/16/p.txt", FilePermissionManager.checkUploadPath("2026/12/16/p.txt"));
	}

	@Test
	void publicCloudPrefixesUploadsAndRefusesOtherDataCentres() throws Exception {
		publicCloud();
		// A relative upload path gets the current /t1/a1 prefix.
		assertEquals("/t1/a1/2026/12/16/x.txt", upload("2026/12/16/x.txt"));
		assertTrue(StandIns.stored("/t1/a1/2026/12/16/x.txt").isFile());
		put("/t2/a2/2026/12/16/x.txt");
		put("/t1/a1x/2026/12/16/x.txt");
		// Three refused forms: another data centre, a ".." walk from the own prefix into another
		// one, and account a1x, which only starts like a1. Each refusal is also reported to
		// EventDataReporter with the path.
		for (String path : new String[] { "/t2/a2/2026/12/16/x.txt", "/t1/a1/../t2/a2/2026/12/16/x.txt", "/t1/a1x/2026/12/16/x.txt" }) {
			logged.clear();
			KDException e = assertThrows(KDException.class, () -> download(path));
			assertTrue(e.getMessage().contains("禁止跨数据中心访问文件服务器（下载）"), e.getMessage());
			assertTrue(logged("kd.bos.govern.eventdata.reporter.EventDataReporter", path), String.valueOf(logged));
		}
		// An upload into another data centre throws before anything is written, and
		// checkUploadPath resolves ".." under /recyclebin before checking.
		assertThrows(KDException.class, () -> upload("/t2/a2/2026/12/16/y.txt"));
		assertFalse(StandIns.stored("/t2/a2/2026/12/16/y.txt").exists());
		assertThrows(KDException.class, () -> FilePermissionManager.checkUploadPath("/recyclebin/../t2/a2/2026/12/16/y.txt"));
		// A relative download path is prefixed the same way, so it reads /t1/a1/2026/12/16/x.txt,
		// whose content is the path string given at upload.
		assertEquals("2026/12/16/x.txt", download("2026/12/16/x.txt"));
	}

	@Test
	void relativePathsGetWholeTenantAndAccountSegments() {
		publicCloud();
		// Equal tenant and account ids still give two segments, /120202/120202.
		StandIns.context("120202", "120202");
		assertEquals("/120202/120202/2026/12/16/s.txt", upload("2026/12/16/s.txt"));
		StandIns.context("100", "20");
		assertEquals("/100/20/2026/12/16/s.txt", upload("2026/12/16/s.txt"));
		// A path starting with only the account segment gives the same result as the relative
		// path, /100/20/..., not /100/20/20/....
		assertEquals("/100/20/2026/12/16/s.txt", upload("/20/2026/12/16/s.txt"));
	}

	@Test
	void deleteOutsideCurrentPrefixIsRecordedAndStrictlyRefused() throws Exception {
		// Outside public cloud, a delete outside /t1/a1 is logged by IllegalPathStorageFactory and
		// by default not carried out, so the file remains.
		File other = put("/other/d.txt");
		fs().delete("/other/d.txt");
		assertTrue(other.isFile());
		assertTrue(logged(IllegalPathStorageFactory.class.getName(), "path=/other/d.txt, tenantId=t1, accountId=a1, op=delete"),
				String.valueOf(logged));

		// With strict mode off, the same delete goes through but is still logged.
		System.setProperty("permission.check.delete.fileserver.strict.enable", "false");
		logged.clear();
		fs().delete("/other/d.txt");
		assertFalse(other.exists());
		assertTrue(logged(IllegalPathStorageFactory.class.getName(), "path=/other/d.txt"), String.valueOf(logged));

		// A delete under the own prefix proceeds and logs no illegal path.
		File own = put("/t1/a1/2026/12/16/d.txt");
		logged.clear();
		fs().delete("/t1/a1/2026/12/16/d.txt");
		assertFalse(own.exists());
		assertFalse(logged(IllegalPathStorageFactory.class.getName(), "illegal path"), String.valueOf(logged));
	}

	@Test
	void whiteListAndUploadPathRule() throws Exception {
		publicCloud();
		// White rules are comma-separated and trimmed; paths under /white/ skip the prefix checks
		// for upload, download and delete.
		System.setProperty("fileservice.path.check.white.rules", "/tmp/, /white/");
		System.setProperty("fileservice.path.check.enable", "true");
		assertEquals("/white/w.txt", upload("/white/w.txt"));
		assertEquals("/white/w.txt", download("/white/w.txt"));
		fs().delete("/white/w.txt");
		assertFalse(StandIns.stored("/white/w.txt").exists());

		// With path checking on, uploads must follow /tenant/account/yyyy/MM/dd. A non-date
		// folder, month 13 or a different account each fail with the illegal-upload-path message.
		for (String path : new String[] { "/t1/a1/docs/w.txt", "/t1/a1/2026/13/01/w.txt", "/t1/a2/2026/12/16/w.txt" }) {
			KDException e = assertThrows(KDException.class, () -> upload(path), path);
			assertTrue(e.getMessage().contains("文件上传路径非法：path=" + path), e.getMessage());
		}
		assertEquals("/t1/a1/2026/12/16/ok.txt", upload("/t1/a1/2026/12/16/ok.txt"));

		// With path checking off, the same non-date path uploads, but FilePermissionManager still
		// logs the illegal-path message.
		System.clearProperty("fileservice.path.check.enable");
		logged.clear();
		assertEquals("/t1/a1/docs/w.txt", upload("/t1/a1/docs/w.txt"));
		assertTrue(logged(FilePermissionManager.class.getName(), "文件上传路径非法：path=/t1/a1/docs/w.txt"), String.valueOf(logged));
	}

	@Test
	void noRequestContextIsRefused() {
		publicCloud();
		// With no tenant or account in the context, both upload and exists refuse with the
		// missing-RequestContext message.
		RequestContext.getOrCreate().setTenantId(null);
		RequestContext.getOrCreate().setAccountId(null);
		KDException up = assertThrows(KDException.class, () -> upload("2026/12/16/n.txt"));
		KDException down = assertThrows(KDException.class, () -> fs().exists("2026/12/16/n.txt"));
		for (KDException e : new KDException[] { up, down }) {
			assertTrue(e.getMessage().contains("当前线程中无RequestContext信息"), e.getMessage());
		}
	}

	@Test
	void tempFileDownloadPath() {
		// Without tempfile.permission.check.enable, even another data centre's temp file passes
		// the check.
		String other = "/tempfile/2026/t2/a2/f.txt";
		TempFilePermissionManager.checkDownloadPath(other);
		System.setProperty("tempfile.permission.check.enable", "true");
		// With the check on, the segments after /tempfile/<folder>/ must be the current tenant and
		// account, so t2/a2 and a1x are refused. A path too short to hold them fails with the
		// illegal-temp-file-path message.
		TempFilePermissionManager.checkDownloadPath("/tempfile/2026/t1/a1/f.txt");
		KDException e = assertThrows(KDException.class, () -> TempFilePermissionManager.checkDownloadPath(other));
		assertThrows(KDException.class, () -> TempFilePermissionManager.checkDownloadPath("/tempfile/2026/t1/a1x/f.txt"));
		assertTrue(e.getMessage().contains("禁止跨数据中心访问临时文件"), e.getMessage());
		e = assertThrows(KDException.class, () -> TempFilePermissionManager.checkDownloadPath("/tempfile/2026/t1"));
		assertTrue(e.getMessage().contains("临时文件路径非法"), e.getMessage());
	}
}
