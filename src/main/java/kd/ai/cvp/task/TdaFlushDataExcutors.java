/*
 * Background sync of running document difference analysis tasks. excuteTask queues flushTdaData on
 * the shared pool with the caller's RequestContext. flushTdaData takes a per-tenant distributed
 * lock so that only one loop runs at a time. pullTdaResult then repeatedly loads the running
 * history rows and passes their task ids to TdaUtils.doUpdateTdaHistory until none are left. A
 * failed round is logged and the work is retried in the next round.
 */
package kd.ai.cvp.task;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.TdaUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 文档差异分析-后台同步执行中的比对任务：查询算法端状态，完成的任务落库并核销许可，执行中的任务更新进度
 */
public class TdaFlushDataExcutors {

    private static final Log logger = LogFactory.getLog(TdaFlushDataExcutors.class);

    private static final long LOCKWAITTIME = 10000;

    private TdaFlushDataExcutors() {
        // Static-only class; constructing it throws.
        throw new KDBizException("tool class should not be init by new class");
    }

    /**
     * 在公共线程池中启动同步并立即返回，调用方的 RequestContext 一并交给工作线程
     */
    public static void excuteTask(RequestContext rc) {
        // The context is handed to the pool so the worker runs under the caller's tenant, which
        // the lock key also uses.
        ThreadUtils.get().execute(() -> flushTdaData(rc), rc);
    }

    private static void flushTdaData(RequestContext rc) {
        // 每个租户同时只有一个同步循环；再次触发时最多等待10秒，拿不到锁说明已在同步
        String lockKey = "ai_cvp_".concat("updateTdaTask").concat("_").concat(rc.getTenantCode());
        DLock lock = DLock.create(lockKey, String.format("Locker:%s,DiffAnalysis task update", lockKey));
        try {
            // fastMode is set before tryLock; the finally block always closes the lock, whether or
            // not it was acquired.
            lock.fastMode();
            if (lock.tryLock(LOCKWAITTIME)) {
                pullTdaResult(rc);
            } else {
                logger.warn("未获取到锁，任务正在执行中。。。锁为:{}", lockKey);
            }
        } finally {
            lock.close();
        }
    }

    /**
     * 至少轮询三次，只要还有执行中的任务就继续；间隔取应用参数 tdafrequency（默认5秒）
     */
    private static void pullTdaResult(RequestContext rc) {
        // Interval in milliseconds between rounds.
        long waitTime = CommonUtil.getCvpTdaWaitQueryTimeMillons();
        int times = 0;
        boolean hasTask = false;
        // This is a do-while loop, so with no running tasks it still runs three rounds and sleeps
        // after each (about 15 s at the 5 s default). While tasks remain, it keeps going past
        // three rounds.
        do {
            try {
                List<Long> taskIds = queryRunningTaskIds();
                hasTask = !taskIds.isEmpty();
                if (hasTask) {
                    TdaUtils.doUpdateTdaHistory(taskIds, rc);
                } else {
                    logger.info("tda-批量更新，本次无执行任务。");
                }
            } catch (Exception e) {
                // hasTask is assigned before the update call, but an exception from the query
                // leaves the previous round's value in place, and that value then decides whether
                // the loop continues.
                logger.error(String.format("视觉识别服务-文档差异分析-批量更新任务异常，待下次更新: %s", e.getMessage()), e);
            }
            try {
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {
                logger.error("视觉识别服务-文档差异分析-等待被打断", e);
                Thread.currentThread().interrupt();
                // An interrupt ends the loop at once and restores the thread's interrupt flag.
                return;
            }
            times++;
        } while (hasTask || times < 3);
    }

    private static List<Long> queryRunningTaskIds() {
        QFilter runningFilter = new QFilter("billstatus", "=", "running");
        DynamicObject[] tasks = BusinessDataServiceHelper.load("cvp_tda_task_history", "id,taskid,billstatus",
                new QFilter[]{runningFilter});
        // Rows with an empty taskid are skipped; a non-numeric taskid throws and fails that round.
        return Arrays.stream(tasks).map(t -> t.getString("taskid")).filter(StringUtils::isNotEmpty)
                .map(Long::parseLong).collect(Collectors.toList());
    }
}
