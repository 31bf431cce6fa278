/*
 * Stand-in for a minified Kotlin helper (joinToString of a byte array through a transform): the
 * bytes as hex, each formatted by ocr.HexFormatter.
 */
package z1;

import ocr.HexFormatter;

public final class g_2 {
    private g_2() {}

    public static String i(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(HexFormatter.INSTANCE.h(b));
        return out.toString();
    }
}
