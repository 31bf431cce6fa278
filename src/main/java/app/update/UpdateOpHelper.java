/*
 * Reuses five untyped fields for three unrelated roles, chosen by which constructor builds the
 * instance: a RecyclerView adapter update-op queue, an HTTP request builder, and a text detection
 * and recognition pipeline over OpenCV and ONNX Runtime. In the op role, store holds applied ops,
 * method holds pending ops, target is the op pool and handler the dispatcher. Ops are taken from
 * and returned to that pool, and positions are translated through the stored ops. In the request
 * role, addHeader and setMethod fill the fields and build snapshots them into a Request. In the
 * pipeline role, detect turns a Bitmap into a Mat, and runDetection finds text quads, orders them,
 * crops and recognizes them in batches and returns results with timings. Each method casts the
 * fields to its own role's types, so a method only works on an instance set up for its role.
 */
package app.update;

import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import androidx.core.util.Pools;
import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.http.HttpMethod;

import clip.Unclipper;
import config.ModelConfig;
import config.OcrConfig;
import geometry.BoxGeometry;
import errors.OcrException;
import model.TextBox;
import model.TextLine;
import ocr.OcrEngine;
import ocr.OcrResult;
import ocr.RecognitionResult;
import plugin.ImageResizeTask;
import preprocess.PreprocessResult;
import sort.BoxSortKeys;
import stage.EngineStage;

/**
 * Shared holder whose fields take different types depending on the role it is used in:
 * an HTTP request builder, a RecyclerView update-op helper or a text detection and recognition pipeline.
 */
public final class UpdateOpHelper {
    /**
     * Op role: unused. Request role: a LinkedHashMap that build copies into the request. Pipeline
     * role: the EngineStage built with 20 and the engine dictionary, whose recognize reads the
     * cropped regions.
     */
    public Object headers;
    /**
     * Op role: the ArrayList of pending ops that dispatchAll replays. Request role: the method
     * string, "GET" by default. Pipeline role: the ImageResizeTask whose invoke returns true to
     * abort with CancellationException.
     */
    public Serializable method;
    /**
     * Op role: the ArrayList of applied ops that positions are translated through. Request role:
     * the Headers.Builder. Pipeline role: the OcrEngine, which also supplies initTimeMs for
     * every result.
     */
    public Object store;
    /**
     * Op role: the Pools.Pool that ops are obtained from and recycled to. Request role: the
     * HttpUrl, required by build. Pipeline role: the OcrConfig whose batchSize and dropScore drive
     * recognition.
     */
    public Object target;
    /**
     * Op role: the d0.x_2 dispatcher whose field recyclerView is the RecyclerView. Request role: the
     * RequestBody, or null. Pipeline role: the EngineStage built with 19 and the config, used for
     * resizing and detection.
     */
    public Object handler;

    /**
     * Leaves every field null, so the caller must assign store, method, target and handler before
     * any op method runs, or the casts meet null.
     */
    public UpdateOpHelper(int unused) {
    }

    /**
     * The op is appended to store before its type is checked. An unknown type still throws, but
     * only after the op is already in the list.
     */
    public void addOp(d0.a_2 op) {
        ((ArrayList) this.store).add(op);
        int type = op.a;
        d0.x_2 dispatcher = (d0.x_2) this.handler;
        // Types 1, 2, 4 and 8 are add, remove, update and move, which the error messages in
        // dispatchSplit confirm. Only remove calls into the RecyclerView directly, with false as
        // the third argument, and it sets mItemsAddedOrRemoved.
        if (type == 1) {
            dispatcher.offsetPositionsForAdd(op.b, op.c);
        } else if (type == 2) {
            RecyclerView recyclerView = dispatcher.recyclerView;
            recyclerView.offsetPositionRecordsForRemove(op.b, op.c, false);
            recyclerView.mItemsAddedOrRemoved = true;
        } else if (type == 4) {
            dispatcher.markViewHoldersUpdated(op.b, op.c);
        } else if (type == 8) {
            dispatcher.offsetPositionsForMove(op.b, op.c);
        } else {
            throw new IllegalArgumentException("Unknown update op type for " + op);
        }
    }

    public boolean hasPending() {
        // Looks only at the pending list, not at store.
        return ((ArrayList) this.method).size() > 0;
    }

    /**
     * For each applied add or move, carries the positions it produced forward through every later
     * op and checks whether any lands on position. Removes and updates are never checked. Example:
     * add b=2 c=3 followed by remove b=0 c=1 maps 2, 3, 4 to 1, 2, 3, so position 3 returns true.
     */
    public boolean hasUpdateAt(int position) {
        ArrayList list = (ArrayList) this.store;
        int count = list.size();
        for (int i = 0; i < count; ++i) {
            d0.a_2 op = (d0.a_2) list.get(i);
            int type = op.a;
            if (type == 8) {
                // For a move, only the destination op.c is traced.
                int start = findPositionOffset(op.c, i + 1);
                if (start == position) return true;
            } else if (type == 1) {
                int start = op.b;
                int end = op.c + start;
                for (int j = start; j < end; ++j) {
                    int offset = findPositionOffset(j, i + 1);
                    if (offset == position) return true;
                }
            }
        }
        return false;
    }

