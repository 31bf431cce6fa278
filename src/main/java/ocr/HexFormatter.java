/*
 * Turns a numeric value into a two-digit lowercase hex string, one byte at a time; INSTANCE is a
 * shared ready-made formatter.
 */
package ocr;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HexFormatter extends Lambda implements Function1 {
    public static final HexFormatter INSTANCE = new HexFormatter(1);

    public HexFormatter(int arity) {
        super(arity);
    }

    // Formats a single byte as two lowercase hex digits.
    @Override
    public final Object invoke(Object obj) {
        // The value is first narrowed to a byte, so 300 becomes 44 and prints "2c", and a negative
        // byte such as -1 prints as "ff" instead of a minus sign.
        return String.format("%02x", ((Number) obj).byteValue());
    }
}
