/*
 * Stand-in for the host platform: localized texts. It gives back the text as written.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project) {
        return text;
    }
}
