/*
 * Stand-in for the host platform: tenant system properties, read from the Java system properties.
 */
package kd.bos.session;

public class SystemPropertyUtils {

    /**
     * The property's value, or the given default when it is unset.
     */
    public static Boolean getBooleanExt(String tenantId, String key, Boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.valueOf(value);
    }
}
