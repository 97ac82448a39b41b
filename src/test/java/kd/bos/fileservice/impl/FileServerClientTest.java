/*
 * Exercises the attachment file service client against a file server started once for the class,
 * in the t1/a1 context, with every file under DIR. upload stores a FileItem at DIR plus its name
 * and returns the path, and StandIns.stored maps that path to the server's file so tests can
 * compare bytes on disk. The tests cover batch uploads and name checks, picture compression, every
 * download form, existence and size, delete with the recycle bin and restore, zipped batch
 * downloads, extension and size limits, moving temp files, and Prometheus metrics. All tests share
 * one service and one storage, so each uses its own file names.
 */
package kd.bos.fileservice.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import io.prometheus.client.CollectorRegistry;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempTransResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.StandIns;
import kd.bos.fileservice.recycle.RecycleBin;
import kd.bos.fileservice.recycle.RestoreParam;
import kd.bos.fileservice.recycle.RestoreResult;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FileServerClientTest {
	/**
	 * Trailing slash included, so callers append bare file names.
	 */
	private static final String DIR = "/t1/a1/2026/12/16/";
	private static FileService service;

	@BeforeAll
	static void start() throws Exception {
		StandIns.startFileServer(null, null);
		StandIns.context("t1", "a1");
		service = FileServiceFactory.getAttachmentFileService();
	}

	private static String upload(String name, byte[] content) {
		return service.upload(new FileItem(name, DIR + name, new ByteArrayInputStream(content)));
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void uploadsOneOrAllOfABatch() throws IOException {
		String path = upload("one.txt", bytes("one"));
		assertEquals(DIR + "one.txt", path);
		assertEquals("one", new String(java.nio.file.Files.readAllBytes(StandIns.stored(path).toPath())));

		FileItem good = new FileItem("good.txt", DIR + "good.txt", new ByteArrayInputStream(bytes("good")));
		// "bad" has no extension, so the batch fails with the empty-extension message.
		FileItem bad = new FileItem("bad", DIR + "bad", new ByteArrayInputStream(bytes("bad")));
		KDException e = assertThrows(KDException.class, () -> service.upload(new FileItem[] { good, bad }));
		assertTrue(e.getMessage().contains("文件扩展名不能为空"), e.getMessage());
		// good.txt was stored first in the batch, but the failure removes it too.
		assertFalse(StandIns.stored(DIR + "good.txt").exists(), "the stored item of a failed batch is removed");

		// ".txt" has an empty base name and fails with the empty-name message.
		e = assertThrows(KDException.class, () -> upload(".txt", bytes("x")));
		assertTrue(e.getMessage().contains("文件名不能为空"), e.getMessage());

		e = assertThrows(KDException.class, () -> upload("tool.exe", bytes("x")));
		// exe is on the forbidden list asserted in listsExtensionsAndSizes.
		assertTrue(e.getMessage().contains("not allowed"), e.getMessage());
	}

	@Test
	void compressesAPictureUnderTheCapacity() throws IOException {
		// 800 by 800 random pixels compress poorly, so the PNG is over 200,000 bytes, as the next
		// assertion checks.
		BufferedImage image = new BufferedImage(800, 800, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int x = 0; x < 800; x++) {
			for (int y = 0; y < 800; y++) {
				image.setRGB(x, y, random.nextInt());
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		assertTrue(png.size() > 200_000);
		String path = service.compressPicUpload(new FileItem("big.png", DIR + "big.png",
				new ByteArrayInputStream(png.toByteArray())), 200_000);
		long stored = StandIns.stored(path).length();
		// The stored file must fit the 200,000-byte capacity, and the check that follows confirms
		// it still decodes as an image.
		assertTrue(stored > 0 && stored <= 200_000, "stored " + stored);
		assertNotNull(ImageIO.read(StandIns.stored(path)));
	}

	@Test
	void downloadsInEveryForm() throws IOException {
		// GBK-encoded text, so the "txt" download form below can report GBK as the charset.
		String path = upload("down.txt", "中文 text".getBytes(Charset.forName("GBK")));
		byte[] expected = java.nio.file.Files.readAllBytes(StandIns.stored(path).toPath());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		service.download(path, out, "agent");
		assertArrayEquals(expected, out.toByteArray());

		for (String bigFile : new String[] { "false", "true" }) {
			// Both settings must deliver the same bytes with status 200.
			System.setProperty("fileservice.download.bigfile.enable", bigFile);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			Map<String, String> headers = new HashMap<>();
			service.download(path, StandIns.response(body, headers), "agent");
			assertArrayEquals(expected, body.toByteArray(), "big file mode " + bigFile);
			assertEquals("200", headers.get("status"));
		}

		try (InputStream in = service.getInputStream(path)) {
			assertArrayEquals(expected, IOUtils.toByteArray(in));
		}
		Map<String, String> resHeader = new HashMap<>();
		try (InputStream in = service.download(path, new HashMap<>(), resHeader)) {
			assertArrayEquals(expected, IOUtils.toByteArray(in));
		}
		// This form returns a map with the charset, a statusCode of 0 and the stream.
		Map<String, Object> txt = service.download(path, "agent", "txt");
		assertEquals("GBK", txt.get("charset"));
		assertEquals(0, txt.get("statusCode"));
		assertArrayEquals(expected, IOUtils.toByteArray((InputStream) txt.get("inputStream")));

		// For a missing file this form returns statusCode 204 instead of throwing, while the
		// stream form below throws.
		assertEquals(204, service.download(DIR + "missing.txt", "agent", "pdf").get("statusCode"));
		assertThrows(KDException.class, () -> service.download(DIR + "missing.txt", new HashMap<>(), new HashMap<>()));
	}

	@Test
	void tellsExistenceAndSize() {
		String path = upload("size.txt", bytes("12345"));
		assertTrue(service.exists(path));
		assertTrue(service._existsNopm(path));
		assertFalse(service.exists(DIR + "none.txt"));
		assertEquals(5, service.getFileSize(path));
		KDException e = assertThrows(KDException.class, () -> service.getFileSize(DIR + "none.txt"));
		// A missing file fails with the downloadFailed error code.
		assertSame(BosErrorCode.downloadFailed, e.getErrorCode());
	}

	@Test
	void deletesWithOrWithoutTheRecycleBin() throws IOException {
		String path = upload("kept.txt", bytes("kept"));
		// With the recycle bin enabled, delete moves the file under the current day's recycle path
		// plus its original path and returns that backup path.
		String backup = service.delete(new kd.bos.fileservice.recycle.FileDeleteItem(path));
		assertEquals(RecycleBin.getCurrentDateRecyclePath() + path, backup);
		assertFalse(StandIns.stored(path).exists());
		assertEquals("kept", new String(java.nio.file.Files.readAllBytes(StandIns.stored(backup).toPath())));

		assertTrue(service.supportRestoreFile());
		// Restoring copies the backup back to the original path, and the result reports success.
		List<RestoreResult> restored = service.restoreFiles(
				Collections.singletonList(new RestoreParam(path, backup, "kept.txt")));
		assertTrue(restored.get(0).isResult());
		assertEquals("kept", new String(java.nio.file.Files.readAllBytes(StandIns.stored(path).toPath())));

		System.setProperty("fileService.recycleBin.enable", "false");
		try {
			String gone = upload("gone.txt", bytes("gone"));
			// With the recycle bin disabled, delete returns null and the file is simply gone.
			assertNull(service.delete(new kd.bos.fileservice.recycle.FileDeleteItem(gone)));
			assertFalse(StandIns.stored(gone).exists());
		} finally {
			System.clearProperty("fileService.recycleBin.enable");
		}

		String temp = new TempFileService().upload(new FileItem("t.txt", DIR + "t.txt", new ByteArrayInputStream(bytes("t"))));
		// TempFileService deletes without a recycle copy, as the check on the recycle path
		// confirms.
		assertNull(new TempFileService().delete(new kd.bos.fileservice.recycle.FileDeleteItem(temp)));
		assertFalse(StandIns.stored(temp).exists());
		assertFalse(StandIns.stored(RecycleBin.getCurrentDateRecyclePath() + temp).exists());
	}

	@Test
	void zipsABatchDownload() throws IOException {
		upload("a.txt", bytes("a"));
		upload("b.txt", bytes("b"));
		upload("c.txt", bytes("c"));
		// One root file, folder d with b.txt, and inside it folder e with c.txt; e has no
		// subfolders, hence the null.
		BatchDownloadRequest request = new BatchDownloadRequest(
				new BatchDownloadRequest.File[] { new BatchDownloadRequest.File("a.txt", DIR + "a.txt") },
				new BatchDownloadRequest.Dir[] { new BatchDownloadRequest.Dir("d",
						new BatchDownloadRequest.File[] { new BatchDownloadRequest.File("b.txt", DIR + "b.txt") },
						new BatchDownloadRequest.Dir[] { new BatchDownloadRequest.Dir("e",
								new BatchDownloadRequest.File[] { new BatchDownloadRequest.File("c.txt", DIR + "c.txt") },
								null) }) });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		service.batchDownload(request, out, "agent");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The zip is written both to a plain stream and to a response, and both must hold the same
		// entries.
		service.batchDownload(request, StandIns.response(body, new HashMap<>()), "agent");
		for (byte[] zip : Arrays.asList(out.toByteArray(), body.toByteArray())) {
			Map<String, String> entries = new HashMap<>();
			try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
				for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
					entries.put(entry.getName(), IOUtils.toString(in, StandardCharsets.UTF_8));
				}
			}
			// Entry names join folder names with "/"; the TreeMap sorts them so the string
			// comparison does not depend on order.
			assertEquals("{a.txt=a, d/b.txt=b, d/e/c.txt=c}", new java.util.TreeMap<>(entries).toString());
		}
	}

	@Test
	void listsExtensionsAndSizes() {
		System.setProperty("fileserver.stub.allowExtensions", "txt,png");
		assertEquals(Arrays.asList("txt", "png"), service.getAllowExtensions());
		assertEquals(Arrays.asList("exe", "bat", "cmd", "sh"), service.getForbiddenExtensions());
		System.clearProperty("fileserver.stub.allowExtensions");

		// 52428800 is 50 × 1024 × 1024, the default limit.
		assertEquals(52428800, service.getMaxUploadSize());
		System.setProperty("attachmentServer.maxFileSize", "3000000000");
		// 3000000000 does not fit in an int, so the int getter returns Integer.MAX_VALUE while
		// maxUploadSize returns the full long.
		assertEquals(Integer.MAX_VALUE, service.getMaxUploadSize());
		assertEquals(3000000000L, service.maxUploadSize());
		System.setProperty("tempfile.upload.maxsize", "oops");
		// An unparsable temp-file limit falls back to 104857600, that is 100 × 1024 × 1024.
		assertEquals(104857600, new TempFileService().getMaxUploadSize());
	}

	@Test
	void movesTempFilesToPersistentPaths() throws IOException {
		assertTrue(service.supportTempfile());
		assertTrue(service.supportTempTransToPersist());
		String tempUrl = CacheFactory.getCommonCacheFactory().getTempFileCache()
				.saveAsFullUrl("temp.txt", new ByteArrayInputStream(bytes("temp")), 60);
		FileItem item = new FileItem("temp.txt", DIR + "temp.txt", null);
		item.setTempFileUrl(tempUrl);
		FileItem lost = new FileItem("lost.txt", DIR + "lost.txt", null);
		// Swaps the id in the URL for one the cache does not hold, so this item cannot be moved.
		lost.setTempFileUrl(tempUrl.replaceAll("id=\\w+", "id=0123456789abcdef0123456789abcdef"));
		List<TempTransResult> results = service.moveTempFile(new ArrayList<>(Arrays.asList(item, lost)));
		// Results follow the input order: the first item moved to its persistent path, the second
		// failed.
		assertTrue(results.get(0).isSuccess());
		assertEquals(DIR + "temp.txt", results.get(0).getPath());
		assertEquals("temp", new String(java.nio.file.Files.readAllBytes(StandIns.stored(DIR + "temp.txt").toPath())));
		assertFalse(results.get(1).isSuccess());
	}

	@Test
	void countsRequestsAndRecordsLatency() {
		upload("metrics.txt", bytes("m"));
		service.download(DIR + "metrics.txt", new ByteArrayOutputStream(), null);
		// The default registry is shared across the JVM, so counts include other tests' calls and
		// are only checked as positive.
		CollectorRegistry registry = CollectorRegistry.defaultRegistry;
		assertTrue(registry.getSampleValue("fileserver_http_client_requests_total",
				new String[] { "method", "status", "type" }, new String[] { "GET", "200", "ATTACHMENT" }) > 0);
		assertTrue(registry.getSampleValue("fileserver_http_client_requests_total",
				new String[] { "method", "status", "type" }, new String[] { "POST", "200", "fileserver" }) > 0);
		assertTrue(registry.getSampleValue("fileserver_upload_latency_seconds_count",
				new String[] { "type" }, new String[] { "ATTACHMENT" }) >= 1);
		assertTrue(registry.getSampleValue("fileserver_download_latency_seconds_count",
				new String[] { "method", "type" }, new String[] { "O", "ATTACHMENT" }) >= 1);
	}
}
