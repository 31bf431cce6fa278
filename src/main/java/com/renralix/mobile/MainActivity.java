/*
 * The app's main screen: Capacitor's bridge activity, with the app's own plugins registered so the
 * web layer can call them by name.
 */
package com.renralix.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.renralix.imagetext.ImageTextPlugin;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(QuickCapturePlugin.class);
    registerPlugin(VoiceTranscribePlugin.class);
    registerPlugin(ImageTextPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