    /**
     * Hands every applied op to the dispatcher's dispatchUpdate, recycles and clears store, and then replays
     * pending ops. Unknown pending types are skipped without error, unlike in addOp.
     */
    public void dispatchAll() {
        ArrayList list = (ArrayList) this.store;
        int count = list.size();
        for (int i = 0; i < count; ++i) {
            d0.a_2 op = (d0.a_2) list.get(i);
            ((d0.x_2) this.handler).dispatchUpdate(op);
        }
        recycleOps(list);
        ArrayList pending = (ArrayList) this.method;
        int pendingCount = pending.size();
        for (int i = 0; i < pendingCount; ++i) {
            d0.a_2 op = (d0.a_2) pending.get(i);
            int type = op.a;
            d0.x_2 dispatcher = (d0.x_2) this.handler;
            if (type == 1) {
                dispatcher.dispatchUpdate(op);
                dispatcher.offsetPositionsForAdd(op.b, op.c);
            } else if (type == 2) {
                dispatcher.dispatchUpdate(op);
                int start = op.b;
                int itemCount = op.c;
                RecyclerView recyclerView = dispatcher.recyclerView;
                // Unlike addOp, this remove passes true and also adds the removed count to mState.
                recyclerView.offsetPositionRecordsForRemove(start, itemCount, true);
                recyclerView.mItemsAddedOrRemoved = true;
                recyclerView.mState.mDeletedInvisibleItemCountSincePreviousLayout += itemCount;
            } else if (type == 4) {
                dispatcher.dispatchUpdate(op);
                dispatcher.markViewHoldersUpdated(op.b, op.c);
            } else if (type == 8) {
                dispatcher.dispatchUpdate(op);
                dispatcher.offsetPositionsForMove(op.b, op.c);
            }
        }
        // Pending ops go back to the pool and the list is cleared, so nothing is replayed twice.
        recycleOps(pending);
    }

    /**
     * Splits a remove or update op into runs of items that stay contiguous once each position is
     * translated back through store, and dispatches each run. updatePositionAfterOps also adjusts
     * the stored ops as a side effect, so the calls must happen once per item, in order.
     */
    public void dispatchSplit(d0.a_2 op) {
        int type = op.a;
        if (type == 1 || type == 8) {
            throw new IllegalArgumentException("should not dispatch add or move for pre layout");
        }
        int start = updatePositionAfterOps(op.b, type);
        int offset = op.b;
        int opType = op.a;
        int continuedOffset;
        // A remove keeps asking about op.b, because every removed item shifts the next one into
        // that slot (step 0). An update walks forward one item at a time (step 1).
        if (opType == 2) {
            continuedOffset = 0;
        } else if (opType == 4) {
            continuedOffset = 1;
        } else {
            throw new IllegalArgumentException("op should be remove or update." + op);
        }
        // The first item is already mapped to start, so each run begins with a count of 1.
        int count = 1;
        int position = start;
        Pools.Pool pool = (Pools.Pool) this.target;
        for (int i = 1; i < op.c; ++i) {
            int opPos = updatePositionAfterOps(continuedOffset * i + op.b, op.a);
            boolean shouldContinue;
            int type2 = op.a;
            if (type2 == 2) {
                // A run continues while a remove maps to the same translated position, or an
                // update maps to the next one.
                shouldContinue = opPos == position;
            } else if (type2 == 4) {
                shouldContinue = opPos == position + 1;
            } else {
                shouldContinue = false;
            }
            if (shouldContinue) {
                ++count;
            } else {
                // Example: update b=5 c=3 whose items map to 5, 6 and 9. The run (5, 2) is
                // dispatched at offset 5, offset then moves to 7, and the final run (9, 1) is
                // dispatched at 7.
                d0.a_2 updateOp = obtainUpdateOp(type2, position, count);
                dispatchFirstPass(updateOp, offset);
                pool.release(updateOp);
                if (op.a == 4) {
                    offset += count;
                }
                position = opPos;
                count = 1;
            }
        }
        // The original op is returned to the pool before the last run is dispatched, so the caller
        // must not reuse op afterwards.
        pool.release(op);
        if (count > 0) {
            d0.a_2 updateOp = obtainUpdateOp(op.a, position, count);
            dispatchFirstPass(updateOp, offset);
            pool.release(updateOp);
        }
    }

