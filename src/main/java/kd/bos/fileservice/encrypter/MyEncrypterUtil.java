/*
 * Answers the text with its characters in reverse order, so "abc" becomes "cba".
 */
package kd.bos.fileservice.encrypter;

public class MyEncrypterUtil {

	public static String reverse(String str) {
		return new StringBuilder(str).reverse().toString();
	}
}
