/*
 * Stand-in for the host platform: turns a designer's metadata map into a FormMetadata, taking its
 * Key.
 */
package kd.bos.metadata.dao;

import java.util.Map;

import kd.bos.metadata.form.FormMetadata;

public class MetadataSerializer {
    public MetadataSerializer(String modelType) {
    }

    public Object deserializeFromMap(Map<String, Object> map, Object base) {
        FormMetadata metadata = new FormMetadata();
        metadata.setKey((String) map.get("Key"));
        return metadata;
    }
}
