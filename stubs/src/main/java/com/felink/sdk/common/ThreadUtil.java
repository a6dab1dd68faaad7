/*
 * Stand-in for ThreadUtil of the maker's common SDK, which is not served: runs work on a pool of
 * background threads.
 */
package com.felink.sdk.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtil {

    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "felink-work");
        thread.setDaemon(true);
        return thread;
    });

    public static void executeMore(Runnable runnable) {
        POOL.execute(runnable);
    }
}
