/*
 * Keeps a lock and a volatile Handler slot, and builds Handlers for a given Looper. From API 28
 * createHandler calls Handler.createAsync. Below that it looks up Handler's (Looper,
 * Callback, boolean) constructor by reflection and calls it with a null callback and true for the
 * async flag.
 */
package concurrent;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Executors;

import common.ExecutorBase;

/**
 * Executor state holding a lock and a {@code Handler}.
 */
public final class HandlerExecutor extends ExecutorBase {

    public final Object lock = new Object();
    public volatile Handler handler;

    public HandlerExecutor() {
        // The pool is created but not kept.
        Executors.newFixedThreadPool(4, new PoolThreadFactory());
    }

    public static Handler createHandler(Looper looper) {
        if (Build.VERSION.SDK_INT >= 28) {
            return Handler.createAsync(looper);
        } else {
            // Every reflection failure is swallowed so control reaches the fallback, whose Handler
            // is built without that flag.
            try {
                Constructor<Handler> constructor = Handler.class.getDeclaredConstructor(Looper.class, Handler.Callback.class, boolean.class);
                return constructor.newInstance(looper, null, true);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InstantiationException e) {
            } catch (InvocationTargetException e) {
            }
            // Falls back to a plain handler.
            return new Handler(looper);
        }
    }

}
