package com.optimizely.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The executor that runs the SDK's background work (downloads, sends, class loading).
 */
public final class OptimizelyThreadPoolExecutor {
    private static final int POOL_SIZE = 4;
    @Nullable
    private static ThreadPoolExecutor instance;

    private OptimizelyThreadPoolExecutor() {
    }

    /**
     * @return the shared executor, created on first use
     */
    @NonNull
    public static synchronized ThreadPoolExecutor instance() {
        if (instance == null) {
            // Core and maximum size are equal and the queue is unbounded, so there are never more
            // than four threads. Extra tasks wait in the queue instead of being rejected.
            instance = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 30, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>());
            // Core threads also end after 30 idle seconds, so an idle app keeps no pool threads
            // alive.
            instance.allowCoreThreadTimeOut(true);
        }
        return instance;
    }
}
