package kd.bos.util;

/**
 * Stand-in for the host platform's reverse-proxy helper.
 */
public class RevProxyUtil {

    /**
     * The separator that joins one more query parameter to the URL.
     */
    public static String getHttpParamCollectFlag(String url) {
        return url.contains("?") ? "&" : "?";
    }
}
