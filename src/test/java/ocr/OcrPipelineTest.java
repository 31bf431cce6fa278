/*
 * Runs the OCR pipeline on bitmaps drawn at test time, with the PP-OCRv4 detection and recognition
 * models read from test resources under /models. engine() builds one OcrEngine lazily and sets its
 * sessions, input names and character list by hand, and pipeline() joins that engine, an OcrConfig
 * and a PluginCallState into an UpdateOpHelper whose detect takes a Bitmap. The tests cover
 * reading order, stopping on a rejected call state, refused config values, and loadModel's checks
 * against a zipped asset file built on the fly.
 */
package ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import app.update.UpdateOpHelper;

import com.renralix.imagetext.ImageTextPlugin;

import config.ModelConfig;
import config.OcrConfig;

import errors.OcrException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import model.TextLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import plugin.ImageResizeTask;
import plugin.PluginCallState;
import stage.EngineStage;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrPipelineTest {
  /**
   * Shared by every test in the class and built once, under the class lock, in engine().
   */
  private static OcrEngine engine;

  private static byte[] model(String name) throws Exception {
    // getResourceAsStream gives null for a missing resource, so an absent model fails here with a
    // NullPointerException.
    try (InputStream in = OcrPipelineTest.class.getResourceAsStream("/models/" + name)) {
      return in.readAllBytes();
    }
  }

  /** The PP-OCRv4 models, set on an engine as initialize sets the bundled ones, which can't be had. */
  static synchronized OcrEngine engine() throws Exception {
    // The method is synchronized and returns the cached engine, so repeated pipelines share one
    // engine and its two ONNX sessions.
    if (engine != null) return engine;
    OcrEngine made = new OcrEngine(RuntimeEnvironment.getApplication(), new ModelConfig());
    made.environment = OrtEnvironment.getEnvironment();
    made.detectionSession = made.environment.createSession(model("ch_PP-OCRv4_det_infer.onnx"), new OrtSession.SessionOptions());
    made.recognitionSession = made.environment.createSession(model("ch_PP-OCRv4_rec_infer.onnx"), new OrtSession.SessionOptions());
    // Each model's first input name is the one the stages feed.
    made.detectionInputName = made.detectionSession.getInputNames().iterator().next();
    made.recognitionInputName = made.recognitionSession.getInputNames().iterator().next();
    // The recognition model's custom metadata key "character" holds the dictionary one entry per
    // line; splitting on newline with limit 0 keeps every piece, and a single space is appended as
    // the final entry.
    String characters = made.recognitionSession.getMetadata().getCustomMetadata().get("character");
    made.characterDictionary = CollectionsKt.plus(StringsKt.split(characters, new char[] {'\n'}, false, 0), CollectionsKt.listOf(" "));
    return engine = made;
  }

  /** A pipeline wired as UpdateOpHelper's pipeline constructor wires it; OpenCV loads as ImageText's recognize does. */
  static UpdateOpHelper pipeline(OcrConfig config, PluginCallState state) throws Exception {
    // initLocal loads OpenCV's native library before any stage runs.
    OpenCVLoader.initLocal();
    UpdateOpHelper helper = new UpdateOpHelper(0);
    helper.target = config;
    helper.method = new ImageResizeTask(new ImageTextPlugin(), 0, state);
    helper.store = engine();
    helper.handler = new EngineStage(engine(), EngineStage.DETECTION, config);
    // Both stages share the cached engine: the detection stage takes the config, the recognition
    // stage the engine's character list.
    helper.headers = new EngineStage(engine(), EngineStage.RECOGNITION, engine().characterDictionary);
    return helper;
  }

  static Bitmap render(String... lines) {
    // Height is 120 plus 100 per line, and line i is drawn at x 60 + 40·i, baseline 110 + 100·i;
    // for two lines that gives a 720x320 bitmap with baselines at (60,110) and (100,210).
    Bitmap bitmap = Bitmap.createBitmap(720, 120 + 100 * lines.length, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.BLACK);
    paint.setTextSize(48);
    paint.setTypeface(Typeface.DEFAULT_BOLD);
    for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 60 + 40 * i, 110 + 100 * i, paint);
    return bitmap;
  }

  private static List<String> texts(OcrResult result) {
    List<String> texts = new ArrayList<>();
    // result.lines holds plain Objects, each cast to TextLine to take its text.
    for (Object line : result.lines) texts.add(((TextLine) line).text);
    return texts;
  }

  @Test
  public void readsRenderedTextInReadingOrder() throws Exception {
    // The two lines come back in the order drawn, top to bottom.
    OcrResult result = pipeline(new OcrConfig(), new PluginCallState(null, "recognize")).detect(render("MAPLE2026", "RIVER73"));
    assertEquals(List.of("MAPLE2026", "RIVER73"), texts(result));
  }

  @Test
  public void aCancelledCallStopsThePipeline() throws Exception {
    PluginCallState state = new PluginCallState(null, "recognize");
    // With rejected already set on the call state, detect throws CancellationException instead of
    // returning a result.
    state.rejected = true;
    assertThrows(CancellationException.class, () -> pipeline(new OcrConfig(), state).detect(render("STOP")));
  }

  @Test
  public void unsupportedSettingsThrow() throws Exception {
    OcrConfig limit = new OcrConfig();
    // limitType "area" and boxType "poly" each make detect throw IllegalArgumentException.
    limit.limitType = "area";
    assertThrows(IllegalArgumentException.class, () -> pipeline(limit, new PluginCallState(null, "recognize")).detect(render("AB")));
    OcrConfig poly = new OcrConfig();
    poly.boxType = "poly";
    assertThrows(IllegalArgumentException.class, () -> pipeline(poly, new PluginCallState(null, "recognize")).detect(render("AB")));
  }

  @Test
  public void loadModelRefusesAModelWhoseDigestDiffers() throws Exception {
    // Both zip entries sit under assets/innote-ocr/ with the same short text: one name is the
    // bundled detection model's, the other is not a bundled name.
    File apk = File.createTempFile("assets", ".apk");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      for (String name : new String[] {"ch_PP-OCRv5_det_mobile.onnx", "other.onnx"}) {
        zip.putNextEntry(new ZipEntry("assets/innote-ocr/" + name));
        zip.write("not the bundled model".getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
    }
    // An AssetManager made by reflection and pointed at the zip through addAssetPath; the
    // ContextWrapper hands it to the engine in place of the application's assets.
    AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
    AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
    Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
      @Override
      public AssetManager getAssets() {
        return assets;
      }
    };
    OcrEngine engine = new OcrEngine(context, new ModelConfig());
    // loadModel wraps each failure in OcrException: a known name with the wrong bytes gives the
    // integrity-mismatch cause, an unknown name the unknown-model cause.
    OcrException mismatch = assertThrows(OcrException.class, () -> engine.loadModel("innote-ocr/ch_PP-OCRv5_det_mobile.onnx"));
    assertEquals("OCR model integrity mismatch", mismatch.getCause().getMessage());
    OcrException unknown = assertThrows(OcrException.class, () -> engine.loadModel("innote-ocr/other.onnx"));
    assertEquals("Unknown bundled OCR model", unknown.getCause().getMessage());
  }
}
