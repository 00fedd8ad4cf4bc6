/*
 * Stand-in for the host platform: the current ISV, whose id is the system property bos.isv.id.
 */
package kd.bos.isv;

public class ISVService {

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("bos.isv.id", ""));
    }
}
