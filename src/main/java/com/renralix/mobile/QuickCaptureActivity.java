/*
 * Shows a small overlay for typing a note and hands it to QuickCaptureInbox, closing at once if
 * the device is locked. The input and send button start disabled while the IO thread reads the
 * active scope. An empty scope or a failed read turns the send button into a link to MainActivity;
 * otherwise the controls are enabled and the keyboard is requested once the window has focus.
 * Submitting trims the text, disables the controls and appends on the IO thread, then finishes
 * with a toast or re-enables everything with an error.
 */
package com.renralix.mobile;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.UUID;

public class QuickCaptureActivity extends Activity {
  /**
   * Used as the note id for every submit from this instance, so a retry after a failure that had
   * in fact stored the note finds the id already present and adds nothing.
   */
  private final String operationId = UUID.randomUUID().toString();
  private EditText input;
  private Button send;
  private TextView error;
  private String scope = "";
  /**
   * Set on submit and cleared only after a failed save; while it is true, submit and close both
   * return early.
   */
  private boolean saving;
  /**
   * Keeps at most one keyboard request outstanding; cleared when the posted request finds the
   * window unfocused, and after a failed save so the keyboard can be shown again.
   */
  private boolean requestedIme;

  private boolean locked() {
    KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
    return keyguardManager != null && keyguardManager.isDeviceLocked();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (locked()) {
      finish();
      return;
    }
    // FLAG_SECURE keeps the note out of screenshots and the recents preview.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    setContentView(AppResources.layout.quick_capture_activity);
    View root = findViewById(AppResources.id.quick_capture_root);
    View panel = findViewById(AppResources.id.quick_capture_panel);
    input = findViewById(AppResources.id.quick_capture_input);
    send = findViewById(AppResources.id.quick_capture_send);
    error = findViewById(AppResources.id.quick_capture_error);
    // With state saving off, typed text is not restored after recreation; the length cap matches
    // the MAX_TEXT limit that append enforces.
    input.setSaveEnabled(false);
    input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(QuickCaptureInbox.MAX_TEXT) });
    input.setEnabled(false);
    send.setEnabled(false);
    findViewById(AppResources.id.quick_capture_close).setOnClickListener(view -> close());
    root.setOnClickListener(view -> close());
    // Giving the panel its own no-op listener makes it clickable, so taps inside it are consumed
    // instead of falling through to the root, which closes.
    panel.setOnClickListener(QuickCaptureActivity::ignorePanelClick);
    ViewCompat.setOnApplyWindowInsetsListener(root, (unused, insets) -> {
      Insets system = insets.getInsets(
        WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime() | WindowInsetsCompat.Type.displayCutout()
      );
      // Padding the root by the union of system bars, keyboard and cutout keeps the panel above
      // the on-screen keyboard.
      root.setPadding(system.left, system.top, system.right, system.bottom);
      return insets;
    });
    ViewCompat.requestApplyInsets(root);
    send.setOnClickListener(view -> submit());
    QuickCaptureInbox.IO.execute(this::readActiveScope);
  }

  private void readActiveScope() {
    try {
      String active = QuickCaptureInbox.activeScope(getApplicationContext());
      runOnUiThread(() -> onScopeLoaded(active));
    } catch (Exception error) {
      runOnUiThread(this::openAppIfActive);
    }
  }

  private void onScopeLoaded(String value) {
    // The scope arrives later from the IO thread, so the activity may already be closing.
    if (isFinishing() || isDestroyed()) return;
    scope = value;
    if (value.isEmpty()) showOpenApp();
    else {
      input.setEnabled(true);
      send.setEnabled(true);
      showKeyboardIfReady();
    }
  }

  private void showOpenApp() {
    error.setText(AppResources.string.quick_capture_setup);
    error.setVisibility(View.VISIBLE);
    send.setText(AppResources.string.quick_capture_open_app);
    send.setEnabled(true);
    // Replaces the submit listener, so from now on the button only opens the app.
    send.setOnClickListener(this::openMainApp);
  }

  private void openMainApp(View view) {
    Intent intent = new Intent(this, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
    finish();
  }

  private void openAppIfActive() {
    if (isFinishing() || isDestroyed()) return;
    showOpenApp();
  }

  private void submit() {
    // The lock is checked again here because the device may lock while the overlay is open.
    if (saving || scope.isEmpty() || locked()) return;
    String text = input.getText().toString().trim();
    if (text.codePoints().allMatch(QuickCaptureActivity::isWhitespaceCodePoint)) {
      error.setText(AppResources.string.quick_capture_empty);
      error.setVisibility(View.VISIBLE);
      return;
    }
    saving = true;
    send.setEnabled(false);
    input.setEnabled(false);
    error.setVisibility(View.GONE);
    long capturedAt = System.currentTimeMillis();
    QuickCaptureInbox.IO.execute(
      () -> {
        try {
          QuickCaptureInbox.append(getApplicationContext(), scope, operationId, text, capturedAt);
          runOnUiThread(this::finishAfterSave);
        } catch (Exception error) {
          runOnUiThread(this::restoreAfterFailure);
        }
      }
    );
  }

  /**
   * saving is left true here, so close and submit stay inert until finish takes effect.
   */
  private void finishAfterSave() {
    if (isFinishing() || isDestroyed()) return;
    inputInsets().hide(WindowInsetsCompat.Type.ime());
    Toast.makeText(this, AppResources.string.quick_capture_saved, Toast.LENGTH_SHORT).show();
    finish();
  }

  private void restoreAfterFailure() {
    if (isFinishing() || isDestroyed()) return;
    saving = false;
    input.setEnabled(true);
    send.setEnabled(true);
    error.setText(AppResources.string.quick_capture_failure);
    error.setVisibility(View.VISIBLE);
    requestedIme = false;
    showKeyboardIfReady();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) showKeyboardIfReady();
  }

  private void showKeyboardIfReady() {
    // input is null when onCreate returned early on a locked device, yet focus changes can still
    // arrive.
    if (input == null || requestedIme || !input.isEnabled() || !hasWindowFocus()) return;
    requestedIme = true;
    input.requestFocus();
    // The keyboard is shown in a post, so it runs after the focus request has taken effect.
    input.post(this::focusInputIfReady);
  }

  private void focusInputIfReady() {
    if (!hasWindowFocus() || isFinishing()) {
      requestedIme = false;
      return;
    }
    inputInsets().show(WindowInsetsCompat.Type.ime());
  }

  private WindowInsetsControllerCompat inputInsets() {
    return new WindowInsetsControllerCompat(getWindow(), input);
  }

  private void close() {
    if (saving) return;
    if (input != null) inputInsets().hide(WindowInsetsCompat.Type.ime());
    finish();
  }

  @Override
  public void onBackPressed() {
    close();
  }

  // Byte-order marks count as blank as well.
  private static boolean isWhitespaceCodePoint(int codePoint) {
    return Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint) || codePoint == 0xfeff;
  }

  private static void ignorePanelClick(View ignored) {}

}
