/*
 * Lazily creates one shared pool of two to four low-priority threads with an unbounded queue,
 * reached through getInstance; execute queues each non-null job on it.
 */
package com.pririto.custom.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's shared background thread pool for short jobs (file copies, uploads, cache clean-up).
 * Idle threads end after a minute.
 */
public final class TaskExecutor {
    /**
     * Clamps the processor count to 2..4: one core gives 2, eight give 4.
     */
    private static final int POOL_SIZE = Math.max(2, Math.min(Runtime.getRuntime().availableProcessors(), 4));
    private static volatile TaskExecutor instance;

    private final ExecutorService executor;

    private TaskExecutor() {
        AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, "task-" + count.incrementAndGet());
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        };
        ThreadPoolExecutor pool = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), factory);
        // Lets core threads also end after 60 seconds idle, so an unused pool keeps none.
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                // Rechecked under the lock so two threads that both saw null make one pool.
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable task) {
        if (task != null) {
            executor.execute(task);
        }
    }
}
