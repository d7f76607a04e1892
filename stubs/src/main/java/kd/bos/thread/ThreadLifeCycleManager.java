/*
 * Stand-in for the host platform's thread life-cycle manager (kd.bos). The platform wraps an
 * executor to pass the request context on; here ThreadPoolImpl, through which the project
 * submits, already does that, so the executor is returned as it is.
 */
package kd.bos.thread;

import java.util.concurrent.ExecutorService;

public class ThreadLifeCycleManager {

    public static ExecutorService wrapExecutorService(ExecutorService executor) {
        return executor;
    }
}
