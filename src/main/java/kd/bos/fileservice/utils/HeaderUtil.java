/*
 * Copies a non-null user agent onto an outgoing GET; with null, the request keeps whatever
 * User-Agent the HTTP client sends by default.
 */
package kd.bos.fileservice.utils;

import org.apache.http.client.methods.HttpGet;

public class HeaderUtil {

	/**
	 * Passes the caller's browser on to the server.
	 */
	public static void setHttpGet(HttpGet get, String userAgent) {
		if (userAgent != null) {
			get.setHeader("USER-AGENT", userAgent);
		}
	}
}
