/*
 * One recognition run of an image: the recognized lines, how long each stage took (detection with
 * its preprocess, inference and postprocess parts, recognition summed over its batches, overhead
 * and engine start), the detection input's shape, each recognition batch's shape and, for batches
 * of one, each batch's time.
 */
package ocr;

import java.util.List;

public final class OcrResult {
    public final List lines;
    public final long detectionMs;
    public final long recognitionMs;
    public final long totalMs;
    public final int lineCount;
    public final long detPreprocessMs;
    public final long detInferenceMs;
    public final long detPostprocessMs;
    public final long recPreprocessMs;
    public final long recInferenceMs;
    public final long recPostprocessMs;
    public final long overheadMs;
    public final long initMs;
    public final List detectionShape;
    public final List recognitionShapes;
    public final List recognitionBatchMs;

    public OcrResult(List lines, long detectionMs, long recognitionMs, long totalMs, int lineCount,
                     long detPreprocessMs, long detInferenceMs, long detPostprocessMs,
                     long recPreprocessMs, long recInferenceMs, long recPostprocessMs, long overheadMs,
                     long initMs, List detectionShape, List recognitionShapes, List recognitionBatchMs) {
        this.lines = lines;
        this.detectionMs = detectionMs;
        this.recognitionMs = recognitionMs;
        this.totalMs = totalMs;
        this.lineCount = lineCount;
        this.detPreprocessMs = detPreprocessMs;
        this.detInferenceMs = detInferenceMs;
        this.detPostprocessMs = detPostprocessMs;
        this.recPreprocessMs = recPreprocessMs;
        this.recInferenceMs = recInferenceMs;
        this.recPostprocessMs = recPostprocessMs;
        this.overheadMs = overheadMs;
        this.initMs = initMs;
        this.detectionShape = detectionShape;
        this.recognitionShapes = recognitionShapes;
        this.recognitionBatchMs = recognitionBatchMs;
    }
}
