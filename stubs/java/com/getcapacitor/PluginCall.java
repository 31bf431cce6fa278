/*
 * Stand-in for Capacitor's PluginCall: one web-layer call of a plugin method, with its JSON data;
 * resolve and reject hand the answer back through the bridge.
 */
package com.getcapacitor;

public class PluginCall {
    private final BridgeActivity bridge;
    private final String pluginName;
    private final String methodName;
    private final JSObject data;

    PluginCall(BridgeActivity bridge, String pluginName, String methodName, JSObject data) {
        this.bridge = bridge;
        this.pluginName = pluginName;
        this.methodName = methodName;
        this.data = data;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Long getLong(String name) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    public Boolean getBoolean(String name) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        bridge.send(answer().put("resolve", result));
    }

    public void reject(String message) {
        bridge.send(answer().put("reject", message));
    }

    public void reject(String message, String code) {
        bridge.send(answer().put("reject", message).put("code", code));
    }

    /**
     * Unlike Capacitor, which matches an answer to its JavaScript caller by callback id, this stub
     * tags each answer with the plugin and method names and hands it to the bridge listener.
     */
    private JSObject answer() {
        return new JSObject().put("plugin", pluginName).put("method", methodName);
    }
}
