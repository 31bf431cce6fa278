/*
 * Drives the ImageText plugin through the bridge with WebLayer: recognize on a path that does not
 * exist rejects as invalid_image, recognize on a real image rejects as ocr_unavailable with the
 * detection model's path in the message, and cancel then resolves.
 */
package com.renralix.mobile;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTextTest {
  @Test
  public void recognizeAnswersFromTheBridge() throws Exception {
    WebLayer web = new WebLayer(message -> {});
    JSObject missing = web.call("ImageText", "recognize", new JSObject().put("path", "/no/such/image.png"));
    assertEquals("invalid_image", missing.getString("code"));
    // A blank 64x32 PNG in the cache dir is not rejected as invalid_image, so the ocr_unavailable
    // code that follows comes from the engine and not from the file.
    File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.png");
    try (FileOutputStream out = new FileOutputStream(image)) {
      Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // The bundled models are not shipped, so the engine can't start here.
    JSObject noModel = web.call("ImageText", "recognize", new JSObject().put("path", image.getPath()));
    assertEquals("ocr_unavailable", noModel.getString("code"));
    assertEquals("Model not found: innote-ocr/ch_PP-OCRv5_det_mobile.onnx", noModel.getString("reject"));
    // Neither recognize call is still running, so cancel resolves with cancelled set to zero.
    assertEquals(0, web.call("ImageText", "cancel", new JSObject()).getJSONObject("resolve").getInt("cancelled"));
  }
}
