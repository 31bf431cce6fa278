/*
 * The start example (the host's part, run by the README's start command): Robolectric launches
 * MainActivity, each line of the calls file named by -Dcalls goes through the Capacitor bridge to
 * the registered plugin, and every resolve, reject and event is printed as one JSON line.
 * A line reads {"plugin":"VoiceTranscribe","method":"isAvailable","data":{}}; blank lines and
 * lines starting with # are skipped. {"overlay":"text"} opens the quick-capture overlay, types the
 * text and taps send; {"widget":true} places the home-screen widget and taps its entry. Each
 * prints what the screen shows and saves a screenshot under target/. ${wsUrl} and ${postUrl} in a
 * line start the transcription server stand-in on this machine and stand for its addresses;
 * {"say":"text"} speaks the text into the microphone and {"wait":ms} lets time pass.
 */
package com.renralix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import transcribe.TranscriptionServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  private static int shots;

  private static String screenshot(View view, String name) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    File file = new File("target", name + "-" + ++shots + ".png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file.getPath();
  }

  private static String shown(Activity activity, int id) {
    TextView view = activity.findViewById(id);
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
  }

  private void overlay(String text) throws Exception {
    QuickCaptureActivity activity = Robolectric.buildActivity(QuickCaptureActivity.class).setup().get();
    QuickCaptureTest.settle();
    JSObject screen = new JSObject().put("before", new JSObject()
      .put("error", shown(activity, AppResources.id.quick_capture_error))
      .put("send", shown(activity, AppResources.id.quick_capture_send))
      .put("screenshot", screenshot(activity.getWindow().getDecorView(), "overlay")));
    ((EditText) activity.findViewById(AppResources.id.quick_capture_input)).setText(text);
    ShadowToast.reset();
    activity.findViewById(AppResources.id.quick_capture_send).performClick();
    QuickCaptureTest.settle();
    String shot = screenshot(activity.getWindow().getDecorView(), "overlay");
    Intent started = shadowOf(activity).getNextStartedActivity();
    System.out.println(new JSObject().put("overlay", screen.put("typed", text).put("screenshot", shot)
      .put("error", shown(activity, AppResources.id.quick_capture_error))
      .put("toast", String.valueOf(ShadowToast.getTextOfLatestToast()))
      .put("started", started == null ? "" : started.getComponent().getClassName())
      .put("finished", activity.isFinishing())));
  }

  private void widget() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    AppWidgetManager manager = AppWidgetManager.getInstance(app);
    int id = shadowOf(manager).createWidget(QuickCaptureWidget.class, AppResources.layout.quick_capture_widget);
    View view = shadowOf(manager).getViewFor(id);
    view.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY));
    view.layout(0, 0, 600, 120);
    TextView entry = view.findViewById(AppResources.id.quick_capture_widget_entry);
    entry.performClick();
    Intent started = shadowOf(app).getNextStartedActivity();
    System.out.println(new JSObject().put("widget", new JSObject().put("entry", entry.getText().toString())
      .put("opens", started == null ? "" : started.getComponent().getClassName())
      .put("screenshot", screenshot(view, "widget"))));
  }

  @Test
  public void run() throws Exception {
    String calls = System.getProperty("calls");
    if (calls == null) throw new IllegalArgumentException("give the calls file: -Dcalls=FILE");
    WebLayer web = new WebLayer(message -> System.out.println(message));
    TranscriptionServer server = null;
    for (String line : Files.readAllLines(Paths.get(calls))) {
      if (line.isBlank() || line.trim().startsWith("#")) continue;
      if (line.contains("${") && server == null) server = new TranscriptionServer();
      if (server != null) line = line.replace("${wsUrl}", server.wsUrl()).replace("${postUrl}", server.postUrl());
      JSONObject call = new JSONObject(line);
      if (call.has("say")) {
        web.speak(Microphone.speech(call.getString("say")));
        continue;
      }
      if (call.has("wait")) {
        web.pump(call.getLong("wait"));
        continue;
      }
      if (call.has("overlay")) {
        overlay(call.getString("overlay"));
        continue;
      }
      if (call.has("widget")) {
        widget();
        continue;
      }
      JSONObject data = call.optJSONObject("data");
      web.call(call.getString("plugin"), call.getString("method"), new JSObject(data == null ? "{}" : data.toString()));
    }
    web.call("VoiceTranscribe", "cancel", new JSObject());
    if (server != null) server.close();
  }
}
