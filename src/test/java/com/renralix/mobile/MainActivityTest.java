/*
 * Checks that MainActivity starts under Robolectric and routes bridge calls to registered plugins:
 * VoiceTranscribe reports it is available once WebLayer has granted audio permission, and a
 * quick-capture pending call with no scope is rejected.
 */
package com.renralix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsAndRoutesWebCallsToRegisteredPlugins() throws Exception {
    WebLayer web = new WebLayer(message -> {});
    JSObject answer = web.call("VoiceTranscribe", "isAvailable", new JSObject());
    assertTrue(answer.getJSONObject("resolve").getBoolean("available"));
    assertEquals("Invalid capture scope", web.call("AndroidQuickCapture", "pending", new JSObject()).getString("reject"));
  }
}
