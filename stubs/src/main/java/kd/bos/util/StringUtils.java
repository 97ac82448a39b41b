package kd.bos.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's string helpers.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Splits on the separator, trimming each item when asked; empty items are dropped, so "" gives
     * no items.
     */
    public static String[] split(String s, boolean trim, char separator) {
        List<String> items = new ArrayList<>();
        if (s != null) {
            for (String item : s.split(java.util.regex.Pattern.quote(String.valueOf(separator)))) {
                item = trim ? item.trim() : item;
                if (!item.isEmpty()) {
                    items.add(item);
                }
            }
        }
        return items.toArray(new String[0]);
    }
}
