/*
 * Stand-in for the host platform's thread pool factory (kd.bos): java.util.concurrent pools with
 * named threads that end after a minute without work. The example program waits for every pool
 * to be idle (awaitIdle) before it exits.
 */
package kd.bos.threads;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.threads.impl.ThreadPoolImpl;

public class ThreadPools {

    private static final List<ThreadPoolExecutor> EXECUTORS = new CopyOnWriteArrayList<>();
    private static final Map<ThreadPoolExecutor, String> NAMES = new ConcurrentHashMap<>();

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
        track(executor);
        NAMES.put(executor, name);
        return new ThreadPoolImpl(executor, name, null);
    }

    /** Counts the executor among the pools awaitIdle waits for. */
    public static void track(ExecutorService executor) {
        if (executor instanceof ThreadPoolExecutor) {
            EXECUTORS.add((ThreadPoolExecutor) executor);
        }
    }

    /**
     * Waits until no pool runs or holds a task, for up to millis; false if one still works then.
     * Pools with the names given in except are not waited for.
     */
    public static boolean awaitIdle(long millis, String... except) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        List<String> skipped = List.of(except);
        while (EXECUTORS.stream().anyMatch(e -> !skipped.contains(NAMES.get(e)) && (e.getActiveCount() > 0 || !e.getQueue().isEmpty()))) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }
}
