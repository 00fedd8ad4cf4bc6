/*
 * Stand-in for the host platform: a form's metadata, its key only.
 */
package kd.bos.metadata.form;

public class FormMetadata {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