    /**
     * The second argument, not op.b, is the start position handed to the dispatcher or the
     * RecyclerView. Add and move ops are rejected.
     */
    public void dispatchFirstPass(d0.a_2 op, int addedCount) {
        d0.x_2 dispatcher = (d0.x_2) this.handler;
        dispatcher.dispatchUpdate(op);
        int type = op.a;
        if (type == 4) {
            dispatcher.markViewHoldersUpdated(addedCount, op.c);
        } else if (type == 2) {
            int itemCount = op.c;
            RecyclerView recyclerView = dispatcher.recyclerView;
            recyclerView.offsetPositionRecordsForRemove(addedCount, itemCount, true);
            recyclerView.mItemsAddedOrRemoved = true;
            recyclerView.mState.mDeletedInvisibleItemCountSincePreviousLayout += itemCount;
        } else {
            throw new IllegalArgumentException("only remove and update ops can be dispatched in first pass");
        }
    }

    /**
     * Carries position forward through the ops in store from startOpIndex on. It returns -1 when a
     * remove covers the position, and update ops never change it.
     */
    public int findPositionOffset(int position, int startOpIndex) {
        ArrayList list = (ArrayList) this.store;
        int count = list.size();
        for (int i = startOpIndex; i < count; ++i) {
            d0.a_2 op = (d0.a_2) list.get(i);
            int type = op.a;
            // For a move, a position equal to the source jumps to the destination. Otherwise it
            // drops by one if the source was before it, then rises by one if the destination is at
            // or before the adjusted value. Example: move 1 to 4 with position 3 gives 2.
            if (type == 8) {
                int start = op.b;
                if (start == position) {
                    position = op.c;
                } else {
                    if (start < position) {
                        --position;
                    }
                    if (op.c <= position) {
                        ++position;
                    }
                }
            } else {
                int start = op.b;
                // Example: position 5 through remove b=2 c=2 becomes 3, and then through add b=1
                // c=4 becomes 7.
                if (start <= position) {
                    if (type == 2) {
                        int len = op.c;
                        if (position < start + len) return -1;
                        position -= len;
                    } else if (type == 1) {
                        position += op.c;
                    }
                }
            }
        }
        return position;
    }

    /**
     * Walks store from the newest op to the oldest, turning position back into pre-op coordinates.
     * At the same time it shifts later ops by one to account for an add (type 1) or remove (type
     * 2) at that position. Type 4 only translates and leaves the ops unchanged.
     */
    public int updatePositionAfterOps(int position, int type) {
        ArrayList list = (ArrayList) this.store;
        int i = list.size() - 1;
        while (i >= 0) {
            d0.a_2 op = (d0.a_2) list.get(i);
            int opType = op.a;
            if (opType == 8) {
                int from;
                int to;
                if (op.b < op.c) {
                    from = op.b;
                    to = op.c;
                } else {
                    from = op.c;
                    to = op.b;
                }
                // When the position lies inside a move's range, whichever end is the larger gets
                // adjusted. The position moves by one toward it.
                if (position >= from && position <= to) {
                    if (from == op.b) {
                        if (type == 1) {
                            op.c = op.c + 1;
                        } else if (type == 2) {
                            op.c = op.c - 1;
                        }
                        ++position;
                    } else {
                        if (type == 1) {
                            op.b = op.b + 1;
                        } else if (type == 2) {
                            op.b = op.b - 1;
                        }
                        --position;
                    }
                } else if (position < op.b) {
                    if (type == 1) {
                        op.b = op.b + 1;
                        op.c = op.c + 1;
                    } else if (type == 2) {
                        op.b = op.b - 1;
                        op.c = op.c - 1;
                    }
                }
            } else {
                // Ops at or before the position undo their effect. Example: with an add b=2 c=3,
                // position 6 maps back to 3. An op starting after the position instead has its
                // start shifted by one.
                if (op.b <= position) {
                    if (opType == 1) {
                        position -= op.c;
                    } else if (opType == 2) {
                        position += op.c;
                    }
                } else if (type == 1) {
                    op.b = op.b + 1;
                } else if (type == 2) {
                    op.b = op.b - 1;
                }
            }
            --i;
        }
        // Iterating backwards keeps indices valid while removing. Ops shrunk to zero or fewer
        // items, and moves whose ends now match or whose destination is negative, are dropped and
        // recycled.
        for (int j = list.size() - 1; j >= 0; --j) {
            d0.a_2 op = (d0.a_2) list.get(j);
            Pools.Pool opPool = (Pools.Pool) this.target;
            if (op.a == 8) {
                if (op.c == op.b || op.c < 0) {
                    list.remove(j);
                    opPool.release(op);
                }
            } else if (op.c <= 0) {
                list.remove(j);
                opPool.release(op);
            }
        }
        return position;
    }

