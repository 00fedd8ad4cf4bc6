/*
 * Stand-in for the host platform: the environment type, production when the system property
 * bos.env.product is true.
 */
package kd.bos.metadata.devportal;

public class EnvTypeHelper {

    public static boolean isProductEnv() {
        return Boolean.getBoolean("bos.env.product");
    }
}
