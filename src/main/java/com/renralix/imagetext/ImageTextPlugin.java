/*
 * Exposes text recognition to the Capacitor web layer as ImageText. recognize decodes the image
 * file at path and runs the OCR pipeline on its own thread, resolving the lines read (text, score
 * and the box's corners) with the run's timings; failures reject with an ErrorWithCode's code.
 * cancel ends the running calls: each rejects as cancelled at once, and its pipeline, which asks
 * active before each step, stops at its next check.
 */
package com.renralix.imagetext;

import ai.onnxruntime.OrtException;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import app.update.UpdateOpHelper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import config.ModelConfig;
import config.OcrConfig;

import errors.OcrException;

import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import model.TextLine;

import ocr.OcrEngine;
import ocr.OcrResult;

import org.json.JSONArray;

import org.opencv.android.OpenCVLoader;

import plugin.ErrorWithCode;
import plugin.ImageResizeTask;
import plugin.PluginCallState;

@CapacitorPlugin(name = "ImageText")
public class ImageTextPlugin extends Plugin {
    /**
     * With a single thread, recognitions run one at a time, in the order they were called, off the
     * bridge's thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * This is a concurrent set, so cancel can walk it while the worker removes finished calls.
     */
    private final Set<PluginCallState> running = ConcurrentHashMap.newKeySet();

    /** Whether the call is still waiting for its answer. */
    public boolean active(PluginCallState state) {
        // resolve and reject check and set the flags under this same lock, so only the first of
        // them reaches the call. The lock is reentrant, so their call to active inside it is
        // allowed.
        synchronized (state) {
            return !state.resolved && !state.rejected;
        }
    }

    @PluginMethod
    public void recognize(PluginCall call) {
        PluginCallState state = new PluginCallState(call, "recognize");
        // The state is registered before it is queued, so cancel also counts calls still waiting
        // for the worker.
        running.add(state);
        worker.execute(() -> {
            try {
                // If cancel has already rejected this call, resolve returns false and the result
                // is dropped.
                resolve(state, lines(recognizeFile(call.getString("path"), state)));
            } catch (ErrorWithCode error) {
                reject(state, error.getMessage(), error.code);
            } catch (CancellationException cancelled) {
                reject(state, "Recognition cancelled", "cancelled");
            } finally {
                // Removal happens in finally, so a failed call also leaves the set.
                running.remove(state);
            }
        });
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Only calls that this cancel rejects are counted. Example: with two running and one
        // already resolved, it reports 1.
        int cancelled = 0;
        for (PluginCallState state : running) {
            if (reject(state, "Recognition cancelled", "cancelled")) cancelled++;
        }
        call.resolve(new JSObject().put("cancelled", cancelled));
    }

    private OcrResult recognizeFile(String path, PluginCallState state) throws ErrorWithCode {
        // A null path and a file that cannot be decoded both end as invalid_image.
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) throw new ErrorWithCode("invalid_image", "Cannot read an image at " + path);
        try {
            // OpenCV's native library is loaded on the first recognition, not at start-up.
            OpenCVLoader.initLocal();
            UpdateOpHelper pipeline = new UpdateOpHelper(getContext(), new OcrConfig(), new ModelConfig(), new ImageResizeTask(this, 0, state));
            try {
                // The engine is closed in finally, even when detect throws.
                return pipeline.detect(bitmap);
            } finally {
                ((OcrEngine) pipeline.store).close();
            }
        } catch (OcrException error) {
            // Code 1 maps to ocr_failed and every other code maps to ocr_unavailable.
            throw new ErrorWithCode(error.code == 1 ? "ocr_failed" : "ocr_unavailable", error.getMessage());
        } catch (OrtException error) {
            throw new ErrorWithCode("ocr_unavailable", error.getMessage());
        } finally {
            // The bitmap is recycled only after detect is done with it, on success and on failure
            // alike.
            bitmap.recycle();
        }
    }

    private static JSObject lines(OcrResult result) {
        JSONArray lines = new JSONArray();
        for (Object item : result.lines) {
            TextLine line = (TextLine) item;
            JSONArray box = new JSONArray();
            for (Object point : line.box.points) {
                box.put(new JSObject().put("x", ((PointF) point).x).put("y", ((PointF) point).y));
            }
            lines.put(new JSObject().put("text", line.text).put("score", line.score).put("box", box));
        }
        // Four of the run's timings are sent to the web layer.
        return new JSObject().put("lines", lines).put("timings", new JSObject()
            .put("detectionMs", result.detectionMs)
            .put("recognitionMs", result.recognitionMs)
            .put("totalMs", result.totalMs)
            .put("initMs", result.initMs));
    }

    private boolean resolve(PluginCallState state, JSObject result) {
        // The lock guards only the flags; the call itself is answered after the lock is released.
        synchronized (state) {
            if (!active(state)) return false;
            state.resolved = true;
        }
        state.call.resolve(result);
        return true;
    }

    private boolean reject(PluginCallState state, String message, String code) {
        synchronized (state) {
            if (!active(state)) return false;
            state.rejected = true;
        }
        state.call.reject(message, code);
        return true;
    }

    @Override
    protected void handleOnDestroy() {
        // shutdownNow interrupts the running task and discards the queued ones.
        worker.shutdownNow();
    }
}