    public d0.a_2 obtainUpdateOp(int cmd, int startPosition, int itemCount) {
        // A null result from the pool means it has nothing to reuse, so a fresh op is made. Both
        // paths overwrite all three fields.
        d0.a_2 op = (d0.a_2) ((Pools.Pool) this.target).acquire();
        if (op == null) {
            op = new d0.a_2();
            op.a = cmd;
            op.b = startPosition;
            op.c = itemCount;
            return op;
        }
        op.a = cmd;
        op.b = startPosition;
        op.c = itemCount;
        return op;
    }

    public void recycleOps(ArrayList list) {
        int count = list.size();
        for (int i = 0; i < count; ++i) {
            d0.a_2 op = (d0.a_2) list.get(i);
            ((Pools.Pool) this.target).release(op);
        }
        // Clearing after recycling keeps the same op from sitting in both the list and the pool.
        list.clear();
    }

    /**
     * Request role: starts with an empty entries map, method "GET" and a fresh header builder. The
     * URL and body stay null until set.
     */
    public UpdateOpHelper() {
        this.headers = new LinkedHashMap<>();
        this.method = "GET";
        this.store = new Headers.Builder();
    }

    public void addHeader(String name, String value) {
        Headers.Builder headerBuilder = (Headers.Builder) this.store;
        // The name is checked alone, then together with the value, before the builder is touched.
        // The builder then receives removeAll(name) followed by add(name, value), in that order.
        k2.d_2.c(name);
        k2.d_2.e(value, name);
        headerBuilder.removeAll(name);
        headerBuilder.add(name, value);
    }

