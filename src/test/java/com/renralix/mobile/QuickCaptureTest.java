/*
 * Exercises quick capture: the on-disk inbox QuickCaptureInbox, the bridge methods pending and
 * acknowledge, the QuickCaptureActivity overlay and the home-screen widget that opens it. The
 * inbox has one active scope, set by activateAndRead, and appends for any other scope throw; the
 * overlay tests use this to make a save fail. Overlay work runs on QuickCaptureInbox.IO and posts
 * back to the main thread, so every step that saves or opens the overlay goes through settle
 * before the test reads views or the inbox.
 */
package com.renralix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuickCaptureTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void installKeyStore() {
    // The inbox-only tests construct no WebLayer, and WebLayer's constructor is the other place
    // the keystore provider gets installed.
    AndroidKeyStoreProvider.install();
  }

  /** Lets the IO thread finish its work, then runs what it posted to the main thread. */
  static void settle() throws Exception {
    // Waiting on an empty task submitted after the others lets earlier IO work finish first, given
    // that IO runs tasks in submission order; idling the main looper then runs whatever that work
    // posted back.
    QuickCaptureInbox.IO.submit(() -> {}).get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Reads one field of the first item in a pending call's resolve; it throws on an empty list, so
   * callers use it only after an append.
   */
  private static String text(JSObject message, String field) throws Exception {
    return message.getJSONObject("resolve").getJSONArray("items").getJSONObject(0).getString(field);
  }

  private ActivityController<QuickCaptureActivity> overlay() throws Exception {
    // setup takes the activity through create, start and resume; settle then lets the IO work
    // begun on creation post back before any view is read.
    ActivityController<QuickCaptureActivity> controller = Robolectric.buildActivity(QuickCaptureActivity.class).setup();
    settle();
    return controller;
  }

  private static void type(QuickCaptureActivity activity, String text) throws Exception {
    ((EditText) activity.findViewById(AppResources.id.quick_capture_input)).setText(text);
    activity.findViewById(AppResources.id.quick_capture_send).performClick();
    settle();
  }

  private static String shown(QuickCaptureActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void webLayerReadsAndAcknowledgesNotesOfTheActiveScope() throws Exception {
    WebLayer web = new WebLayer(message -> {});
    // This first pending call activates s1 and finds nothing stored.
    assertEquals(0, web.call("AndroidQuickCapture", "pending", new JSObject().put("scope", "s1"))
      .getJSONObject("resolve").getJSONArray("items").length());
    String id = UUID.randomUUID().toString();
    QuickCaptureInbox.append(context, "s1", id, "secret note", 42L);
    JSObject pending = web.call("AndroidQuickCapture", "pending", new JSObject().put("scope", "s1"));
    assertEquals(id, text(pending, "id"));
    assertEquals("secret note", text(pending, "body"));
    // ISO-8859-1 maps every byte to exactly one char, so the whole raw file is searched for the
    // note text with no decoding errors.
    String stored = new String(Files.readAllBytes(new File(context.getFilesDir(), "quick-capture-inbox-v1").toPath()), StandardCharsets.ISO_8859_1);
    assertFalse(stored.contains("secret note"));
    // Once acknowledged, the note is gone from the next read of s1.
    assertTrue(web.call("AndroidQuickCapture", "acknowledge", new JSObject().put("scope", "s1").put("id", id)).has("resolve"));
    assertEquals(0, QuickCaptureInbox.activateAndRead(context, "s1").length());
    // A 513-character scope is rejected as invalid.
    assertEquals("Invalid capture scope", web.call("AndroidQuickCapture", "pending", new JSObject().put("scope", "x".repeat(513))).getString("reject"));
    // Both the upper-cased form of the stored id and an arbitrary word are rejected with the same
    // receipt message.
    assertEquals("Invalid capture receipt", web.call("AndroidQuickCapture", "acknowledge", new JSObject().put("scope", "s1").put("id", id.toUpperCase())).getString("reject"));
    assertEquals("Invalid capture receipt", web.call("AndroidQuickCapture", "acknowledge", new JSObject().put("scope", "s1").put("id", "nope")).getString("reject"));
  }

  @Test
  public void inboxRules() throws Exception {
    QuickCaptureInbox.activateAndRead(context, "a");
    QuickCaptureInbox.append(context, "a", "id-a", "note a", 1L);
    // A second append with the same id keeps one entry, and the read after switching back still
    // shows the first body, "note a".
    QuickCaptureInbox.append(context, "a", "id-a", "note a again", 2L);
    assertEquals(1, QuickCaptureInbox.activateAndRead(context, "a").length());
    // Switching scope hides a's note; a capture for a, no longer active, is refused.
    assertEquals(0, QuickCaptureInbox.activateAndRead(context, "b").length());
    // Scope b is now active, so an append for a throws IOException.
    assertThrows(IOException.class, () -> QuickCaptureInbox.append(context, "a", "id-x", "late", 3L));
    // Acknowledging a's id while b is active does not remove it: switching back to a still returns
    // "note a".
    QuickCaptureInbox.acknowledge(context, "b", "id-a");
    JSONArray back = QuickCaptureInbox.activateAndRead(context, "a");
    assertEquals("note a", back.getJSONObject(0).getString("body"));
    // With id-a already stored, n1 to n49 bring scope a to 50 entries; the next new id, n50,
    // throws, so in this run the cap sits at 50 entries.
    for (int i = 1; i < 50; i++) QuickCaptureInbox.append(context, "a", "n" + i, "note " + i, i);
    assertThrows(IOException.class, () -> QuickCaptureInbox.append(context, "a", "n50", "one too many", 50L));
    // Re-appending an id that is already stored does not throw, even at the cap, which matches the
    // duplicate rule above.
    QuickCaptureInbox.append(context, "a", "n7", "repeat of a stored note", 7L);
  }

  @Test
  public void overlaySavesTypedTextToTheActiveScope() throws Exception {
    // Making work the active scope before the overlay opens gives it a scope to save to.
    QuickCaptureInbox.activateAndRead(context, "work");
    QuickCaptureActivity activity = overlay().get();
    // Whitespace-only input shows the empty message and stores nothing.
    type(activity, "   ");
    assertEquals(context.getString(AppResources.string.quick_capture_empty), shown(activity, AppResources.id.quick_capture_error));
    assertEquals(0, QuickCaptureInbox.activateAndRead(context, "work").length());
    // Surrounding spaces are trimmed before saving; a successful save shows the saved toast and
    // finishes the overlay.
    type(activity, "  call the bank  ");
    assertTrue(activity.isFinishing());
    assertEquals(context.getString(AppResources.string.quick_capture_saved), ShadowToast.getTextOfLatestToast());
    assertEquals("call the bank", QuickCaptureInbox.activateAndRead(context, "work").getJSONObject(0).getString("body"));
  }

  @Test
  public void overlayWithoutScopeOpensTheApp() throws Exception {
    // No scope was activated in this test, so the overlay turns send into an open-app button and
    // shows the error line.
    QuickCaptureActivity activity = overlay().get();
    assertEquals(context.getString(AppResources.string.quick_capture_open_app), shown(activity, AppResources.id.quick_capture_send));
    assertEquals(View.VISIBLE, activity.findViewById(AppResources.id.quick_capture_error).getVisibility());
    activity.findViewById(AppResources.id.quick_capture_send).performClick();
    // Tapping that button starts MainActivity and finishes the overlay.
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void overlayRestoresInputWhenTheSaveFails() throws Exception {
    QuickCaptureInbox.activateAndRead(context, "first");
    // The overlay opens while first is active; activating second before sending makes the save
    // refused, as in inboxRules, so the overlay stays open with input and send enabled again and
    // the failure text shown.
    QuickCaptureActivity activity = overlay().get();
    QuickCaptureInbox.activateAndRead(context, "second");
    type(activity, "lost?");
    assertFalse(activity.isFinishing());
    assertTrue(activity.findViewById(AppResources.id.quick_capture_input).isEnabled());
    assertTrue(activity.findViewById(AppResources.id.quick_capture_send).isEnabled());
    assertEquals(context.getString(AppResources.string.quick_capture_failure), shown(activity, AppResources.id.quick_capture_error));
  }

  @Test
  public void overlayClosesOnCloseBackAndALockedDevice() throws Exception {
    QuickCaptureActivity closed = overlay().get();
    closed.findViewById(AppResources.id.quick_capture_close).performClick();
    assertTrue(closed.isFinishing());
    QuickCaptureActivity backed = overlay().get();
    backed.onBackPressed();
    assertTrue(backed.isFinishing());
    // With the keyguard reporting a locked device, a freshly set-up overlay is already finishing.
    shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceLocked(true);
    assertTrue(overlay().get().isFinishing());
  }

  @Test
  public void widgetEntryOpensTheOverlay() {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    // createWidget places one widget with the quick-capture layout; onUpdate binds its views, and
    // clicking the entry starts QuickCaptureActivity, recorded on the application.
    int[] ids = {shadowOf(manager).createWidget(QuickCaptureWidget.class, AppResources.layout.quick_capture_widget)};
    new QuickCaptureWidget().onUpdate(context, manager, ids);
    shadowOf(manager).getViewFor(ids[0]).findViewById(AppResources.id.quick_capture_widget_entry).performClick();
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(QuickCaptureActivity.class.getName(), started.getComponent().getClassName());
  }
}
