/*
 * Stand-in for the host platform: the current ISV (developer organisation).
 */
package kd.bos.isv;

public class ISVInfo {
    private final String id;

    public ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
