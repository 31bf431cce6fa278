/*
 * Names the threads of HandlerExecutor's pool, numbering them from 0.
 */
package concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class PoolThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        // getAndIncrement is atomic, so threads made at the same time never share a number:
        // executor_pool_0, then executor_pool_1.
        thread.setName("executor_pool_" + count.getAndIncrement());
        return thread;
    }
}
