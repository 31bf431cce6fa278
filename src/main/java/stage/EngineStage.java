/*
 * One stage of the OCR engine, holding what it needs as its value: the detection stage (19) the
 * config, the recognition stage (20) the character dictionary. recognize reads cropped lines:
 * each crop is resized to height 48, scaled to (x / 255 - 0.5) / 0.5 and padded into one batch as
 * wide as its widest crop (at least 320), the recognition model runs once, and each row of its
 * output is read by CTC greedy decoding (index 0 is the blank, i is dictionary[i - 1]). Texts come
 * back in input order, each with the mean probability of its characters.
 */
package stage;

import errors.OcrException;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import ocr.OcrEngine;
import ocr.RecognitionResult;
import state.Holder;

public final class EngineStage extends Holder {
    public static final int DETECTION = 19;
    public static final int RECOGNITION = 20;
    private static final int HEIGHT = 48;
    private static final int MIN_WIDTH = 320;

    public final OcrEngine engine;
    public final int kind;
    public final Object argument;

    public EngineStage(OcrEngine engine, int kind, Object argument) {
        super(argument);
        this.engine = engine;
        this.kind = kind;
        this.argument = argument;
    }

    /** The crop's width once scaled to HEIGHT, at least 1. */
    private static int scaledWidth(Mat crop) {
        return Math.max(1, (int) Math.ceil(HEIGHT * (double) crop.cols() / crop.rows()));
    }

    public RecognitionResult recognize(ArrayList crops) throws OcrException {
        long start = System.currentTimeMillis();
        if (engine.recognitionSession == null || engine.environment == null) {
            throw new OcrException(2, "recognition", new Exception("Session not initialized"));
        }
        int count = crops.size();
        int width = MIN_WIDTH;
        for (Object crop : crops) width = Math.max(width, scaledWidth((Mat) crop));
        int plane = HEIGHT * width;
        float[] batch = new float[count * 3 * plane];
        for (int index = 0; index < count; index++) {
            Mat crop = (Mat) crops.get(index);
            int cropWidth = scaledWidth(crop);
            Mat resized = new Mat();
            Imgproc.resize(crop, resized, new Size(cropWidth, HEIGHT));
            Mat floats = new Mat();
            resized.convertTo(floats, CvType.CV_32F);
            resized.release();
            ArrayList channels = new ArrayList();
            Core.split(floats, channels);
            floats.release();
            float[] values = new float[HEIGHT * cropWidth];
            for (int ch = 0; ch < 3; ch++) {
                Mat channel = (Mat) channels.get(ch);
                Core.multiply(channel, new Scalar(1 / 255.0), channel);
                Core.subtract(channel, new Scalar(0.5), channel);
                Core.divide(channel, new Scalar(0.5), channel);
                channel.get(0, 0, values);
                channel.release();
                int offset = (index * 3 + ch) * plane;
                for (int row = 0; row < HEIGHT; row++) {
                    System.arraycopy(values, row * cropWidth, batch, offset + row * width, cropWidth);
                }
            }
        }
        long[] shape = {count, 3, HEIGHT, width};
        long preprocessMs = System.currentTimeMillis() - start;
        long inferenceStart = System.currentTimeMillis();
        Pair output = OcrEngine.runInference(engine.environment, engine.recognitionSession,
            engine.recognitionInputName, batch, shape, "recognition");
        long inferenceMs = System.currentTimeMillis() - inferenceStart;
        long postprocessStart = System.currentTimeMillis();
        float[] probabilities = (float[]) output.getFirst();
        long[] outputShape = (long[]) output.getSecond();
        int steps = (int) outputShape[1];
        int classes = (int) outputShape[2];
        List dictionary = (List) argument;
        ArrayList texts = new ArrayList();
        for (int index = 0; index < count; index++) {
            StringBuilder text = new StringBuilder();
            double scoreSum = 0;
            int characters = 0;
            int previous = 0;
            for (int step = 0; step < steps; step++) {
                int base = (index * steps + step) * classes;
                int best = 0;
                for (int c = 1; c < classes; c++) if (probabilities[base + c] > probabilities[base + best]) best = c;
                if (best != 0 && best != previous && best - 1 < dictionary.size()) {
                    text.append(dictionary.get(best - 1));
                    scoreSum += probabilities[base + best];
                    characters++;
                }
                previous = best;
            }
            texts.add(new Pair(text.toString(), (float) (characters == 0 ? 0 : scoreSum / characters)));
        }
        long postprocessMs = System.currentTimeMillis() - postprocessStart;
        ArrayList inputShape = new ArrayList(List.of(count, 3, HEIGHT, width));
        return new RecognitionResult(texts, preprocessMs, inferenceMs, postprocessMs,
            System.currentTimeMillis() - start, inputShape);
    }
}
