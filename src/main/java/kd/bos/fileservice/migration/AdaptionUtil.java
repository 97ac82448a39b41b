/*
 * Maps storage paths onto the file names a migration file server expects, keeping the directory
 * part and rewriting only the last segment. Upload paths go straight into that rewrite. Download
 * paths are first resolved by FileServiceExt.getRealPath and lose trailing version suffixes. Both
 * then have '+' replaced by '_' and pass through FilePathUtil.normalizePath. A failed encoding
 * becomes a KDException carrying the upload or download error code.
 */
package kd.bos.fileservice.migration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.utils.FilePathUtil;

public class AdaptionUtil {

	public static String getUploadPath(String path) {
		try {
			path = adaptedFileServer(path);
			// adaptedFileServer returns null unchanged for null input, so the guard keeps replace
			// from being called on null.
			path = path == null ? null : path.replace("+", "_");
		} catch (UnsupportedEncodingException e) {
			throw new KDException(e, BosErrorCode.uploadFailed, new Object[] { "getUploadPath failed:" + path });
		}
		return FilePathUtil.normalizePath(path);
	}

	public static String getDownloadPath(FileServiceExt fileServiceExt, String path) {
		try {
			path = fileServiceExt.getRealPath(path);
			path = dealFileName(path);
			// URLEncoder turns spaces into '+', so a name like "a b.txt" ends as "a_b.txt"; a '+'
			// already in the directory part is replaced too.
			path = adaptedFileServer(path).replace("+", "_");
		} catch (UnsupportedEncodingException e) {
			throw new KDException(e, BosErrorCode.downloadFailed, new Object[] { "getDownloadPath failed:" + path });
		}
		return FilePathUtil.normalizePath(path);
	}

	/**
	 * Strips trailing "?v=1", "&v=1", "?v=1.0", "&v=1.0", "?v=0.5" and "&v=0.5" suffixes,
	 * recursing until a pass removes nothing. For example, "a.pdf?v=1&v=1" loses "&v=1" in the
	 * first pass and "?v=1" in the second, giving "a.pdf".
	 */
	private static String dealFileName(String path) {
		boolean finished = true;
		if (path.endsWith("?v=1")) {
			finished = false;
			int index = path.lastIndexOf("?v=1");
			path = path.substring(0, index);
		}
		if (path.endsWith("&v=1")) {
			finished = false;
			int index = path.lastIndexOf("&v=1");
			path = path.substring(0, index);
		}

		if (path.endsWith("?v=1.0")) {
			finished = false;
			int index = path.lastIndexOf("?v=1.0");
			path = path.substring(0, index);
		}
		if (path.endsWith("&v=1.0")) {
			finished = false;
			int index = path.lastIndexOf("&v=1.0");
			path = path.substring(0, index);
		}

		if (path.endsWith("&v=1.0")) {
			finished = false;
			int index = path.lastIndexOf("&v=1.0");
			path = path.substring(0, index);
		}
		if (path.endsWith("?v=0.5")) {
			finished = false;
			int index = path.lastIndexOf("?v=0.5");
			path = path.substring(0, index);
		}
		if (path.endsWith("&v=0.5")) {
			finished = false;
			int index = path.lastIndexOf("&v=0.5");
			path = path.substring(0, index);
		}
		if (finished) {
			return path;
		} else {
			return dealFileName(path);
		}
	}

	private static String adaptedFileServer(String path) throws UnsupportedEncodingException {
		String dirPath = "";
		String fileName;
		// Null and empty paths are returned as they are.
		if (path != null && !path.isEmpty()) {
			int lastSlash = path.lastIndexOf('/');
			if (lastSlash != -1) {
				// The directory keeps its trailing slash, so "x/y/z.txt" splits into "x/y/" and
				// "z.txt".
				dirPath = path.substring(0, lastSlash + 1);
				fileName = path.substring(lastSlash + 1);
			} else {
				fileName = path;
			}
			fileName = FileServerFileNameRule.encodeFileName(fileName);
			return dirPath + fileName;
		} else {
			return path;
		}
	}

	/**
	 * 文件名编码规则：URL 编码后去掉 %，超过 100 个字符时改为 长度 + 哈希值的十六进制
	 */
	static class FileServerFileNameRule {

		/**
		 * URL-encodes as UTF-8 and drops every '%'. If more than 100 characters remain, the name
		 * becomes its length in decimal followed by the hex of its hash. For example, a
		 * 120-character result becomes "120" plus the hash digits.
		 */
		public static String encodeFileName(String fileName) throws UnsupportedEncodingException {
			String s = URLEncoder.encode(fileName, "utf-8");
			s = s.replaceAll("%", "");
			if (s.length() > 100) {
				char[] cvalue = new char[s.length()];
				s.getChars(0, s.length(), cvalue, 0);
				int hashCode = stringHashCode(0, cvalue);
				// The int is widened to long, so a negative hash sign-extends to 16 hex digits and
				// a non-negative one gives at most 8.
				s = s.length() + Long.toHexString((long) (hashCode));
			}
			return s;
		}

		/**
		 * Uses the same 31-multiplier formula as String.hashCode over the characters. A non-zero
		 * starting hash is returned untouched, and an empty array yields 0.
		 */
		private static int stringHashCode(int hash, char[] value) {
			int h = hash;
			if (h == 0 && value.length > 0) {
				for (int i = 0; i < value.length; i++) {
					h = 31 * h + value[i];
				}
				hash = h;
			}
			return h;
		}
	}
}
