/*
 * Exposes the inbox to the Capacitor web layer as AndroidQuickCapture: pending activates a scope
 * and returns its notes, and acknowledge deletes one note by id. Arguments are checked on the
 * calling thread, and the file work runs on the shared IO thread, which resolves or rejects the
 * call.
 */
package com.renralix.mobile;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.UUID;

import org.json.JSONArray;

@CapacitorPlugin(name = "AndroidQuickCapture")
public class QuickCapturePlugin extends Plugin {
  private boolean validScope(String scope) {
    return scope != null && !scope.isEmpty() && scope.length() <= 512;
  }

  @PluginMethod
  public void pending(PluginCall call) {
    String scope = call.getString("scope");
    if (!validScope(scope)) {
      call.reject("Invalid capture scope");
      return;
    }
    QuickCaptureInbox.IO.execute(() -> readPendingInBackground(scope, call));
  }

  private void readPendingInBackground(String scope, PluginCall call) {
    try {
      JSONArray notes = QuickCaptureInbox.activateAndRead(getContext(), scope);
      // Items are rebuilt from the JSON text of the notes array.
      call.resolve(new JSObject().put("items", new JSArray(notes.toString())));
    } catch (Exception error) {
      call.reject("Could not read desktop captures");
    }
  }

  @PluginMethod
  public void acknowledge(PluginCall call) {
    String scope = call.getString("scope");
    String id = call.getString("id");
    try {
      // Only the canonical form passes: fromString throws on malformed text, and an uppercase id
      // parses but becomes lowercase through toString, so both are rejected.
      if (!validScope(scope) || id == null || !UUID.fromString(id).toString().equals(id)) {
        throw new IllegalArgumentException();
      }
    } catch (IllegalArgumentException error) {
      call.reject("Invalid capture receipt");
      return;
    }
    QuickCaptureInbox.IO.execute(() -> acknowledgeInBackground(scope, id, call));
  }

  private void acknowledgeInBackground(String scope, String id, PluginCall call) {
    try {
      QuickCaptureInbox.acknowledge(getContext(), scope, id);
      call.resolve();
    } catch (Exception error) {
      call.reject("Could not acknowledge desktop capture");
    }
  }

}
