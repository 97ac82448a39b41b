/*
 * Builds the query string of one conversion request, together with a fresh id that the caller can
 * use to refer to that request later.
 */
package kd.bos.fileservice.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ParameterUtil {

	/**
	 * Appends the conversion server's query to uri (which ends with "?"): the file name, its
	 * extension, the already encoded download URL and a new unique id. Answers the uri under "uri"
	 * and the id under "id".
	 */
	public static Map<String, Object> concatUrl(StringBuilder uri, String fileName, String ext, String downloadUrl)
			throws UnsupportedEncodingException {
		// A random UUID without its dashes: 32 hex digits.
		String id = UUID.randomUUID().toString().replace("-", "");
		// fileName and ext are URL-encoded here, where a space becomes "+". downloadUrl is
		// appended exactly as given. The caller's builder is changed in place.
		uri.append("fileName=").append(URLEncoder.encode(fileName, "UTF-8"))
				.append("&ext=").append(URLEncoder.encode(ext, "UTF-8"))
				.append("&downloadUrl=").append(downloadUrl)
				.append("&id=").append(id);
		Map<String, Object> result = new HashMap<>();
		// The map holds the same StringBuilder object, not a String copy, so later appends to it
		// show through "uri".
		result.put("uri", uri);
		result.put("id", id);
		return result;
	}
}
