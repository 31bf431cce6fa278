/*
 * The detection model's per-channel normalization: (x / 255 - mean) / norm, ImageNet's values.
 */
package tensor;

public final class Normalization {
    public static final double[] mean = {0.485, 0.456, 0.406};
    public static final double[] norm = {0.229, 0.224, 0.225};

    private Normalization() {}
}
