/*
 * Drives VoiceTranscribe end to end through WebLayer: a local TranscriptionServer answers both the
 * streaming socket and the POST fallback, and Microphone plays spoken phrases that the plugin
 * records. Each test starts a session built by session(token), speaks, then reads the stop call's
 * resolve or an event found by awaitMessage from a recorded message index. Taking that index
 * before the call that triggers an event keeps an earlier session's events from matching. tearDown
 * cancels whatever session is left before closing the server.
 */
package com.renralix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.getcapacitor.JSObject;

import java.net.ServerSocket;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import transcribe.TranscriptionServer;

@RunWith(RobolectricTestRunner.class)
public class VoiceTranscribeTest {
  private TranscriptionServer server;
  private WebLayer web;

  @Before
  public void setUp() throws Exception {
    // A fresh server and WebLayer per test keep the tests' tokens and recorded messages apart.
    server = new TranscriptionServer();
    web = new WebLayer(message -> {});
  }

  @After
  public void tearDown() throws Exception {
    voice("cancel", new JSObject());
    server.close();
  }

  private JSObject voice(String method, JSObject data) throws Exception {
    return web.call("VoiceTranscribe", method, data);
  }

  private JSObject session(String token) {
    // The session id is "s-" plus the token, so extending session t5 has to name s-t5.
    return new JSObject().put("wsUrl", server.wsUrl()).put("postUrl", server.postUrl()).put("token", token).put("sessionId", "s-" + token);
  }

  @Test
  public void streamingEndsWithTheServersFinalText() throws Exception {
    // start resolves right away; speech is played only after the ready event, searched from index
    // 0 because this is the first session.
    assertTrue(voice("start", session("t1")).getJSONObject("resolve").getBoolean("started"));
    event(0, "ready");
    web.speak(Microphone.speech("open the window please"));
    JSONObject result = voice("stop", new JSObject()).getJSONObject("resolve");
    assertEquals("stream", result.getString("source"));
    assertEquals("open the window please", result.getString("text"));
    // Speech moves the meter between silence and full scale.
    double loudest = web.messages.stream().filter(message -> "audioLevel".equals(message.optString("event")))
        .mapToDouble(message -> message.optJSONObject("data").optDouble("level")).max().orElse(0);
    // On failure the message is the loudest level found, or 0 when no audioLevel event arrived.
    assertTrue(String.valueOf(loudest), loudest > 0 && loudest < 1);
  }

  private JSONObject stopped() throws Exception {
    return voice("stop", new JSObject()).getJSONObject("resolve");
  }

  /**
   * Returns the first message from index from on whose event field equals name, pumping the looper
   * until WebLayer's 60-second limit.
   */
  private JSObject event(int from, String name) throws Exception {
    return web.awaitMessage(from, message -> name.equals(message.optString("event")));
  }

