/*
 * Stand-in for a minified Kotlin I/O helper (InputStream.readBytes).
 */
package t2;

import java.io.IOException;
import java.io.InputStream;

public final class b_2 {
    private b_2() {}

    public static byte[] s0(InputStream input) throws IOException {
        return input.readAllBytes();
    }
}
