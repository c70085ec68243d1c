/*
 * Creates executor pools on first request and caches them in static fields and a name-keyed map,
 * so callers asking for the same pool or name share its threads. Every pool comes from
 * getCustomPool, which gives a fixed thread count over an unbounded queue. The getters that create
 * pools are synchronized, so concurrent first calls get one pool.
 */
package com.pelnemex.common.Thread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shared worker pools: short tasks, long tasks, one single-thread pool per name, and custom pools.
 */
public class ThreadManager {
    private static final String DEFAULT_SINGLE = "default";
    private static ExecutorService shortPool;
    private static ExecutorService longPool;
    /**
     * Read and written only inside the synchronized getSinglePool(String), under the class lock.
     */
    private static final Map<String, ExecutorService> singlePools = new HashMap<>();

    public static synchronized ExecutorService getShortPool() {
        if (shortPool == null) shortPool = getCustomPool(3, 3, 5L);
        return shortPool;
    }

    public static synchronized ExecutorService getLongPool() {
        if (longPool == null) longPool = getCustomPool(5, 5, 5L);
        return longPool;
    }

    public static ExecutorService getSinglePool() {
        return getSinglePool(DEFAULT_SINGLE);
    }

    public static synchronized ExecutorService getSinglePool(String name) {
        ExecutorService pool = singlePools.get(name);
        if (pool == null) {
            // With one thread, tasks under the same name run one at a time in the order they were
            // submitted.
            pool = getCustomPool(1, 1, 5L);
            singlePools.put(name, pool);
        }
        return pool;
    }

    /** keepAliveTime is in seconds; idle core threads end too. */
    public static ExecutorService getCustomPool(int corePoolSize, int maximumPoolSize, long keepAliveTime) {
        // The queue is unbounded, so extra tasks wait in it and the pool never grows beyond
        // corePoolSize threads.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime,
                TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        // An unused cached pool therefore holds no threads, and the next task starts one again.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