  @Test
  public void aFailedSocketEndsByPostAndTheAudioCanBeRetried() throws Exception {
    int closedPort;
    // Binding port 0 and closing the socket at once leaves a local port with, most likely, no
    // listener, so the websocket connect is refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    voice("start", session("t2").put("wsUrl", "ws://127.0.0.1:" + closedPort + "/"));
    web.speak(Microphone.speech("call my mother"));
    JSONObject refused = stopped();
    // Source fallback means the text came from the POST to the server's postUrl, not from the
    // stream.
    assertEquals("fallback", refused.getString("source"));
    assertEquals("call my mother", refused.getString("text"));
    // Retrying with a new token transcribes the failed session's audio again.
    JSONObject retried = voice("retryTranscribe", new JSObject().put("token", "r2")).getJSONObject("resolve");
    assertEquals("call my mother", retried.getString("text"));

    // The stream's server goes away mid-session; the POST goes to another.
    TranscriptionServer streamServer = new TranscriptionServer();
    // The index is taken before start, so ready and error are searched only among this session's
    // messages.
    int from = web.messages.size();
    voice("start", session("t3").put("wsUrl", streamServer.wsUrl()));
    event(from, "ready");
    // Closing the stream server after ready brings an error event with code ws_failed; the session
    // only overrides wsUrl, so the POST still reaches the main server.
    streamServer.close();
    assertEquals("ws_failed", event(from, "error").getJSONObject("data").getString("code"));
    web.speak(Microphone.speech("open the window please"));
    JSONObject closed = stopped();
    assertEquals("fallback", closed.getString("source"));
    assertEquals("open the window please", closed.getString("text"));

    // The POST's answer breaks off partway through its body.
    MockWebServer broken = new MockWebServer();
    broken.enqueue(new MockResponse().setBody("{\"text\":\"call my mother\"}").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
    voice("start", session("t9").put("wsUrl", "ws://127.0.0.1:" + closedPort + "/").put("postUrl", broken.url("/").toString()));
    web.speak(Microphone.speech("call my mother"));
    // A POST cut off partway through its body resolves stop with error set to network rather than
    // rejecting.
    assertEquals("network", stopped().getString("error"));
    broken.shutdown();

    // After cancel no audio is kept, so retry resolves with error no_pending_audio.
    voice("cancel", new JSObject());
    assertEquals("no_pending_audio", voice("retryTranscribe", new JSObject().put("token", "r3")).getJSONObject("resolve").getString("error"));
  }

  @Test
  public void theTimeLimitFinalizesOnItsOwn() throws Exception {
    int from = web.messages.size();
    voice("start", session("t4"));
    event(from, "ready");
    web.speak(Microphone.speech("open the window please"));
    // Advancing the main looper by 60 s of its own time reaches the recording limit; the result
    // then arrives as an autoFinalized event instead of a stop answer.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    JSONObject result = event(from, "autoFinalized").getJSONObject("data");
    assertEquals("stream", result.getString("source"));
    assertEquals("open the window please", result.getString("text"));
  }

  @Test
  public void onlyTheActiveSessionIsExtendedAndAnInterruptionKeepsItsAudio() throws Exception {
    voice("start", session("t5"));
    // extendRecording rejects unless it names the active session's id; another id and no id both
    // fail.
    assertEquals("recording_not_active", voice("extendRecording", new JSObject().put("sessionId", "other")).getString("reject"));
    assertEquals("recording_not_active", voice("extendRecording", new JSObject()).getString("reject"));
    // Extending the active session resolves with a maxDurationMs of 180000.
    assertEquals(180_000, voice("extendRecording", new JSObject().put("sessionId", "s-t5")).getJSONObject("resolve").getInt("maxDurationMs"));
    web.speak(Microphone.speech("call my mother"));
    int from = web.messages.size();
    // The becoming-noisy broadcast interrupts the recording: the interrupted event marks it
    // retryable, the session can no longer be extended, and retry still transcribes the phrase
    // spoken before.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    assertTrue(event(from, "interrupted").getJSONObject("data").getBoolean("retryable"));
    assertEquals("recording_not_active", voice("extendRecording", new JSObject().put("sessionId", "s-t5")).getString("reject"));
    assertEquals("call my mother", voice("retryTranscribe", new JSObject().put("token", "r5")).getJSONObject("resolve").getString("text"));
  }

  @Test
  public void badStartsAndTokenErrorsAreRefused() throws Exception {
    // A start missing either token or wsUrl is rejected with the same message.
    assertEquals("缺少 wsUrl/token", voice("start", new JSObject().put("wsUrl", server.wsUrl())).getString("reject"));
    assertEquals("缺少 wsUrl/token", voice("start", new JSObject().put("token", "t6")).getString("reject"));
    int from = web.messages.size();
    voice("start", session("t6"));
    event(from, "ready");
    // A second start while t6 is live is rejected.
    assertEquals("语音会话进行中", voice("start", session("t7")).getString("reject"));
    voice("cancel", new JSObject());
    from = web.messages.size();
    // Reusing token t6 after cancel surfaces as an error event with code TOKEN_REUSED rather than
    // a reject; once a state of idle is reported, a new token starts normally.
    voice("start", session("t6"));
    assertEquals("TOKEN_REUSED", event(from, "error").getJSONObject("data").getString("code"));
    web.awaitMessage(from, message -> message.toString().contains("\"state\":\"idle\""));
    assertTrue(voice("start", session("t8")).getJSONObject("resolve").getBoolean("started"));
  }
}
