/*
 * True for a non-null, non-empty string.
 */
package kd.bos.armor.core.util;

/**
 * Stand-in for the host platform's string helper.
 */
public class StringUtil {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
