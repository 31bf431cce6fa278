/*
 * Stand-in for a minified Kotlin helper (closeFinally of use {}): closes, keeping a pending
 * throwable as the one that propagates.
 */
package a;

import java.io.Closeable;
import java.io.IOException;

public final class a_2 {
    private a_2() {}

    public static void n(Closeable closeable, Throwable pending) throws IOException {
        if (closeable == null) return;
        if (pending == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable error) {
            pending.addSuppressed(error);
        }
    }
}
