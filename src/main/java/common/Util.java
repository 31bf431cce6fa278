/*
 * Small helpers shared by the library parts.
 */
package common;

import kotlin.collections.ArraysKt;

import ocr.HexFormatter;

public final class Util {
    private Util() {}

    /** Rounds half up to the nearest int, clamped to the int range; NaN has no int. */
    public static int roundToInt(double value) {
        if (Double.isNaN(value)) throw new IllegalArgumentException("Cannot round NaN value.");
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(value)));
    }

    /** The bytes as lowercase hex, two digits each: {1, -1} reads "01ff". */
    public static String formatBytes(byte[] data) {
        return ArraysKt.joinToString(data, "", "", "", -1, "...", HexFormatter.INSTANCE);
    }
}
