/*
 * Converts between the file server's JSON objects and flat string maps with fastjson, in both
 * directions.
 */
package kd.bos.fileservice;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * JSON of the file server's answers and requests.
 */
public class ResolveUtils {

	/**
	 * Reads a JSON object; each value comes back as text, nested objects and arrays as their JSON.
	 * Text that is not a JSON object gives null.
	 */
	public static Map<String, String> resolveJson(String json) {
		JSONObject object;
		try {
			// Text that fastjson cannot read as an object makes it throw; that is answered as
			// null, as is a null result from the parser.
			object = JSON.parseObject(json);
		} catch (RuntimeException e) {
			return null;
		}
		if (object == null) {
			return null;
		}
		Map<String, String> map = new HashMap<>();
		for (Map.Entry<String, Object> entry : object.entrySet()) {
			// For {"a":1,"b":{"c":2}} the map holds a→"1" and b→"{"c":2}"; a JSON null stays a
			// null value under its key.
			map.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
		}
		return map;
	}

	public static String resolveJson(Map<String, String> map) {
		return JSON.toJSONString(map);
	}
}
