/*
 * Unpacks a converted workbook's zip of HTML pages into a folder per preview id and deletes that
 * folder again. One shared, stateless ExcelPreview does the work. Both preview and remove resolve
 * the folder through dirOf, so remove(id) clears exactly what preview(id, ...) wrote.
 */
package kd.bos.fileservice.excelpreview;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.apache.commons.io.FileUtils;

public class ExcelPreviewFactory {
	private static final ExcelPreview EXCEL_PREVIEW = new ExcelPreview();

	public static ExcelPreview getExcelPreview() {
		return EXCEL_PREVIEW;
	}

	/**
	 * Keeps the HTML pages of a converted workbook in a folder per id, under the setting
	 * "fileservice.excelpreview.dir" (default: java.io.tmpdir/kd-excelpreview).
	 */
	public static class ExcelPreview {

		private static File dirOf(String id) {
			// Only letters, digits, "_" and "-" pass, so an id cannot carry a separator or "..",
			// and the folder always sits directly under the base directory.
			if (id == null || !id.matches("[0-9A-Za-z_-]+")) {
				throw new KDException(BosErrorCode.previewFailed, "illegal preview id: " + id);
			}
			// The base directory is read on every call, so a changed setting applies to the
			// previews and removals that follow.
			return new File(System.getProperty("fileservice.excelpreview.dir",
					System.getProperty("java.io.tmpdir") + File.separator + "kd-excelpreview"), id);
		}

		/**
		 * Unpacks the zip of pages (entry names in GBK) and answers the main page's URL under "url"
		 * and the preview's id under "pageId". The main page is the first HTML page at the top of
		 * the zip.
		 */
		public Map<String, Object> preview(String id, InputStream zipStream) {
			File dir = dirOf(id);
			String mainPage = null;
			try (ZipInputStream zip = new ZipInputStream(zipStream, Charset.forName("GBK"))) {
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
					File file = new File(dir, entry.getName());
					// An entry such as "../x.html" resolves outside the folder and stops the
					// unpacking; the appended separator also rejects an escape into a sibling such
					// as "../abc2/x" when the id is "abc".
					if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
						throw new KDException(BosErrorCode.previewFailed, "illegal entry: " + entry.getName());
					}
					if (entry.isDirectory()) {
						continue;
					}
					file.getParentFile().mkdirs();
					// ZipInputStream ends at the current entry, so only this entry's bytes are
					// copied; REPLACE_EXISTING lets a repeated preview under the same id overwrite
					// earlier pages.
					Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					String name = entry.getName();
					// Only a top-level name ending in ".html" or ".htm" (case-sensitive)
					// qualifies, and the first one in zip order wins: "sheet1/a.html" is skipped,
					// "index.html" is taken.
					if (mainPage == null && !name.contains("/") && (name.endsWith(".html") || name.endsWith(".htm"))) {
						mainPage = name;
					}
				}
			} catch (IOException e) {
				throw new KDException(e, BosErrorCode.previewFailed, "unpack excel preview " + id + " failed");
			}
			Map<String, Object> result = new HashMap<>();
			// Without a top-level page, the result holds only "pageId".
			if (mainPage != null) {
				result.put("url", new File(dir, mainPage).toURI().toString());
			}
			result.put("pageId", id);
			return result;
		}

		public void remove(String id) {
			try {
				FileUtils.deleteDirectory(dirOf(id));
			} catch (IOException e) {
				throw new KDException(e, BosErrorCode.previewFailed, "remove excel preview " + id + " failed");
			}
		}
	}
}
