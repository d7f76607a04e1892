/*
 * Finds complex document extraction history rows that ended in error or cancel but have not yet
 * had their callback made, and calls each business callback with an error result. A public entry
 * point runs the work on a pool thread. The work takes a per-tenant distributed lock, so only one
 * node polls at a time. It then loops: it checks for matching rows, loads them, sends each
 * callback and saves the outcomes in one batch update. The existence check and the load build the
 * same filter, so they see the same set of rows.
 */
package kd.ai.cvp.task.tie;

import com.alibaba.fastjson.JSON;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import kd.ai.cvp.entity.CallBackVO;
import kd.ai.cvp.entity.ie.CtieResultVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.util.StringUtils;

public class CTIECallBackBizService {
    /**
     * How long tryLock waits for the tenant lock before the run gives up and only logs.
     */
    private final static long LOCKWAITTIME = 10000l;
    private final static int TASKSIZE = 10;
    private static final Log logger = LogFactory.getLog(CTIECallBackBizService.class);

    /**
     * Throwing here blocks instances even through reflection, so only the static methods are used.
     */
    private CTIECallBackBizService() {
        throw new KDBizException("tool class should not be init by new class");
    }

    /**
     * 同步异步提取结果
     */
    public static void syncPullCTIEResult(RequestContext rc) {
        ThreadPool threadPool = ThreadUtils.get();
        // The caller's request context goes to the pool with the task, so the caller returns
        // without waiting for the polling.
        threadPool.execute(() -> queryCTIEUnCallBackResult(rc), rc);
    }


    /**
     * 复杂文档提取-异常失败回调处理-加锁后获取批处理任务
     */
    private static void queryCTIEUnCallBackResult(RequestContext rc) {
        String tenantCode = rc.getTenantCode();
        // The key holds the tenant code, so tenants never block each other, while two runs for the
        // same tenant do.
        String lockKey = "cvp_ctie_callback_".concat(tenantCode);

        try (DLock lock = DLock.create(lockKey, String.format("Locker:%s,ComplexDoc extract result query", lockKey))) {
            lock.fastMode();
            // If another run holds the lock, this one only logs and ends, so triggers that overlap
            // never poll in parallel. The try-with-resources releases the lock on every exit path.
            if (lock.tryLock(LOCKWAITTIME)) {
                pullCTIEUnCallBack(rc);
            } else {
                logger.info("未获取到锁，任务正在执行中。。。锁为:{}", lockKey);
            }
        }
    }


    /**
     * 复杂文档提取-异常失败回调处理-定时任务获取批处理任务
     */
    private static void pullCTIEUnCallBack(RequestContext rc) {
        logger.info("触发信息提取查询。。。");
        // times counts passes. hasTask decides whether the loop keeps going after the first three
        // passes.
        int times = 0;
        boolean hasTask = false;
        try {
            //查询是否有任务
            do {
                hasTask = existTask();
                if (hasTask) {
                    //查询结果记录,并回调
                    doRecallBizForCTIETask(rc);
                } else {
                    logger.info("ctie异常时回调-批量更新，本次无执行任务。");
                }
                try {
                    // Each pass ends with a 5 second pause, whether or not it found work. An
                    // interrupt is logged and the loop goes on.
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException e) {
                    logger.error(String.format("视觉识别服务-复杂文档提取异常失败回调处理-定时任务获取批处理任务异常，待下次更新: %s", e.getMessage()), e);
                }
                times += 1;
            } while (hasTask || times < 3);

        } catch (Exception e) {
            logger.error(String.format("视觉识别服务-复杂文档提取异常失败-文档信息提取批量查询任务异常，待下次触发更新: %s", e.getMessage()), e);
        }


    }

    /**
     * 文档信息提取异常失败回调处理-定时任务获取批处理任务（ctie_history）
     */
    private static void doRecallBizForCTIETask(RequestContext rc) throws ParseException {
        //获取批处理任务
        DynamicObject[] errorNeedCallBack = queryctieNeedCallBack();
        if (errorNeedCallBack != null) {
            for (DynamicObject ctieObj : errorNeedCallBack) {
                String taskid = ctieObj.getString("taskid");
                String callback = ctieObj.getString("callback");
                String callbackresult = ctieObj.getString("callbackresult");
                String progressinfo = ctieObj.getString("progressinfo");
                String extractstatus = ctieObj.getString("extractstatus");

                logger.info("复杂文档提取失败任务回调业务，复杂文档提取任务id:{},callback:{},extractStatus:{},callbackresult:{}", taskid, callback, extractstatus, callbackresult);

                //回调请求与处理
                //构建callback数据
                CallBackVO callBackVO = null;
                // An empty callback text leaves callBackVO null, and it is passed on as null.
                if (StringUtils.isNotEmpty(callback)) {
                    callBackVO = JSON.parseObject(callback, CallBackVO.class);
                }
                //构建错误结果
                CtieResultVO ctieResultVO = buildErrorResult(taskid, progressinfo, extractstatus);
                //异常-回调业务
                boolean recallResult = CommonUtil.recallService(callBackVO, JSON.toJSONString(ctieResultVO), true);
                //更新回调结果
                ctieObj.set("callbackresult", recallResult);
            }
            // All rows are saved in one update after the loop. If a call throws partway, nothing
            // is saved, the rows still match, and the outer catch ends the run.
            SaveServiceHelper.update(errorNeedCallBack);
        }
    }


    /**
     * Error results carry the stored status (error or cancel, by the filter), empty document
     * content, and the progress text as the message.
     */
    private static CtieResultVO buildErrorResult(String taskid, String progressinfo, String extractstatus) {
        CtieResultVO ctieResultVO = new CtieResultVO();
        ctieResultVO.setTaskId(taskid);
        ctieResultVO.setStatus(extractstatus);
        ctieResultVO.setDocContent("");
        ctieResultVO.setProgress(progressinfo);

        logger.info("异常提示：{},复杂文档提取任务id:{}", progressinfo, taskid);
        return ctieResultVO;
    }

    /**
     * 按过滤条件加载未回调的数据
     */
    private static DynamicObject[] queryctieNeedCallBack() throws ParseException {
        return BusinessDataServiceHelper.load("cvp_ctie_history",
                "id,taskid,extractstatus,callback,callbackresult,progressinfo", getCTIECallbackFilter());
    }

    /**
     * 构建过滤条件
     */
    private static QFilter[] getCTIECallbackFilter() throws ParseException {
        // 状态为失败或取消
        QFilter statusFilter = new QFilter("extractstatus", "in", new String[]{"error", "cancel"});

        // 回调信息不为null，且不为"{}"
        QFilter callbackInfoNotNull = new QFilter("callback", "is not null", "");
        QFilter callbackInfoNotEq = new QFilter("callback", "!=", "{}");

        // 回调结果为空
        QFilter callbackresultNotNullFilter = new QFilter("callbackresult", "=", " ");

        //只处理2025-07-04以后的数据
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Rows created before the fixed cutoff parsed here are ignored. A parse failure throws
        // ParseException to the caller.
        QFilter beginDate = new QFilter("createtime", ">=", sdf.parse("2025-07-04 00:00:00"));


        return new QFilter[]{statusFilter, callbackInfoNotNull, callbackInfoNotEq, callbackresultNotNullFilter, beginDate};

    }

    /**
     * 判断是否有需要查询的数据
     */
    private static boolean existTask() throws ParseException {
        // Uses the same filter as queryctieNeedCallBack, so a true result means the following load
        // finds rows.
        return QueryServiceHelper.exists("cvp_ctie_history", getCTIECallbackFilter());
    }

}
