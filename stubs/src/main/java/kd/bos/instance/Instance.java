package kd.bos.instance;

/**
 * Stand-in for the host platform's instance info: a lightweight deployment is switched on with
 * the setting "lightweightdeploy=true".
 */
public class Instance {

    public static boolean isLightWeightDeploy() {
        return Boolean.parseBoolean(System.getProperty("lightweightdeploy"));
    }
}
