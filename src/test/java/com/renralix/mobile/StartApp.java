/*
 * The start example (the host's part, run by the README's start command): Robolectric launches
 * MainActivity, each line of the calls file named by -Dcalls goes through the Capacitor bridge to
 * the registered plugin, and every resolve, reject and event is printed as one JSON line.
 * A line reads {"plugin":"VoiceTranscribe","method":"isAvailable","data":{}}; blank lines and
 * lines starting with # are skipped.
 */
package com.renralix.mobile;

import com.getcapacitor.JSObject;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void run() throws Exception {
    String calls = System.getProperty("calls");
    if (calls == null) throw new IllegalArgumentException("give the calls file: -Dcalls=FILE");
    WebLayer web = new WebLayer(message -> System.out.println(message));
    for (String line : Files.readAllLines(Paths.get(calls))) {
      if (line.isBlank() || line.trim().startsWith("#")) continue;
      JSONObject call = new JSONObject(line);
      JSONObject data = call.optJSONObject("data");
      web.call(call.getString("plugin"), call.getString("method"), new JSObject(data == null ? "{}" : data.toString()));
    }
  }
}
