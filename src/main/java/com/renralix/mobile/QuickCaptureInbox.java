/*
 * Keeps pending quick-capture notes in one encrypted JSON file: a root with the active "scope" and
 * a "notes" array of entries holding scope, id, body and capturedAt. Every public operation is
 * synchronized on the class, reads the whole file, changes it in memory and rewrites it encrypted.
 * Callers also route this work through the single IO thread. activateAndRead sets the scope the
 * app is using, append accepts notes only for that scope, and acknowledge removes a note once the
 * app has taken it.
 */
package com.renralix.mobile;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class QuickCaptureInbox {
  static final int MAX_TEXT = 20_000;
  private static final int MAX_PENDING = 50;
  /**
   * One worker thread is shared by the activity and the plugin, so file access runs off the UI
   * thread in submission order.
   */
  static final ExecutorService IO = Executors.newSingleThreadExecutor();

  public QuickCaptureInbox() {}

  public static synchronized JSONArray activateAndRead(Context context, String scope)
    throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
      NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    JSONObject root = read(context);
    // Switching scope leaves other scopes' notes in the file but excludes them from the result.
    if (!scope.equals(root.optString("scope", ""))) {
      root.put("scope", scope);
      write(context, root);
    }
    JSONArray out = new JSONArray();
    JSONArray notes = root.getJSONArray("notes");
    for (int i = 0; i < notes.length(); i++) {
      JSONObject note = notes.getJSONObject(i);
      if (scope.equals(note.getString("scope"))) out.put(
        new JSONObject()
          .put("id", note.getString("id"))
          .put("body", note.getString("body"))
          .put("capturedAt", note.getLong("capturedAt"))
      );
    }
    return out;
  }

  public static synchronized void append(
    Context context,
    String scope,
    String id,
    String body,
    long capturedAt
  )
    throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
      NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    JSONObject root = read(context);
    // A capture is refused if its scope no longer matches the stored one; for example, the overlay
    // loaded scope A but the app has since activated B.
    if (scope.isEmpty() || !scope.equals(root.optString("scope", ""))) throw new IOException(
      "capture scope changed"
    );
    JSONArray notes = root.getJSONArray("notes");
    // A repeated id returns before the limit check, so resubmitting a stored note succeeds even
    // when the inbox is full.
    for (int i = 0; i < notes.length(); i++) if (
      id.equals(notes.getJSONObject(i).getString("id"))
    ) return;
    // MAX_PENDING counts notes of every scope: with 50 stored, the 51st append throws until one is
    // acknowledged.
    if (body.isEmpty() || body.length() > MAX_TEXT || notes.length() >= MAX_PENDING) throw new IOException(
      "capture limit"
    );
    notes.put(
      new JSONObject()
        .put("scope", scope)
        .put("id", id)
        .put("body", body)
        .put("capturedAt", capturedAt)
    );
    write(context, root);
  }

  public static synchronized void acknowledge(Context context, String scope, String id)
    throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
      NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    JSONObject root = read(context);
    JSONArray notes = root.getJSONArray("notes");
    for (int i = 0; i < notes.length(); i++) {
      JSONObject note = notes.getJSONObject(i);
      // An unknown scope or id leaves the file untouched and returns normally.
      if (scope.equals(note.getString("scope")) && id.equals(note.getString("id"))) {
        notes.remove(i);
        write(context, root);
        return;
      }
    }
  }

  public static synchronized String activeScope(Context context)
    throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
      NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    return read(context).optString("scope", "");
  }

  private static AtomicFile file(Context context) {
    return new AtomicFile(new File(context.getFilesDir(), "quick-capture-inbox-v1"));
  }

  private static JSONObject read(Context context)
    throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
      NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    AtomicFile file = file(context);
    // If neither the base file nor its .bak companion exists, an empty root with no scope is
    // returned, which activeScope reports as the empty string.
    if (
      !file.getBaseFile().exists() && !new File(file.getBaseFile().getPath() + ".bak").exists()
    ) return new JSONObject().put("notes", new JSONArray());
    return new JSONObject(SecureStoragePlugin.decrypt(file.readFully()));
  }

  private static void write(Context context, JSONObject root)
    throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
      NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    byte[] encrypted = SecureStoragePlugin.encrypt(root.toString());
    AtomicFile file = file(context);
    FileOutputStream output = file.startWrite();
    try {
      output.write(encrypted);
      // Syncing the descriptor forces the bytes to storage before finishWrite commits the file.
      output.getFD().sync();
    } catch (IOException | RuntimeException error) {
      file.failWrite(output);
      throw error;
    }
    file.finishWrite(output);
    // Reading the file back after commit and comparing bytes turns a write that did not land into
    // an IOException for the caller.
    if (!Arrays.equals(encrypted, file.readFully())) throw new IOException(
      "capture write not committed"
    );
  }

}
