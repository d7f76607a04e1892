/*
 * Stand-in for the host platform's thread pool interface (kd.bos). A task runs with the request
 * context given, or else the one of the thread that submitted it.
 */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public interface ThreadPool {

    void execute(Runnable task);

    void execute(Runnable task, RequestContext rc);

    <T> Future<T> submit(Callable<T> task);

    <T> Future<T> submit(Callable<T> task, RequestContext rc);

    void close();
}
