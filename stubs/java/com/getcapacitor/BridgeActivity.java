/*
 * Stand-in for Capacitor's BridgeActivity, which in the app hosts the WebView and its JavaScript
 * bridge. Here the host's part is plain: registered plugins are created and loaded in onCreate,
 * a web-layer call names a plugin and a method and carries JSON data, and every resolve, reject
 * and event goes back as one JSON message to the listener the host sets.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
    /** Receives each answer and event as JSON, as the web layer would. */
    public interface MessageListener {
        void onMessage(JSObject message);
    }

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private volatile MessageListener listener = message -> {};

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugin.name = pluginClass.getAnnotation(CapacitorPlugin.class).name();
                plugins.put(plugin.name, plugin);
                plugin.load();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), error);
            }
        }
    }

    public void setMessageListener(MessageListener listener) {
        this.listener = listener;
    }

    /** Calls the plugin's @PluginMethod of that name, as the web layer's Plugins.Name.method(data). */
    public void callPluginMethod(String pluginName, String methodName, JSObject data) {
        PluginCall call = new PluginCall(this, pluginName, methodName, data);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("\"" + pluginName + "\" plugin is not implemented on android");
            return;
        }
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            method.invoke(plugin, call);
        } catch (NoSuchMethodException error) {
            call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented on android");
        } catch (InvocationTargetException error) {
            call.reject(String.valueOf(error.getCause()));
        } catch (IllegalAccessException error) {
            call.reject(String.valueOf(error));
        }
    }

    void send(JSObject message) {
        listener.onMessage(message);
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        super.onDestroy();
    }
}
