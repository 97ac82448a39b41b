/*
 * The path normalization that FilePathCheckUtil applies before splitting. It does not resolve "."
 * or ".." segments.
 */
package kd.bos.fileservice.utils;

public class FilePathUtil {

	/**
	 * Turns backslashes into slashes and collapses repeated slashes: "a\\b//c" becomes "a/b/c".
	 * Null stays null.
	 */
	public static String normalizePath(String path) {
		return path == null ? null : path.replace('\\', '/').replaceAll("/{2,}", "/");
	}
}
