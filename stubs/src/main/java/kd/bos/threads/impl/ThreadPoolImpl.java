/*
 * Stand-in for the host platform's thread pool (kd.bos): a java.util.concurrent executor that
 * runs each task under the request context it was handed (by default the submitter's) and puts
 * the worker's own context back afterwards.
 */
package kd.bos.threads.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;

public class ThreadPoolImpl implements ThreadPool {

    private final ExecutorService executor;
    private final String name;
    private final Consumer<Boolean> onClose;

    /**
     * @param onClose told true when the pool is closed
     */
    public ThreadPoolImpl(ExecutorService executor, String name, Consumer<Boolean> onClose) {
        this.executor = executor;
        this.name = name;
        this.onClose = onClose;
    }

    @Override
    public void execute(Runnable task) {
        execute(task, RequestContext.get());
    }

    @Override
    public void execute(Runnable task, RequestContext rc) {
        executor.execute(() -> {
            RequestContext own = RequestContext.get();
            RequestContext.set(rc);
            try {
                task.run();
            } finally {
                RequestContext.set(own);
            }
        });
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return submit(task, RequestContext.get());
    }

    @Override
    public <T> Future<T> submit(Callable<T> task, RequestContext rc) {
        return executor.submit(() -> {
            RequestContext own = RequestContext.get();
            RequestContext.set(rc);
            try {
                return task.call();
            } finally {
                RequestContext.set(own);
            }
        });
    }

    @Override
    public void close() {
        executor.shutdown();
        if (onClose != null) {
            onClose.accept(Boolean.TRUE);
        }
    }

    @Override
    public String toString() {
        return "ThreadPool[" + name + "]";
    }
}
