/*
 * API 28 entry point kept in its own class, so older runtimes never load the call.
 */
package compat;

import android.os.Handler;
import android.os.Looper;

public final class AsyncHandlers {
    private AsyncHandlers() {}

    /** A Handler on looper whose messages are asynchronous, so they pass sync barriers. */
    public static Handler create(Looper looper) {
        return Handler.createAsync(looper);
    }
}
