/*
 * Lazily builds one shared holder, and with it one HandlerExecutor, on the first call.
 */
package concurrent;

import common.ExecutorBase;

/**
 * Lazily created shared instance holding a {@link HandlerExecutor}.
 */
public final class SingletonHolder extends ExecutorBase {
    public volatile static SingletonHolder instance;
    public final HandlerExecutor executor = new HandlerExecutor();

    public static SingletonHolder getInstance() {
        // The fast path skips the lock once the field is set; the locked recheck stops two racing
        // threads from each creating an instance.
        if (instance != null) return instance;
        synchronized (SingletonHolder.class) {
            if (instance == null) instance = new SingletonHolder();
        }
        return instance;
    }
}
