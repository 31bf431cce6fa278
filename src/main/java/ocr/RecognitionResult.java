/*
 * Immutable holder for one recognition run: the recognized texts, the time spent in each stage,
 * the overall time and the input shape. equals, hashCode and toString all use the same six fields.
 */
package ocr;

import java.util.ArrayList;

public final class RecognitionResult {
    public final long inferenceMs;
    public final ArrayList inputShape;
    public final long postprocessMs;
    public final long preprocessMs;
    public final ArrayList texts;
    public final long timeMs;

    /**
     * The given lists are kept as they are, not copied, so later changes to them show up in
     * equals, hashCode and toString.
     */
    public RecognitionResult(ArrayList texts, long preprocessMs, long inferenceMs, long postprocessMs, long timeMs, ArrayList inputShape) {
        this.texts = texts;
        this.preprocessMs = preprocessMs;
        this.inferenceMs = inferenceMs;
        this.postprocessMs = postprocessMs;
        this.timeMs = timeMs;
        this.inputShape = inputShape;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RecognitionResult)) {
            return false;
        }
        RecognitionResult recognitionResult = (RecognitionResult) obj;
        // Two results are equal only when the texts, all four timings and the input shape match.
        return this.texts.equals(recognitionResult.texts) && this.preprocessMs == recognitionResult.preprocessMs && this.inferenceMs == recognitionResult.inferenceMs && this.postprocessMs == recognitionResult.postprocessMs && this.timeMs == recognitionResult.timeMs && this.inputShape.equals(recognitionResult.inputShape);
    }

    @Override
    public final int hashCode() {
        // Builds the hash from the same six fields as equals, so equal results always produce
        // equal hash codes.
        return this.inputShape.hashCode() + (((((this.texts.hashCode() * 31 + Long.hashCode(this.preprocessMs)) * 31 + Long.hashCode(this.inferenceMs)) * 31 + Long.hashCode(this.postprocessMs)) * 31 + Long.hashCode(this.timeMs)) * 31);
    }

    @Override
    public final String toString() {
        return "RecognitionResult(texts=" + this.texts + ", preprocessMs=" + this.preprocessMs + ", inferenceMs=" + this.inferenceMs + ", postprocessMs=" + this.postprocessMs + ", timeMs=" + this.timeMs + ", inputShape=" + this.inputShape + ")";
    }
}
