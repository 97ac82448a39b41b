/*
 * Bundle and key are ignored here.
 */
package kd.bos.bundle;

/**
 * Stand-in for the host platform's localized texts: the given text, formatted with the arguments
 * when there are any.
 */
public class BosRes {

    public static String get(String bundle, String key, String text, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
