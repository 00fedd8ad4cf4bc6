/*
 * Stand-in for the host platform: the form designer control; the host sets its content as the
 * client would.
 */
package kd.bos.form.control;

import java.util.Map;

public class FormDesigner {
    private Map<String, Object> content;

    public Map<String, Object> getContent() {
        return content;
    }

    public void setContent(Map<String, Object> content) {
        this.content = content;
    }
}
