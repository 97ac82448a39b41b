package kd.bos.util;

/**
 * Stand-in for the host platform's file helpers.
 */
public class FileUtils {

    /**
     * Returns the path unchanged when it has no parent ("..") segment, else refuses it.
     */
    public static String checkFileUrl(String path) {
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                throw new IllegalArgumentException("illegal file path: " + path);
            }
        }
        return path;
    }
}
