/*
 * Stand-in for the host platform's thread pool factory (kd.bos): java.util.concurrent pools with
 * named threads that end after a minute without work.
 */
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.threads.impl.ThreadPoolImpl;

public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return create(name, threads);
    }

    /**
     * Up to coreThreads run at once; further tasks wait in the queue. (A java.util.concurrent pool
     * with an unbounded queue never grows past its core size, so maxThreads is not reached.)
     */
    public static ThreadPool newCachedThreadPool(String name, int coreThreads, int maxThreads) {
        return create(name, coreThreads);
    }

    private static ThreadPool create(String name, int threads) {
        AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> new Thread(r, name + "-" + count.incrementAndGet()));
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPoolImpl(executor, name, null);
    }
}
