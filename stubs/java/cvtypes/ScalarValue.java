/*
 * Stand-in for OpenCV's Scalar as the per-element operand of Core's arithmetic: one value.
 */
package cvtypes;

public final class ScalarValue {
    public final double value;

    public ScalarValue(double value) {
        this.value = value;
    }
}
