package kd.bos.encrypt;

/**
 * Stand-in for the host platform's secret decoder: configured secrets are plain here.
 */
public class Encrypters {

    public static String decode(String value) {
        return value;
    }
}
