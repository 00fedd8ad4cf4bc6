/*
 * Stand-in for the host platform: calls the extension plugins of one type, found with
 * java.util.ServiceLoader; with none, the default plugin is called.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultPlugin;
    private final Class<T> type;

    public PluginProxy(T defaultPlugin, Class<T> type) {
        this.defaultPlugin = defaultPlugin;
        this.type = type;
    }

    /**
     * Applies the call to each extension plugin, or to the default plugin when there are none.
     */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : ServiceLoader.load(type)) {
            results.add(call.apply(plugin));
        }
        if (results.isEmpty()) {
            results.add(call.apply(defaultPlugin));
        }
        return results;
    }
}
