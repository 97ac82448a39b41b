package kd.bos.util;

import java.util.function.BiConsumer;

/**
 * Stand-in for the host platform's configuration: settings are system properties.
 */
public class ConfigurationUtil {

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        return StringUtils.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static int getInteger(String key, int defaultValue) {
        String value = System.getProperty(key);
        return StringUtils.isBlank(value) ? defaultValue : Integer.parseInt(value.trim());
    }

    public static long getLong(String key, long defaultValue) {
        String value = System.getProperty(key);
        return StringUtils.isBlank(value) ? defaultValue : Long.parseLong(value.trim());
    }

    /**
     * System properties announce no changes, so the listener is never called here; the host's
     * configuration centre calls it when a setting changes.
     */
    public static void observeChange(String key, BiConsumer<String, Object> listener) {
    }
}
