package kd.bos.util.resource;

/**
 * Stand-in for the host platform's localized texts: the given text, formatted with the arguments
 * when there are any.
 */
public class Resources {

    public static String getString(String text, String key) {
        return text;
    }

    public static String getString(String text, String key, String bundle, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