    public void setMethod(String method, RequestBody body) {
        // An empty method throws before the body is considered.
        if (method.length() <= 0) {
            throw new IllegalArgumentException("method.isEmpty() == true");
        }
        if (body == null) {
            // A null body is refused for these five methods, and a non-null body is refused
            // whenever HttpMethod.permitsRequestBody returns false. Passing a null body therefore also clears any
            // earlier one.
            if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH") || method.equals("PROPPATCH") || method.equals("REPORT")) {
                throw new IllegalArgumentException("method " + method + " must have a request body.");
            }
        } else if (!HttpMethod.permitsRequestBody(method)) {
            throw new IllegalArgumentException("method " + method + " must not have a request body.");
        }
        this.method = method;
        this.handler = body;
    }

    public Request build() {
        HttpUrl url = (HttpUrl) this.target;
        // The URL has no default and must be set before build is called.
        if (url == null) {
            throw new IllegalStateException("url == null");
        }
        String method = (String) this.method;
        Headers builtHeaders = ((Headers.Builder) this.store).build();
        RequestBody body = (RequestBody) this.handler;
        Map entries = (LinkedHashMap) this.headers;
        Map immutableEntries;
        // An empty map is swapped for the shared empty map. Otherwise a copy is wrapped
        // unmodifiable, so later changes to headers do not reach a request already built.
        if (entries.isEmpty()) {
            immutableEntries = MapsKt.emptyMap();
        } else {
            immutableEntries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
        }
        return new Request(url, method, builtHeaders, body, immutableEntries);
    }

    public OcrResult detect(Bitmap bitmap) throws OcrException {
        // Works on an ARGB_8888 copy, so the caller's Bitmap and its config are left untouched.
        Bitmap bmp32 = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        Mat rgbMat = new Mat(bmp32.getHeight(), bmp32.getWidth(), CvType.CV_8UC4);
        Mat bgrMat = new Mat();
        try {
            Utils.bitmapToMat(bmp32, rgbMat);
            Imgproc.cvtColor(rgbMat, bgrMat, Imgproc.COLOR_RGBA2BGR);
        } catch (Throwable t) {
            // On a conversion failure all three native objects are released before the throwable
            // is rethrown.
            try {
                bgrMat.release();
                throw t;
            } finally {
                bmp32.recycle();
                rgbMat.release();
            }
        }
        // The copy and the first Mat are freed before detection, and the converted Mat is freed
        // after it even if detection throws.
        bmp32.recycle();
        rgbMat.release();
        try {
            return runDetection(bgrMat);
        } finally {
            bgrMat.release();
        }
    }

    /**
     * Pipeline role: the engine must initialize here. If it throws, the engine is closed so its
     * resources are not left open, and the original error propagates.
     */
    public UpdateOpHelper(Context context, OcrConfig config, ModelConfig appConfig, ImageResizeTask task) throws OcrException, OrtException {
        this.target = config;
        this.method = task;
        OcrEngine engine = new OcrEngine(context, appConfig);
        this.store = engine;
        Object dict;
        try {
            engine.initialize();
            dict = engine.characterDictionary;
        } catch (Throwable t) {
            ((OcrEngine) this.store).close();
            throw t;
        }
        // Detection gets the config and recognition gets the dictionary read just after
        // initialize.
        this.handler = new EngineStage(engine, 19, config);
        this.headers = new EngineStage(engine, 20, dict);
    }

    /**
     * Runs in three phases: resize and detect, order the boxes, then crop and recognize in
     * batches. Cancellation is checked at the start, after detection and before each batch.
     */
    public OcrResult runDetection(Mat image) throws OcrException {
        try {
            long detStartTime = System.currentTimeMillis();
            ImageResizeTask cancel = (ImageResizeTask) this.method;
            if ((Boolean) cancel.invoke()) {
                throw new CancellationException();
            }
            EngineStage detector = (EngineStage) this.handler;
            // The resize task uses the detection stage and yields the tensor data and shape, plus
            // the width and height used for scaling.
            ImageResizeTask resizeTask = new ImageResizeTask(image, 1, detector);
            long prepStartTime = System.currentTimeMillis();
            PreprocessResult resizeResult = (PreprocessResult) resizeTask.invoke();
            long preprocessMs = System.currentTimeMillis() - prepStartTime;
            long startTime = System.currentTimeMillis();
            OcrEngine pipeline = detector.engine;
            float[] tensorData = resizeResult.data;
            long[] tensorShape = resizeResult.shape;
            OrtSession session = pipeline.detectionSession;
            // Both the session and the environment must exist, or an OcrException with code 2
            // tagged "detection" is thrown.
            if (session == null) {
                Exception err = new Exception("Session not initialized");
                throw new OcrException(2, "detection", err);
            }
            OrtEnvironment env = pipeline.environment;
            if (env == null) {
                Exception err = new Exception("Environment not initialized");
                throw new OcrException(2, "detection", err);
            }
            Pair res = OcrEngine.runInference(env, session, pipeline.detectionInputName, tensorData, tensorShape, "detection");
            float[] probMapData = (float[]) res.getFirst();
            long[] probMapShape = (long[]) res.getSecond();
            long inferenceMs = System.currentTimeMillis() - startTime;
            long postStartTime = System.currentTimeMillis();
            OcrConfig detOpts = (OcrConfig) detector.argument;
            float threshold = detOpts.threshold;
            float unclipRatio = detOpts.unclipRatio;
            int maxCandidates = detOpts.maxCandidates;
            String scoreMode = detOpts.scoreMode;
            // Only "quad" box_type is handled, and any other value throws.
            if (!detOpts.boxType.equals("quad")) {
                throw new IllegalArgumentException("Only DBPostProcess box_type=quad is supported");
            }
            // The output map is read as shape [.., .., height, width]. Example: an image width of
            // 1280 against a map width of 640 gives scalingX 2.0.
            int mapHeight = (int) probMapShape[2];
            int mapWidth = (int) probMapShape[3];
            int imgW = resizeResult.width;
            int imgH = resizeResult.height;
            double scalingX = ((double) imgW) / mapWidth;
            double scalingY = ((double) imgH) / mapHeight;
            String scoreModeLowercase = scoreMode.toLowerCase(Locale.ROOT);
            Mat probMapMat = new Mat(mapHeight, mapWidth, CvType.CV_32FC1);
            int binaryType = CvType.CV_8UC1;
            Mat binaryMap = new Mat(mapHeight, mapWidth, binaryType);
            ArrayList contours = new ArrayList<>();
            Mat hierarchy = new Mat();
            Mat contourSource = binaryMap;
            List filteredRegions = new ArrayList<>();
            try {
                probMapMat.put(0, 0, probMapData);
                Mat tmp = new Mat();
                try {
                    // The map is thresholded into a temporary Mat and then converted into
                    // binaryMap's type. The temporary Mat is released even if conversion fails.
                    Imgproc.threshold(probMapMat, tmp, threshold, 255, Imgproc.THRESH_BINARY);
                    tmp.convertTo(binaryMap, binaryType);
                } finally {
                    tmp.release();
                }
                // With dilation enabled, contours come from a dilated copy. That copy is released
                // in the outer finally because contourSource no longer equals binaryMap.
                if (detOpts.useDilation) {
                    Mat kernel = Mat.ones(2, 2, binaryType);
                    try {
                        Mat dilated = new Mat();
                        Imgproc.dilate(binaryMap, dilated, kernel);
                        contourSource = dilated;
                    } finally {
                        kernel.release();
                    }
                }
                Imgproc.findContours(contourSource, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
                // At most maxCandidates contours are examined, in the order the contour search
                // returned them.
                int candidateCount = Math.min(contours.size(), maxCandidates);
                for (int j = 0; j < candidateCount; ++j) {
                    MatOfPoint contour = (MatOfPoint) contours.get(j);
                    Point[] contourPoints = contour.toArray();
                    Point[] pointsCopy = Arrays.copyOf(contourPoints, contourPoints.length);
                    MatOfPoint2f polygon = new MatOfPoint2f();
                    polygon.fromArray(pointsCopy);
                    RotatedRect minRect;
                    try {
                        minRect = Imgproc.minAreaRect(polygon);
                    } finally {
                        polygon.release();
                    }
                    Size rectSize = minRect.size;
                    // Regions whose minimum-area rectangle has a side under 3 map pixels are
                    // skipped before scoring.
                    if (Math.min(rectSize.width, rectSize.height) < 3.0) {
                        continue;
                    }
                    Point[] rectVertices = new Point[4];
                    for (int k = 0; k < 4; ++k) rectVertices[k] = new Point();
                    minRect.points(rectVertices);
                    List rectPoints = k2.d_2.K(rectVertices);

                    float score;
                    // "slow" is matched case-insensitively and scores the full contour. Any other
                    // mode scores the four rectangle corners.
                    if (scoreModeLowercase.equals("slow")) {
                        List contourPointsList = Arrays.asList(contour.toArray());
                        score = BoxGeometry.boxScore(probMapMat, contourPointsList);
                    } else {
                        score = BoxGeometry.boxScore(probMapMat, rectPoints);
                    }
                    if (score < detOpts.boxThreshold) {
                        continue;
                    }
                    // Boxes passing boxThreshold are expanded by unclipRatio, then must still have
                    // a short side of at least 5 map pixels.
                    List clippedPoints = Unclipper.unclip(rectPoints, unclipRatio);
                    MatOfPoint2f unclippedPolygon = new MatOfPoint2f();
                    RotatedRect clippedRect;
                    try {
                        unclippedPolygon.fromArray((Point[]) clippedPoints.toArray(new Point[0]));
                        clippedRect = Imgproc.minAreaRect(unclippedPolygon);
                    } finally {
                        unclippedPolygon.release();
                    }
                    Size clippedSize = clippedRect.size;
                    if (Math.min(clippedSize.width, clippedSize.height) < 5.0) {
                        continue;
                    }
                    Point[] finalVertices = new Point[4];
                    for (int k = 0; k < 4; ++k) finalVertices[k] = new Point();
                    clippedRect.points(finalVertices);
                    PointF[] scaledPoints = new PointF[4];
                    List sortedVertices = k2.d_2.K(finalVertices);
                    // Corners are scaled from map to image coordinates, with the image size passed
                    // along.
                    scaledPoints[0] = BoxGeometry.scalePoint((Point) sortedVertices.get(0), scalingX, scalingY, imgW, imgH);
                    scaledPoints[1] = BoxGeometry.scalePoint((Point) sortedVertices.get(1), scalingX, scalingY, imgW, imgH);
                    scaledPoints[2] = BoxGeometry.scalePoint((Point) sortedVertices.get(2), scalingX, scalingY, imgW, imgH);
                    scaledPoints[3] = BoxGeometry.scalePoint((Point) sortedVertices.get(3), scalingX, scalingY, imgW, imgH);
                    List clockwiseQuad = ArraysKt.asList(scaledPoints);

                    float deltaX1 = ((PointF) clockwiseQuad.get(1)).x - ((PointF) clockwiseQuad.get(0)).x;
                    float deltaY1 = ((PointF) clockwiseQuad.get(1)).y - ((PointF) clockwiseQuad.get(0)).y;
                    float firstSideLength = (float) Math.hypot(deltaX1, deltaY1);

                    float deltaX2 = ((PointF) clockwiseQuad.get(3)).x - ((PointF) clockwiseQuad.get(0)).x;
                    float deltaY2 = ((PointF) clockwiseQuad.get(3)).y - ((PointF) clockwiseQuad.get(0)).y;
                    float secondSideLength = (float) Math.hypot(deltaX2, deltaY2);
                    // Both sides leaving point 0 must be longer than 3 pixels after scaling for
                    // the box to be kept.
                    if (!(firstSideLength <= 3.0F) && !(secondSideLength <= 3.0F)) {
                        filteredRegions.add(new TextBox(clockwiseQuad));
                    }
                }
            } finally {
                // Every native Mat made in this phase is released here, including each contour,
                // whether or not an exception occurred.
                hierarchy.release();
                if (contourSource != binaryMap) {
                    contourSource.release();
                }
                for (MatOfPoint contour : (ArrayList<MatOfPoint>) contours) {
                    contour.release();
                }
                binaryMap.release();
                probMapMat.release();
            }
            long postprocessMs = System.currentTimeMillis() - postStartTime;
            // Detection time is the sum of the three measured phases, not wall-clock time since
            // detStartTime.
            long detMs = (preprocessMs + inferenceMs) + postprocessMs;
            List detShape = ArraysKt.asList(new Integer[]{1, 3, (int) tensorShape[2], (int) tensorShape[3]});
            if ((Boolean) cancel.invoke()) {
                throw new CancellationException();
            }
            OcrEngine store = (OcrEngine) this.store;
            // With no boxes, recognition is skipped and every recognition count and time is 0.
            // One empty list stands in for the text, shape and time lists.
            if (filteredRegions.isEmpty()) {
                long totalMs = System.currentTimeMillis() - detStartTime;
                List p = CollectionsKt.emptyList();
                return new OcrResult(p, detMs, 0L, totalMs, 0, preprocessMs, inferenceMs, postprocessMs, 0L, 0L, 0L, 0L, store.initTimeMs, detShape, p, p);
            }
            if (filteredRegions.size() > 1) {
                // Boxes are sorted by BoxSortKeys.PRIMARY and then SECONDARY before the line
                // fix-up below.
                filteredRegions = CollectionsKt.toMutableList((Collection) filteredRegions);
                Function1[] sortKeys = {BoxSortKeys.PRIMARY, BoxSortKeys.SECONDARY};
                Comparator comparingCompat = ComparisonsKt.compareBy(sortKeys);
                if (filteredRegions.size() > 1) {
                    Collections.sort(filteredRegions, comparingCompat);
                }
                // boxes whose top-left corners lie within 10 px vertically are ordered left to right
                int last = filteredRegions.size() - 1;
                // Each box bubbles left through adjacent swaps and stops at the first neighbour
                // that fails either test. Example: a box at y 105, x 50 moves ahead of one at y
                // 100, x 300.
                for (int i2 = 0; i2 < last; ++i2) {
                    for (int j = i2; j >= 0; --j) {
                        TextBox nextBox = (TextBox) filteredRegions.get(j + 1);
                        TextBox currentBox = (TextBox) filteredRegions.get(j);
                        if (!(Math.abs(((PointF) nextBox.points.get(0)).y - ((PointF) currentBox.points.get(0)).y) < 10.0F)
                                || !(((PointF) nextBox.points.get(0)).x < ((PointF) currentBox.points.get(0)).x)) {
                            break;
                        }
                        filteredRegions.set(j, nextBox);
                        filteredRegions.set(j + 1, currentBox);
                    }
                }
            }
            ArrayList allText = new ArrayList<>();
            ArrayList allBatchShapes = new ArrayList<>();
            ArrayList allBatchTimes = new ArrayList<>();
            OcrConfig recOptions = (OcrConfig) this.target;
            int batchSize = recOptions.batchSize;
            // A batch size below 1 is raised to 1, so every pass takes at least one box and the
            // loop ends.
            if (batchSize < 1) batchSize = 1;
            long sumBatchMs = 0L;
            long sumPreprocess = 0L;
            long sumInference = 0L;
            long sumPostprocess = 0L;
            int i1 = 0;
            while (i1 < filteredRegions.size()) {
                if ((Boolean) cancel.invoke()) {
                    throw new CancellationException();
                }
                ArrayList batchMats = new ArrayList<>();
                ArrayList batchMatIndices = new ArrayList<>();
                // i1 is shared with the outer loop, so each batch resumes where the previous one
                // stopped and holds at most batchSize crops.
                for (; i1 < filteredRegions.size() && batchMats.size() < batchSize; ++i1) {
                    TextBox regionBox = (TextBox) filteredRegions.get(i1);
                    Iterable boxPoints = regionBox.points;
                    ArrayList cvVertices = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(boxPoints, 10));
                    for (PointF p : (Iterable<PointF>) boxPoints) {
                        float x = p.x;
                        double y = p.y;
                        cvVertices.add(new Point(x, y));
                    }
                    MatOfPoint2f contourPolygon = new MatOfPoint2f();
                    contourPolygon.fromArray((Point[]) cvVertices.toArray(new Point[0]));
                    RotatedRect cropRect = Imgproc.minAreaRect(contourPolygon);
                    contourPolygon.release();
                    Point[] srcVertices = new Point[4];
                    for (int k = 0; k < 4; ++k) srcVertices[k] = new Point();
                    cropRect.points(srcVertices);
                    List srcVerticesList = k2.d_2.K(srcVertices);
                    // Crop width and height are the longer of each pair of opposite sides of the
                    // box's minimum-area rectangle, and each is at least 1. Example: sides 100 and
                    // 98 give a width of 100.
                    double w1 = Math.hypot(((Point) srcVerticesList.get(0)).x - ((Point) srcVerticesList.get(1)).x,
                            ((Point) srcVerticesList.get(0)).y - ((Point) srcVerticesList.get(1)).y);
                    double w2 = Math.hypot(((Point) srcVerticesList.get(2)).x - ((Point) srcVerticesList.get(3)).x,
                            ((Point) srcVerticesList.get(2)).y - ((Point) srcVerticesList.get(3)).y);
                    double h1 = Math.hypot(((Point) srcVerticesList.get(0)).x - ((Point) srcVerticesList.get(3)).x,
                            ((Point) srcVerticesList.get(0)).y - ((Point) srcVerticesList.get(3)).y);
                    double h2 = Math.hypot(((Point) srcVerticesList.get(1)).x - ((Point) srcVerticesList.get(2)).x,
                            ((Point) srcVerticesList.get(1)).y - ((Point) srcVerticesList.get(2)).y);
                    int cropWidth = (int) Math.max(w1, w2);
                    if (cropWidth < 1) cropWidth = 1;
                    int cropHeight = (int) Math.max(h1, h2);
                    if (cropHeight < 1) cropHeight = 1;
                    MatOfPoint2f srcQuad = new MatOfPoint2f();
                    srcQuad.fromArray((Point[]) srcVerticesList.toArray(new Point[0]));
                    MatOfPoint2f dstQuad = new MatOfPoint2f();
                    Point[] dstVertices = new Point[4];
                    dstVertices[0] = new Point(0.0, 0.0);
                    double dstWidth = cropWidth;
                    dstVertices[1] = new Point(dstWidth, 0.0);
                    double dstHeight = cropHeight;
                    dstVertices[2] = new Point(dstWidth, dstHeight);
                    dstVertices[3] = new Point(0.0, dstHeight);
                    dstQuad.fromArray((Point[]) ArraysKt.asList(dstVertices).toArray(new Point[0]));
                    // Maps the rectangle's corners onto an axis-aligned cropWidth by cropHeight
                    // rectangle and warps the source image into it.
                    Mat perspectiveMatrix = Imgproc.getPerspectiveTransform(srcQuad, dstQuad);
                    srcQuad.release();
                    dstQuad.release();
                    Mat croppedMat = new Mat(cropHeight, cropWidth, CvType.CV_8UC3);
                    Imgproc.warpPerspective(image, croppedMat, perspectiveMatrix, new Size(dstWidth, dstHeight), Imgproc.INTER_CUBIC, Core.BORDER_REPLICATE);
                    perspectiveMatrix.release();
                    // When rows over cols reaches 1.5, the crop is replaced by its copy rotated 90
                    // degrees counter-clockwise and the original is freed.
                    if (((double) croppedMat.rows() / croppedMat.cols()) >= 1.5) {
                        Mat rotatedMat = new Mat();
                        Core.rotate(croppedMat, rotatedMat, Core.ROTATE_90_COUNTERCLOCKWISE);
                        croppedMat.release();
                        croppedMat = rotatedMat;
                    }
                    // Empty crops are freed and skipped. batchMatIndices records each kept crop's
                    // box index, so results still map back to the right box.
                    if (croppedMat.rows() > 0 && croppedMat.cols() > 0) {
                        batchMats.add(croppedMat);
                        batchMatIndices.add(Integer.valueOf(i1));
                    } else {
                        croppedMat.release();
                    }
                }
                try {
                    if (!batchMats.isEmpty()) {
                        RecognitionResult batchResult = ((EngineStage) this.headers).recognize(batchMats);
                        ArrayList texts = batchResult.texts;
                        sumPreprocess += batchResult.preprocessMs;
                        sumInference += batchResult.inferenceMs;
                        sumPostprocess += batchResult.postprocessMs;
                        long batchMs = batchResult.timeMs;
                        sumBatchMs += batchMs;
                        allBatchShapes.add(batchResult.inputShape);
                        // Per-batch times are only recorded when each batch holds a single crop.
                        if (batchSize == 1) allBatchTimes.add(Long.valueOf(batchMs));
                        int resultCount = texts.size();
                        for (int resultIdx = 0; resultIdx < resultCount; ++resultIdx) {
                            int regionIdx = ((Number) batchMatIndices.get(resultIdx)).intValue();
                            Pair textResult = (Pair) texts.get(resultIdx);
                            String recognizedText = (String) textResult.getFirst();
                            float confidenceScore = ((Number) textResult.getSecond()).floatValue();
                            // Results scoring below dropScore are discarded, so the returned count
                            // can be less than the number of boxes.
                            if (confidenceScore >= recOptions.dropScore) {
                                TextBox textRegion = (TextBox) filteredRegions.get(regionIdx);
                                allText.add(new TextLine(textRegion, recognizedText, confidenceScore));
                            }
                        }
                    }
                } finally {
                    // Crops are released after every batch, even when recognition throws.
                    for (Mat mat : (ArrayList<Mat>) batchMats) {
                        mat.release();
                    }
                }
            }
            long totalPipelineMs = System.currentTimeMillis() - detStartTime;
            // Overhead is whatever wall-clock time is left after detection and summed recognition
            // time.
            long overheadMs = totalPipelineMs - detMs - sumBatchMs;
            return new OcrResult(allText, detMs, sumBatchMs, totalPipelineMs, allText.size(), preprocessMs, inferenceMs, postprocessMs,
                    sumPreprocess, sumInference, sumPostprocess, overheadMs, store.initTimeMs, detShape, allBatchShapes, allBatchTimes);
        } catch (Throwable t) {
            // Any throwable, checked or not, propagates unchanged, including CancellationException
            // and OcrException.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable unchanged without declaring its checked type.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast unchecked, so nothing is wrapped. The RuntimeException return
        // type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
