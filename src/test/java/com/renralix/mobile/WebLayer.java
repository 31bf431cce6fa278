/*
 * The host's part for the start example and the tests: launches MainActivity under Robolectric,
 * makes web-layer calls through the bridge and waits for each call's answer, running the main
 * looper meanwhile. Every message (answer or event) is kept and handed to an optional printer.
 */
package com.renralix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import keystore.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

final class WebLayer {
  final MainActivity activity;
  final List<JSObject> messages = new ArrayList<>();
  private final LinkedBlockingQueue<JSObject> inbox = new LinkedBlockingQueue<>();
  private final Consumer<JSObject> printer;

  private long pumpedAt = System.currentTimeMillis();

  WebLayer(Consumer<JSObject> printer) {
    AndroidKeyStoreProvider.install();
    Microphone.install();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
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
      pump();
    }
    throw new AssertionError("no answer within 60 s; last messages: " + messages.subList(Math.max(0, messages.size() - 4), messages.size()));
  }

  /** Runs the main looper for millis of real time, gathering messages. */
  void pump(long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) pump();
  }

  /** One turn: the main looper's clock catches up with real time, then messages are gathered. */
  private void pump() throws InterruptedException {
    long now = System.currentTimeMillis();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - pumpedAt)));
    pumpedAt = now;
    JSObject message = inbox.poll(10, TimeUnit.MILLISECONDS);
    while (message != null) {
      messages.add(message);
      printer.accept(message);
      message = inbox.poll();
    }
  }

  /** Plays speech into the microphone, waits while it lasts, then pauses briefly. */
  void speak(byte[] speech) throws InterruptedException {
    Microphone.play(speech);
    while (Microphone.playing()) pump();
    pump(300);
  }
}
