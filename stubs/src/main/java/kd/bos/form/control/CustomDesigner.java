/*
 * Stand-in for the host platform: the custom designer control; the host sets its content as the
 * client would.
 */
package kd.bos.form.control;

import java.util.Map;

public class CustomDesigner {
    private Map<String, Object> metaContent;

    public Map<String, Object> getMetaContent() {
        return metaContent;
    }

    public void setMetaContent(Map<String, Object> metaContent) {
        this.metaContent = metaContent;
    }
}
