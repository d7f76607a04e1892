/*
 * Holds one cached thread pool shared by the whole app, created once when the class loads and
 * handed out by get.
 */
package kd.ai.cvp.utils;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 应用公共线程池。轮询任务、回调和分片识别都提交到这里；分片识别会在池内线程中再提交并等待子任务，
 * 所以线程数要留有余量。
 */
public class ThreadUtils {

    private static final ThreadPool POOL = ThreadPools.newCachedThreadPool("ai-cvp-pool-common", 20, 100);

    private ThreadUtils() {
    }

    /**
     * 获取应用公共线程池
     */
    public static ThreadPool get() {
        return POOL;
    }
}
