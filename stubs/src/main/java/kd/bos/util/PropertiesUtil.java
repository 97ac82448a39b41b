package kd.bos.util;

/**
 * Stand-in for the host platform's constants: each constant is the system property of that name.
 */
public class PropertiesUtil {

    public static String getConstant(String name) {
        return System.getProperty(name);
    }
}
