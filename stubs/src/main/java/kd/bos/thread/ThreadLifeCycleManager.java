/*
 * Stand-in for the host platform's thread life-cycle manager (kd.bos). The platform wraps an
 * executor to pass the request context on; here ThreadPoolImpl, through which the project
 * submits, already does that, so the executor is returned as it is (counted among the pools the
 * example program waits for).
 */
package kd.bos.thread;

import java.util.concurrent.ExecutorService;

import kd.bos.threads.ThreadPools;

public class ThreadLifeCycleManager {

    public static ExecutorService wrapExecutorService(ExecutorService executor) {
        ThreadPools.track(executor);
        return executor;
    }
}
