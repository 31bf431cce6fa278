/*
 * Loads two bundled ONNX models from the app assets, checks each against a fixed SHA-256 digest,
 * and opens a detection session and a recognition session in a shared ONNX Runtime environment.
 * initialize must run first; it also records each model's first input name and reads the
 * recognition dictionary from the recognition model's custom metadata. runInference wraps a float
 * array in a tensor, runs one session, and copies the first output into a new array with its
 * shape, closing native tensors and results on every path. close releases both sessions and clears
 * the environment reference.
 */
package ocr;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;

import errors.OcrException;

import java.io.InputStream;
import java.nio.FloatBuffer;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class OcrEngine {
    public final Context context;
    public OrtEnvironment environment;
    public OrtSession detectionSession = null;
    public OrtSession recognitionSession = null;
    /**
     * Both input names stay "x" until initialize replaces them with the first name each session
     * declares.
     */
    public String detectionInputName = "x";
    public String recognitionInputName = "x";
    public Object characterDictionary = CollectionsKt.emptyList();
    /**
     * Set only when initialize reaches its last step, so it stays 0 after a failed start.
     */
    public long initTimeMs = 0;

    public OcrEngine(Context context, config.ModelConfig config) {
        this.context = context;
    }

    public final void initialize() throws OcrException, OrtException {
        long startTimeMs = System.currentTimeMillis();
        this.environment = OrtEnvironment.getEnvironment();
        OrtSession.SessionOptions sessionOptions = new OrtSession.SessionOptions();
        sessionOptions.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
        sessionOptions.setIntraOpNumThreads(2);
        try {
            OrtEnvironment ortEnvironment = this.environment;
            if (ortEnvironment == null) {
                throw new OcrException(2, "OCR", new Exception("Environment not initialized"));
            }
            // Both models are read and verified before any session is created, so a bad asset
            // fails before native sessions exist.
            byte[] detectionModel = loadModel("innote-ocr/ch_PP-OCRv5_det_mobile.onnx");
            byte[] recognitionModel = loadModel("innote-ocr/ch_PP-OCRv5_rec_mobile.onnx");
            try {
                this.detectionSession = ortEnvironment.createSession(detectionModel, sessionOptions);
            } catch (Throwable e) {
                throw new OcrException(2, "detection", e);
            }
            try {
                this.recognitionSession = ortEnvironment.createSession(recognitionModel, sessionOptions);
            } catch (Throwable e) {
                // If the second session fails, the first is closed and cleared so the engine never
                // holds just one of the pair.
                if (this.detectionSession != null) {
                    this.detectionSession.close();
                }
                this.detectionSession = null;
                throw new OcrException(2, "recognition", e);
            }
            try {
                Intrinsics.checkNotNull(this.detectionSession);
                // Only the first name the iterator yields is used; any further inputs are ignored.
                Object firstInput = this.detectionSession.getInputNames().iterator().next();
                Intrinsics.checkNotNull(firstInput);
                this.detectionInputName = (String) firstInput;
            } catch (Throwable e) {
                throw new OcrException(2, "detection", e);
            }
            try {
                Intrinsics.checkNotNull(this.recognitionSession);
                Object firstInput = this.recognitionSession.getInputNames().iterator().next();
                Intrinsics.checkNotNull(firstInput);
                this.recognitionInputName = (String) firstInput;
            } catch (Throwable e) {
                throw new OcrException(2, "recognition", e);
            }
            Intrinsics.checkNotNull(this.recognitionSession);
            // The dictionary comes from the metadata key "character"; a model without that key
            // stops initialization with an OcrException.
            String characters = (String) this.recognitionSession.getMetadata().getCustomMetadata().get("character");
            if (characters == null) {
                throw new OcrException("Recognition model has no embedded character dictionary");
            }
            // One character per line, followed by a trailing space entry.
            List dictionary = CollectionsKt.plus(StringsKt.split(characters, new char[]{'\n'}, false, 0), CollectionsKt.listOf(" "));
            this.characterDictionary = dictionary;
            if (dictionary.isEmpty()) {
                throw new OcrException("Empty recognition dictionary");
            }
            this.initTimeMs = System.currentTimeMillis() - startTimeMs;
        } finally {
            // Session options are closed on every path, including after any OcrException thrown
            // above.
            sessionOptions.close();
        }
    }

    /**
     * Reads the whole asset into memory, closes the stream, then picks the expected digest by the
     * file name. Only the two known model names are accepted; any other name, a digest mismatch or
     * a read failure is caught below and rethrown as an OcrException reading "Model not found: "
     * plus the path.
     */
    public final byte[] loadModel(String filename) throws OcrException {
        try {
            InputStream inputStream = this.context.getAssets().open(filename);
            byte[] modelBytes;
            try {
                Intrinsics.checkNotNull(inputStream);
                modelBytes = ByteStreamsKt.readBytes(inputStream);
            } catch (Throwable e) {
                // The stream is closed on the failure path here and on the success path below,
                // before the name is checked.
                CloseableKt.closeFinally(inputStream, e);
                throw e;
            }
            CloseableKt.closeFinally(inputStream, null);
            String modelName = StringsKt.substringAfterLast(filename, '/', filename);
            String expected;
            if (modelName.equals("ch_PP-OCRv5_det_mobile.onnx")) {
                expected = "4d97c44a20d30a81aad087d6a396b08f786c4635742afc391f6621f5c6ae78ae";
            } else {
                if (!modelName.equals("ch_PP-OCRv5_rec_mobile.onnx")) {
                    throw new IllegalArgumentException("Unknown bundled OCR model");
                }
                expected = "5825fc7ebf84ae7a412be049820b4d86d77620f204a041697b0494669b1742c5";
            }
            // Verify the bundled model against its known SHA-256 digest.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(modelBytes);
            Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
            // A match returns the bytes; a mismatch throws, which the outer catch turns into an
            // OcrException.
            if (ArraysKt.joinToString(digest, "", "", "", -1, "...", HexFormatter.INSTANCE).equals(expected)) {
                return modelBytes;
            }
            throw new IllegalArgumentException("OCR model integrity mismatch");
        } catch (Throwable e) {
            throw new OcrException("Model not found: ".concat(filename), e);
        }
    }

    /**
     * Nested finally blocks make sure the recognition session is closed and every field cleared
     * even if closing the detection session throws; a second call finds null fields and closes
     * nothing.
     */
    public final void close() throws OrtException {
        try {
            if (this.detectionSession != null) {
                this.detectionSession.close();
            }
        } finally {
            this.detectionSession = null;
            try {
                if (this.recognitionSession != null) {
                    this.recognitionSession.close();
                }
            } finally {
                this.recognitionSession = null;
                this.environment = null;
            }
        }
    }

    /**
     * Static, so the caller supplies environment and session and no engine fields are touched. The
     * shape describes how data is laid out: a shape of {1, 3, 32, 320} means data holds 1*3*32*320
     * = 30720 floats. Every failure is rethrown as an OcrException carrying the caller's stage
     * label.
     */
    public static Pair runInference(OrtEnvironment environment, OrtSession session, String inputName, float[] data, long[] shape, String stage) throws OcrException {
        OnnxTensor inputTensor;
        try {
            inputTensor = OnnxTensor.createTensor(environment, FloatBuffer.wrap(data), shape);
        } catch (Throwable e) {
            throw new OcrException(1, stage, e);
        }
        OrtSession.Result result;
        try {
            Map inputs = Collections.singletonMap(inputName, inputTensor);
            Intrinsics.checkNotNullExpressionValue(inputs, "singletonMap(...)");
            result = session.run(inputs);
        } catch (Throwable e) {
            // The input tensor is closed before the exception leaves; on success it is closed
            // right after run, since the output no longer needs it.
            try {
                throw new OcrException(1, stage, e);
            } finally {
                inputTensor.close();
            }
        }
        inputTensor.close();
        Pair output;
        try {
            // Only the first declared output is read; if the result lacks it,
            // MissingOutputSupplier's exception is thrown and wrapped with the stage.
            Object outputName = session.getOutputNames().iterator().next();
            OnnxValue onnxValue = (OnnxValue) result.get((String) outputName).orElseThrow(new MissingOutputSupplier());
            OnnxTensor onnxTensor = onnxValue instanceof OnnxTensor ? (OnnxTensor) onnxValue : null;
            if (onnxTensor == null) {
                throw new Exception("Output is not an ONNX tensor");
            }
            FloatBuffer floatBuffer = onnxTensor.getFloatBuffer();
            Intrinsics.checkNotNullExpressionValue(floatBuffer, "getFloatBuffer(...)");
            // Reading through a rewound duplicate starts at position zero without moving the
            // tensor's own buffer position, and remaining then covers the whole buffer.
            FloatBuffer floatBufferDuplicate = floatBuffer.duplicate();
            floatBufferDuplicate.rewind();
            float[] values = new float[floatBufferDuplicate.remaining()];
            floatBufferDuplicate.get(values);
            long[] outputShape = onnxTensor.getInfo().getShape();
            // Values are copied into a heap array so they stay valid after the result is closed.
            output = new Pair(values, outputShape);
        } catch (Throwable e) {
            try {
                throw new OcrException(1, stage, e);
            } finally {
                // The result is closed whether copying the output succeeds or fails.
                result.close();
            }
        }
        result.close();
        return output;
    }
}
