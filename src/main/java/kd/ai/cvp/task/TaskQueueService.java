/*
 * Runs submitted Runnables with a fixed number of consumer loops fed from one bounded FIFO queue.
 * A single shared instance is created by initialize and fetched with getInstance. start must be
 * called before submitTask, which otherwise throws. start hands concurrency TaskConsumer loops to
 * a cached pool; each takes and runs one task at a time, so at most concurrency tasks run at once.
 * stop clears the running flag and enqueues one TerminationTask per consumer so each loop exits
 * after the work queued ahead of it.
 */
package kd.ai.cvp.task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 任务队列服务类
 * 提供基于固定并发数的任务队列处理功能
 */
public class TaskQueueService {
    private static Log logger = LogFactory.getLog(TaskQueueService.class);
    /**
     * Volatile so that getInstance, which is not synchronized, sees the instance published by the
     * synchronized initialize.
     */
    private static volatile TaskQueueService instance;

    private final BlockingQueue<Runnable> taskQueue;
    /**
     * start and stop use compare-and-set on this flag, so repeated calls launch consumers or post
     * termination markers at most once per transition.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private final int concurrency;
    private final ThreadPool threadPool;

    /**
     * 私有构造函数
     *
     * @param concurrency   并发消费者数量
     * @param queueCapacity 队列容量
     */
    private TaskQueueService(int concurrency, int queueCapacity) {
        if (concurrency <= 0) {
            throw new IllegalArgumentException(ResManager.loadKDString("并发数必须大于0", "TaskQueueService_0", "ai-cvp-common", new Object[0]));
        }
        if (queueCapacity <= 0) {
            throw new IllegalArgumentException(ResManager.loadKDString("队列容量必须大于0", "TaskQueueService_1", "ai-cvp-common", new Object[0]));
        }

        this.concurrency = concurrency;
        // Bounded: once queueCapacity tasks are waiting, offer fails instead of the queue growing.
        this.taskQueue = new LinkedBlockingQueue<>(queueCapacity);
        this.threadPool = ThreadPools.newCachedThreadPool("cvp_kdllm", 5, 50);
    }

    /**
     * 初始化任务队列服务
     *
     * @param concurrency   并发数
     * @param queueCapacity 队列容量
     */
    public static synchronized void initialize(int concurrency, int queueCapacity) {
        // Later calls are ignored even with different arguments; the first concurrency and
        // capacity stay in effect.
        if (instance != null) {
            logger.info("队列已初始化。");
            return;
        }

        instance = new TaskQueueService(concurrency, queueCapacity);
    }

    /**
     * 获取任务队列服务实例
     *
     * @return TaskQueueService实例
     */
    public static TaskQueueService getInstance() {
        if (instance == null) {
            throw new IllegalStateException(ResManager.loadKDString("任务队列服务未初始化，请先调用initialize方法", "TaskQueueService_2", "ai-cvp-common", new Object[0]));
        }
        return instance;
    }

    /**
     * 启动任务消费者
     */
    public void start() {
        if (isRunning.compareAndSet(false, true)) {
            // 创建并提交固定数量的任务消费者
            for (int i = 0; i < concurrency; i++) {
                // Each consumer occupies a pool thread for as long as its loop runs.
                threadPool.execute(new TaskConsumer());
            }

            logger.info("任务队列服务已启动，并发数: " + concurrency);
        }
    }

    /**
     * 停止任务消费者
     *
     * @param waitForCompletion 未使用
     * @throws InterruptedException 中断异常
     */
    public void stop(boolean waitForCompletion) throws InterruptedException {
        if (isRunning.compareAndSet(true, false)) {
            logger.info("正在停止任务队列服务...");

            // 提交终止任务，让消费者线程自然退出
            for (int i = 0; i < concurrency; i++) {
                // Markers go behind any tasks already queued, so FIFO order lets consumers finish
                // that earlier work before each takes one marker and exits.
                taskQueue.offer(new TerminationTask());
            }

            // 关闭线程池
            threadPool.close();

            logger.info("任务队列服务已停止");
        }
    }

    /**
     * 提交任务到队列
     *
     * @param task 要执行的任务
     * @return 如果任务成功加入队列返回true，否则返回false
     */
    public boolean submitTask(Runnable task) {
        if (!isRunning.get()) {
            throw new IllegalStateException(ResManager.loadKDString("任务队列服务未启动", "TaskQueueService_3", "ai-cvp-common", new Object[0]));
        }

        if (task == null) {
            throw new NullPointerException(ResManager.loadKDString("任务不能为null", "TaskQueueService_4", "ai-cvp-common", new Object[0]));
        }

        // offer returns false at once when the queue is full, e.g. with capacity 100 and 100
        // waiting tasks, rather than blocking the caller.
        try {
            // 非阻塞方式尝试放入队列
            return taskQueue.offer(task);
        } catch (Exception e) {
            System.err.println(ResManager.loadKDString("提交任务失败: ", "TaskQueueService_5", "ai-cvp-common", new Object[0]) + e.getMessage());
            return false;
        }
    }

    /**
     * 提交任务到队列，带超时等待
     *
     * @param task    要执行的任务
     * @param timeout 等待时间
     * @param unit    时间单位
     * @return 如果任务成功加入队列返回true，否则返回false
     * @throws InterruptedException 中断异常
     */
    public boolean submitTask(Runnable task, long timeout, TimeUnit unit) throws InterruptedException {
        if (!isRunning.get()) {
            throw new IllegalStateException(ResManager.loadKDString("任务队列服务未启动", "TaskQueueService_3", "ai-cvp-common", new Object[0]));
        }

        if (task == null) {
            throw new NullPointerException(ResManager.loadKDString("任务不能为null", "TaskQueueService_4", "ai-cvp-common", new Object[0]));
        }
        try {
            // Waits up to the timeout for free space; false means the queue stayed full for that
            // whole time.
            return taskQueue.offer(task, timeout, unit);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so callers further up still see it.
            Thread.currentThread().interrupt();
            throw e;
        } catch (Exception e) {
            System.err.println(ResManager.loadKDString("提交任务失败: ", "TaskQueueService_5", "ai-cvp-common", new Object[0]) + e.getMessage());
            return false;
        }
    }

    /**
     * 获取当前队列中等待的任务数量
     *
     * @return 等待的任务数量
     */
    public int getQueueSize() {
        return taskQueue.size();
    }

    /**
     * 任务消费者线程
     */
    private class TaskConsumer implements Runnable {
        @Override
        public void run() {
            // After stop the loop continues while tasks remain, but take still blocks on an empty
            // queue, so the termination marker is what normally ends it.
            while (isRunning.get() || !taskQueue.isEmpty()) {
                try {
                    // 阻塞等待获取任务
                    Runnable task = taskQueue.take();

                    // 处理终止任务
                    if (task instanceof TerminationTask) {
                        break;
                    }

                    // 执行任务
                    try {
                        // Exceptions from a task are logged and the consumer moves on, so one
                        // failing task does not reduce the number of active consumers.
                        task.run();
                    } catch (Exception e) {
                        logger.error("任务执行失败: " + e.getMessage(), e);
                    }

                } catch (InterruptedException e) {
                    // An interrupt while waiting ends this consumer for good; no replacement is
                    // started.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    System.err.println(ResManager.loadKDString("任务消费失败: ", "TaskQueueService_6", "ai-cvp-common", new Object[0]) + e.getMessage());
                }
            }
        }
    }

    /**
     * 终止任务标记，用于终止消费者线程
     */
    private static class TerminationTask implements Runnable {
        @Override
        public void run() {
            // 空实现，仅作为终止标记
        }
    }
}
