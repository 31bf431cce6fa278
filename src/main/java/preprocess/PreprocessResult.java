/*
 * A model input: planar floats with their tensor shape, and the size of the image they came from.
 */
package preprocess;

public final class PreprocessResult {
    public final float[] data;
    public final long[] shape;
    public final int width;
    public final int height;

    public PreprocessResult(float[] data, long[] shape, int height, int width) {
        this.data = data;
        this.shape = shape;
        this.height = height;
        this.width = width;
    }
}
