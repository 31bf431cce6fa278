/*
 * Produces one of two results chosen by variant. The non-zero path turns an OpenCV Mat into a
 * PreprocessResult. It optionally converts colour, scales by the DetectionConfig's limit rule, caps at
 * maxSideLen and snaps both sides to multiples of 32. It then normalizes each channel and packs
 * the floats channel by channel.
 */
package plugin;

import com.renralix.imagetext.ImageTextPlugin;

import detection.DetectionConfig;

import java.util.ArrayList;
import java.util.Locale;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.math.MathKt;

import state.Holder;

import tensor.Normalization;
import preprocess.PreprocessResult;

public final class ImageResizeTask extends Lambda implements Function0 {
    /**
     * Picks the branch; target and argument are cast to different types in each branch, so they
     * must match the variant.
     */
    public final int variant;
    public final Object target;
    public final Object argument;

    public ImageResizeTask(Object target, int variant, Object argument) {
        super(0);
        this.variant = variant;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        // Variant 0 reports whether the call is no longer active; the other builds the detection input.
        switch (this.variant) {
            case 0:
                return Boolean.valueOf(!((ImageTextPlugin) target).active((PluginCallState) argument));
            default:
                // argument must be a Holder whose value is a DetectionConfig; rows and cols keep
                // the input's size for the result.
                DetectionConfig config = (DetectionConfig) ((Holder) argument).value;
                int rows = ((Mat) target).rows();
                int cols = ((Mat) target).cols();

                Mat mat = (Mat) target;
                Mat source = mat;
                // The comparison ignores case under Locale.ROOT; only an RGB config creates a
                // second Mat.
                if (config.colorFormat.toUpperCase(Locale.ROOT).equals("RGB")) {
                    source = new Mat();
                    Imgproc.cvtColor(mat, source, Imgproc.COLOR_BGR2RGB);
                }
                int srcRows = source.rows();
                int srcCols = source.cols();
                String limitType = config.limitType;


                double scale = 1.0;
                // An unknown limitType throws. Example with a source of 960 rows by 1280 cols:
                // "max" with limitSideLen 640 gives scale 0.5, while "min" with 640 keeps 1.0
                // because 960 is not below it. "resize_long" always maps the long side to
                // limitSideLen, up or down.
                switch (limitType.toLowerCase(Locale.ROOT)) {
                    case "resize_long":
                        scale = config.limitSideLen / ((double) Math.max(srcRows, srcCols));
                        break;
                    case "min":
                        if (Math.min(srcRows, srcCols) < config.limitSideLen) {
                            scale = config.limitSideLen / ((double) Math.min(srcRows, srcCols));
                            break;
                        }
                        break;
                    case "max":
                        if (Math.max(srcRows, srcCols) > config.limitSideLen) {
                            scale = config.limitSideLen / ((double) Math.max(srcRows, srcCols));
                            break;
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported det limit type: " + limitType);
                }
                // The cast truncates, so 1001 * 0.5 gives 500.
                int targetRows = (int) (srcRows * scale);
                int targetCols = (int) (srcCols * scale);
                int maxSide = config.maxSideLen;
                // maxSideLen caps the size after the limit rule, so even a "min" upscale can't
                // exceed it.
                if (Math.max(targetRows, targetCols) > maxSide) {
                    scale = maxSide / ((double) Math.max(targetRows, targetCols));
                    targetRows = (int) (targetRows * scale);
                    targetCols = (int) (targetCols * scale);
                }

                // Sizes are snapped to multiples of 32, at least 32.
                int alignedRows = Math.max(MathKt.roundToInt(targetRows / 32.0) * 32, 32);
                // Continuing the example, 480 rows and 640 cols are already 15 * 32 and 20 * 32
                // and stay unchanged; the floor keeps each side at least 32.
                int alignedCols = Math.max(MathKt.roundToInt(targetCols / 32.0) * 32, 32);
                Mat resized = new Mat();
                // The size takes cols before rows.
                Imgproc.resize(source, resized, new Size(alignedCols, alignedRows));
                // Only a Mat made here is released, never the caller's target.
                if (source != mat) {
                    source.release();
                }
                int outRows = resized.rows();
                int outCols = resized.cols();
                Mat floatMat = new Mat(outRows, outCols, CvType.CV_32FC3);
                resized.convertTo(floatMat, CvType.CV_32F);
                ArrayList channels = new ArrayList();
                Core.split(floatMat, channels);


                // Each of the three channels is updated in place, first with the fixed constant,
                // then with Normalization.mean[ch] and then with Normalization.norm[ch].
                for (int ch = 0; ch < 3; ch++) {
                    Core.multiply((Mat) channels.get(ch), new Scalar(0.00392156862745098d), (Mat) channels.get(ch));
                    Core.subtract((Mat) channels.get(ch), new Scalar(Normalization.mean[ch]), (Mat) channels.get(ch));
                    Core.divide((Mat) channels.get(ch), new Scalar(Normalization.norm[ch]), (Mat) channels.get(ch));
                }
                resized.release();
                floatMat.release();


                // Channel ch fills planar from ch * planeSize up to (ch + 1) * planeSize, giving a
                // planar rather than interleaved layout.
                int planeSize = outRows * outCols;
                float[] planar = new float[planeSize * 3];

                for (int ch = 0; ch < 3; ch++) {
                    Mat plane = (Mat) channels.get(ch);
                    float[] channelData = new float[planeSize];
                    plane.get(0, 0, channelData);
                    System.arraycopy(channelData, 0, planar, ch * planeSize, planeSize);
                    plane.release();
                }

                // The shape is {1, 3, outRows, outCols}; the pre-conversion rows and cols are
                // passed alongside.
                return new PreprocessResult(planar, new long[]{1, 3, outRows, outCols}, rows, cols);
        }
    }
}
