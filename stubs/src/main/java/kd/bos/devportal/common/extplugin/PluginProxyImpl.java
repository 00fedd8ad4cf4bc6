/*
 * Stand-in for the host platform: builds extension plugin proxies.
 */
package kd.bos.devportal.common.extplugin;

import kd.bos.extplugin.PluginProxy;

public class PluginProxyImpl implements IPluginProxyUtil {

    @Override
    public <T> PluginProxy<T> create(T defaultPlugin, Class<T> type) {
        return new PluginProxy<>(defaultPlugin, type);
    }
}
