/*
 * Exercises preview through the attachment service against the local file server, a
 * ConversionServerStub and a WpsServerStub. start() runs once to set up the file server, the
 * context, the conversion stub on a free port and a temp folder for Excel pages. configure()
 * restores yunpan.previewUrl and fetches the service again before each test, because
 * previewLimitsAndFailures clears that property. Only previewLimitsAndFailures has an @Order, so
 * it runs before the unordered tests. Tests upload with upload(), build minimal Office files with
 * office(), and inspect the result map's "status" and "result" with read() or pdfText().
 */
package kd.bos.fileservice.preview;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.StandIns;
import kd.bos.fileservice.extension.PreviewExtTestImpl;
import kd.bos.fileservice.utils.ExceptionUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.ConversionServerStub;
import stubs.WpsServerStub;

/**
 * Preview through the attachment service on the file-server, conversion and WPS stand-ins.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PreviewTest {
	/**
	 * Base URL of the conversion stub, built from the port returned by start(0).
	 */
	private static String previewUrl;
	/**
	 * Excel previews are written here as HTML, one folder per pageId.
	 */
	private static File excelDir;
	/**
	 * Reassigned in configure() before each test.
	 */
	private static FileService fs;

	@BeforeAll
	static void start() throws Exception {
		StandIns.startFileServer(null, null);
		StandIns.context("t1", "a1");
		previewUrl = "http://127.0.0.1:" + new ConversionServerStub().start(0);
		excelDir = Files.createTempDirectory("excelpreview").toFile();
		System.setProperty("fileservice.excelpreview.dir", excelDir.getPath());
	}

	@BeforeEach
	void configure() {
		System.setProperty("yunpan.previewUrl", previewUrl);
		fs = FileServiceFactory.getAttachmentFileService();
	}

	@Test
	void previewWithoutConversion() throws Exception {
		// Text, PDF and PNG come back as the original bytes with status notNeedChange. Text also
		// gets its detected charset (GBK bytes give "GBK", UTF-8 bytes give "UTF-8"), while the
		// others get none.
		byte[] gbk = "预览的文本 GBK".getBytes(Charset.forName("GBK"));
		byte[] utf8 = "预览的文本 UTF-8".getBytes(StandardCharsets.UTF_8);
		byte[] pdf = "%PDF-1.4 not converted".getBytes(StandardCharsets.US_ASCII);
		// The eight-byte PNG signature followed by three data bytes.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2 };
		String[][] cases = { { "g.txt", "GBK" }, { "u.txt", "UTF-8" }, { "p.pdf", null }, { "i.png", null } };
		byte[][] contents = { gbk, utf8, pdf, png };
		for (int i = 0; i < cases.length; i++) {
			Map<String, Object> rs = fs.preview(cases[i][0], upload(cases[i][0], contents[i]), "JUnit");
			assertEquals("notNeedChange", rs.get("status"), cases[i][0]);
			assertEquals(cases[i][1], rs.get("charset"), cases[i][0]);
			assertArrayEquals(contents[i], read(rs.get("result")), cases[i][0]);
		}
	}

	@Test
	void previewConvertedToPdfAndCached() throws Exception {
		// A docx is converted to PDF by the conversion stub, and the PDF is cached on the file
		// server at path + ".pdf".
		String path = upload("d.docx", office("word/document.xml", "<w:p><w:t>Hello docx</w:t></w:p>"));
		Map<String, Object> rs = fs.preview("d.docx", path, null);
		assertEquals("pdfSuccess", rs.get("status"), String.valueOf(rs.get("result")));
		assertTrue(pdfText(read(rs.get("result"))).contains("Hello docx"));
		File cached = StandIns.stored(path + ".pdf");
		assertTrue(cached.isFile());

		// Overwriting the cached PDF shows that the second preview returns the cache instead of
		// converting again.
		FileUtils.writeStringToFile(cached, "from cache", StandardCharsets.UTF_8);
		rs = fs.preview("d.docx", path, null);
		assertEquals("pdfSuccess", rs.get("status"));
		assertEquals("from cache", new String(read(rs.get("result")), StandardCharsets.UTF_8));

		// filepreview.refresh.enable forces a new conversion, which both returns fresh PDF text
		// and rewrites the cached file.
		System.setProperty("filepreview.refresh.enable", "true");
		try {
			rs = fs.preview("d.docx", path, null);
		} finally {
			System.clearProperty("filepreview.refresh.enable");
		}
		assertEquals("pdfSuccess", rs.get("status"));
		assertTrue(pdfText(read(rs.get("result"))).contains("Hello docx"));
		assertTrue(pdfText(Files.readAllBytes(cached.toPath())).contains("Hello docx"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void previewExcel() throws Exception {
		// An xlsx gives xlsxSuccess with a map holding pageId and url. The url ends with
		// kdcdc=<account>&pageId=<id>, and the part before '?' is a file URI of the main page. All
		// pages are read as GBK, and the frame name frSheet plus digits must agree across the
		// tabstrip target, the sheet's window.name test and the main page's frame.
		String path = upload("x.xlsx", office("xl/sharedStrings.xml", "<si><t>Cell A1</t></si>"));
		Map<String, Object> rs = fs.preview("x.xlsx", path, null);
		assertEquals("xlsxSuccess", rs.get("status"), String.valueOf(rs.get("result")));
		Map<String, Object> page = (Map<String, Object>) rs.get("result");
		String id = (String) page.get("pageId");
		String url = (String) page.get("url");
		assertTrue(url.endsWith("?kdcdc=a1&pageId=" + id), url);
		File dir = new File(excelDir, id);
		String tabstrip = FileUtils.readFileToString(new File(dir, id + "_files/tabstrip.html"), "GBK");
		String sheet = FileUtils.readFileToString(new File(dir, id + "_files/sheet001.html"), "GBK");
		String main = FileUtils.readFileToString(new File(URI.create(url.substring(0, url.indexOf('?')))), "GBK");
		assertTrue(sheet.contains("Cell A1"));
		assertTrue(tabstrip.matches("(?s).*target=\"frSheet\\d+\".*"), tabstrip);
		assertTrue(sheet.matches("(?s).*window.name!=\"frSheet\\d+\".*"), sheet);
		assertTrue(main.matches("(?s).*name=\"frSheet\\d+\".*"), main);
		// The page set is cached on the file server as path + ".zip".
		assertTrue(StandIns.stored(path + ".zip").isFile());

		// A second preview returns the same pageId instead of generating new pages.
		rs = fs.preview("x.xlsx", path, null);
		assertEquals("xlsxSuccess", rs.get("status"));
		assertEquals(id, ((Map<String, Object>) rs.get("result")).get("pageId"), "served from the preview cache");

		// With the Excel size limit at 10, the preview is a single tip page whose pageId ends in
		// "tip". It is not cached as a zip, and removePreview deletes its folder.
		System.setProperty("fileservice.preview.excel.limit.size", "10");
		try {
			String big = upload("big.xlsx", office("xl/sharedStrings.xml", "<si><t>Too big</t></si>"));
			rs = fs.preview("big.xlsx", big, null);
			assertEquals("xlsxSuccess", rs.get("status"));
			page = (Map<String, Object>) rs.get("result");
			String tipId = (String) page.get("pageId");
			assertTrue(tipId.endsWith("tip"), tipId);
			File[] pages = new File(excelDir, tipId).listFiles();
			assertEquals(1, pages.length);
			assertTrue(FileUtils.readFileToString(pages[0], "GBK").contains("Exceeded the preview limit"));
			assertFalse(StandIns.stored(big + ".zip").exists(), "a tip page is not cached");
			fs.removePreview(tipId);
			assertFalse(new File(excelDir, tipId).exists());
		} finally {
			System.clearProperty("fileservice.preview.excel.limit.size");
		}
	}

	@Test
	@Order(1) // the preview server's dispatcher is made once, on the first preview
	@SuppressWarnings("unchecked")
	void previewLimitsAndFailures() throws Exception {
		byte[] docx = office("word/document.xml", "<w:p><w:t>Limited</w:t></w:p>");
		String path = upload("l.docx", docx);
		// With no preview URL, preview throws previewFailed instead of returning an error map.
		System.clearProperty("yunpan.previewUrl");
		KDException e = assertThrows(KDException.class, () -> fs.preview("l.docx", path, null));
		assertEquals(BosErrorCode.previewFailed, e.getErrorCode());
		System.setProperty("yunpan.previewUrl", previewUrl);

		// The size limit is inclusive: at the file length minus one, the status is error and the
		// result equals setExceedInfo(limit), while at the exact length conversion succeeds.
		System.setProperty("fileservice.preview.limit.enable", "true");
		try {
			System.setProperty("preview.size.limit", String.valueOf(docx.length - 1));
			Map<String, Object> rs = fs.preview("l.docx", path, null);
			assertEquals("error", rs.get("status"));
			assertEquals(ExceptionUtil.setExceedInfo(docx.length - 1), rs.get("result"));
			System.setProperty("preview.size.limit", String.valueOf(docx.length));
			assertEquals("pdfSuccess", fs.preview("l.docx", path, null).get("status"));
		} finally {
			System.clearProperty("fileservice.preview.limit.enable");
			System.clearProperty("preview.size.limit");
		}

		// the conversion server cannot fetch the temp file (its server is down): it answers 402
		String gone = "http://127.0.0.1:1/tempfile/download.do?id=0123456789abcdef0123456789abcdef";
		Map<String, Object> rs = fs.previewFromCache("g.docx", gone, null, new ByteArrayInputStream(docx));
		assertEquals("error", rs.get("status"));
		// The error's description is the previewFailed message carrying the 402 text.
		assertEquals(new KDException(BosErrorCode.previewFailed, "云盘服务响应402,云盘服务下载文档失败").getMessage(),
				((Map<String, Object>) rs.get("result")).get("description"));

		// a file not on the file server is a failed download, and nothing is cached for it
		rs = fs.preview("m.docx", "/t1/a1/2026/12/16/m.docx", null);
		assertEquals("error", rs.get("status"));
		assertEquals(new KDException(BosErrorCode.previewFailed, "云盘服务响应402,云盘服务下载文档失败").getMessage(),
				((Map<String, Object>) rs.get("result")).get("description"));
		// After the same name is uploaded, preview converts normally, showing the earlier failure
		// left nothing cached.
		assertTrue(pdfText(read(fs.preview("m.docx", upload("m.docx", docx), null).get("result"))).contains("Limited"));
	}

	@Test
	void previewTempFilesAndExtension() throws Exception {
		// saveAsFullUrl returns a full URL, which previewFromCache takes together with a fresh
		// stream from the cache.
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		byte[] txt = "temp text".getBytes(StandardCharsets.UTF_8);
		byte[] docx = office("word/document.xml", "<w:p><w:t>Temp docx</w:t></w:p>");
		String txtUrl = cache.saveAsFullUrl("t.txt", new ByteArrayInputStream(txt), 60);
		String docxUrl = cache.saveAsFullUrl("t.docx", new ByteArrayInputStream(docx), 60);

		Map<String, Object> rs = fs.previewFromCache("t.txt", txtUrl, null, cache.getInputStream(txtUrl));
		assertEquals("notNeedChange", rs.get("status"));
		assertEquals("UTF-8", rs.get("charset"));
		assertArrayEquals(txt, read(rs.get("result")));
		rs = fs.previewFromCache("t.docx", docxUrl, null, cache.getInputStream(docxUrl));
		assertEquals("pdfSuccess", rs.get("status"), String.valueOf(rs.get("result")));
		assertTrue(pdfText(read(rs.get("result"))).contains("Temp docx"));

		// With the extension class configured, PreviewExtTestImpl is called once per
		// previewFromCache and once per preview, for both converted and unconverted types, so each
		// counter reaches 2 here.
		System.setProperty("fileservice.preview.ext.impl.classname", PreviewExtTestImpl.class.getName());
		try {
			rs = fs.previewFromCache("t.docx", docxUrl, null, cache.getInputStream(docxUrl));
			assertTrue(pdfText(read(rs.get("result"))).contains("Temp docx"), String.valueOf(rs.get("result")));
			fs.previewFromCache("t.txt", txtUrl, null, cache.getInputStream(txtUrl));
			assertEquals(2, PreviewExtTestImpl.tempFileExtInvoke.get());

			String path = upload("e.docx", office("word/document.xml", "<w:p><w:t>Ext docx</w:t></w:p>"));
			rs = fs.preview("e.docx", path, null);
			assertTrue(pdfText(read(rs.get("result"))).contains("Ext docx"), String.valueOf(rs.get("result")));
			fs.preview("e.txt", upload("e.txt", txt), null);
			assertEquals(2, PreviewExtTestImpl.fileExtInvoke.get());
		} finally {
			System.clearProperty("fileservice.preview.ext.impl.classname");
		}
	}

	@Test
	void previewWps() throws Exception {
		// The WPS stub keeps its copies in wpsDir, and its address is passed to each call in
		// config as wps.url.
		File wpsDir = Files.createTempDirectory("wps").toFile();
		Map<String, String> config = Collections.singletonMap("wps.url",
				"http://127.0.0.1:" + new WpsServerStub(wpsDir).start(0));
		byte[] docx = office("word/document.xml", "<w:p><w:t>Wps docx</w:t></w:p>");
		String path = upload("w.docx", docx);

		// previewWPS returns success and a url that serves the original docx bytes.
		Map<String, Object> rs = fs.previewWPS("w.docx", path, "JUnit", config);
		assertEquals("success", rs.get("status"), String.valueOf(rs.get("description")));
		String view = (String) rs.get("url");
		assertArrayEquals(docx, IOUtils.toByteArray(new URL(view)));

		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		String tempUrl = cache.saveAsFullUrl("w.docx", new ByteArrayInputStream(docx), 60);
		// A temp-cache preview of the same bytes gets its own view url.
		rs = fs.previewFromCacheWPS("w.docx", tempUrl, null, cache.getInputStream(tempUrl), config);
		assertEquals("success", rs.get("status"), String.valueOf(rs.get("description")));
		String tempView = (String) rs.get("url");
		assertNotEquals(view, tempView);
		assertArrayEquals(docx, IOUtils.toByteArray(new URL(tempView)));

		// deletePreviewCacheWps removes only the temp file's copy, leaving one. deletePreviewWps
		// removes the other copy and also the stored file at path.
		fs.deletePreviewCacheWps(tempUrl, config);
		assertEquals(1, wpsDir.list().length);
		fs.deletePreviewWps(path, config);
		assertFalse(StandIns.stored(path).exists());
		assertEquals(0, wpsDir.list().length);

		// Since the file at path is gone, previewWPS now returns error with the path in its
		// description.
		rs = fs.previewWPS("w.docx", path, null, config);
		assertEquals("error", rs.get("status"));
		assertTrue(String.valueOf(rs.get("description")).contains(path), String.valueOf(rs.get("description")));
	}

	/**
	 * Every upload goes under /t1/a1/2026/12/16/ and returns the stored path.
	 */
	private static String upload(String name, byte[] content) {
		return fs.upload(new FileItem(name, "/t1/a1/2026/12/16/" + name, new ByteArrayInputStream(content)));
	}

	/**
	 * An Office file as far as the conversion server reads it: a zip with one XML part.
	 */
	private static byte[] office(String part, String xml) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry(part));
			// The part's content is the given xml wrapped in a doc root with an XML declaration;
			// the zip holds no other entry.
			zip.write(("<?xml version=\"1.0\"?><doc>" + xml + "</doc>").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return out.toByteArray();
	}

	/**
	 * Casts a preview "result" to InputStream and closes it after reading all bytes.
	 */
	private static byte[] read(Object stream) throws Exception {
		try (InputStream in = (InputStream) stream) {
			return IOUtils.toByteArray(in);
		}
	}

	/**
	 * Converted output is checked by its text, extracted with PDFBox, rather than by bytes.
	 */
	private static String pdfText(byte[] pdf) throws Exception {
		try (PDDocument document = PDDocument.load(pdf)) {
			return new PDFTextStripper().getText(document);
		}
	}
}
