/*
 * Stand-in for Capacitor's Plugin base class: the bridge creates and loads each registered
 * plugin, and the plugin reaches its activity, sends events and asks for permissions through it.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;

public class Plugin {
    BridgeActivity bridge;
    String name;

    public void load() {}

    public Context getContext() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge;
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.send(new JSObject().put("plugin", name).put("event", eventName).put("data", data));
    }

    /**
     * Asks Android for the alias's permissions, then calls the named @PermissionCallback method
     * with the call; the callback reads the granted state itself.
     */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) bridge.requestPermissions(permission.strings(), 0);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class);
                callback.setAccessible(true);
                callback.invoke(this, call);
            } catch (ReflectiveOperationException error) {
                call.reject("Permission callback " + callbackName + " failed: " + error);
            }
        });
    }

    protected void handleOnDestroy() {}
}
