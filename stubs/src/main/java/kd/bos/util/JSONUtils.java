package kd.bos.util;

import java.io.IOException;
import java.util.List;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the host platform's JSON helpers, handing on to fastjson.
 */
public class JSONUtils {

    /**
     * Reads JSON text as the given type; for a List, the element type follows.
     */
    public static Object cast(String json, boolean ignoreUnknown, Class<?> type, Class<?>... elementTypes)
            throws IOException {
        try {
            if (List.class.isAssignableFrom(type) && elementTypes.length > 0) {
                return JSON.parseArray(json, elementTypes[0]);
            }
            return JSON.parseObject(json, type);
        } catch (RuntimeException e) {
            throw new IOException("cannot read json: " + json, e);
        }
    }

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
