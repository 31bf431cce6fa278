/*
 * The host's part for the start example and the tests: launches MainActivity under Robolectric,
 * makes web-layer calls through the bridge and waits for each call's answer, running the main
 * looper meanwhile. Every message (answer or event) is kept and handed to an optional printer.
 */
package com.renralix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import keystore.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;

final class WebLayer {
  final MainActivity activity;
  final List<JSObject> messages = new ArrayList<>();
  private final LinkedBlockingQueue<JSObject> inbox = new LinkedBlockingQueue<>();
  private final Consumer<JSObject> printer;

  WebLayer(Consumer<JSObject> printer) {
    AndroidKeyStoreProvider.install();
    this.printer = printer;
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.setMessageListener(inbox::add);
  }

  /** Calls plugin.method(data) and returns its answer: a message holding "resolve" or "reject". */
  JSObject call(String plugin, String method, JSObject data) throws InterruptedException {
    int seen = messages.size();
    activity.callPluginMethod(plugin, method, data);
    return awaitMessage(seen, message -> method.equals(message.optString("method")));
  }

  /** Waits for a message after index from, matching the test, and returns it. */
  JSObject awaitMessage(int from, java.util.function.Predicate<JSObject> test) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 60_000;
    while (System.currentTimeMillis() < deadline) {
      for (int i = from; i < messages.size(); i++) if (test.test(messages.get(i))) return messages.get(i);
      shadowOf(Looper.getMainLooper()).idle();
      JSObject message = inbox.poll(10, TimeUnit.MILLISECONDS);
      while (message != null) {
        messages.add(message);
        printer.accept(message);
        message = inbox.poll();
      }
    }
    throw new AssertionError("no answer within 60 s; messages: " + messages);
  }
}
