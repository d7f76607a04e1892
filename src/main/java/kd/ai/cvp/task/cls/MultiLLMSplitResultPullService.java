/*
 * Polls for document-split jobs in cvp_ie_filesplit that are marked "running" and updates each one
 * from a remote batch query. A per-tenant distributed lock lets only one poller run at a time.
 * While it holds the lock, the loop checks for running tasks every five seconds, loads them, sends
 * their numeric task ids to the remote service, and splits the reply into entries that are still
 * running and entries that are finished. Running entries only get their progress text refreshed.
 * Finished ones are stored as success or failure, their images are uploaded and saved, and the
 * task's callback is invoked with the final reply entry.
 */
package kd.ai.cvp.task.cls;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.cvp.entity.ie.CtiePullResultVO;
import kd.ai.cvp.entity.ie.TieBatchQueryParam;
import kd.ai.cvp.entity.ie.TieExtractData;
import kd.ai.cvp.entity.ie.TieExtractResult;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.util.StringUtils;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * 多模态大模型文档切分-定时任务，批量查询进行中的切分任务的进度
 */
public class MultiLLMSplitResultPullService {
    private static final Log logger = LogFactory.getLog(MultiLLMSplitResultPullService.class);
    /**
     * 默认10秒获取锁的等待时间
     */
    private static final long LOCKWAITTIME = 10 * 1000L;

    /**
     * Returns at once, because the lookup and any polling run on a pooled thread submitted
     * together with rc, so the trigger never waits on the five-second loop.
     */
    public static void queryResult(RequestContext rc) {
        ThreadPool threadPool = ThreadUtils.get();
        threadPool.execute(() -> querySplitResult(rc), rc);
    }

    public static void querySplitResult(RequestContext rc) {
        String tenantCode = rc.getTenantCode();
        // The key contains the tenant code, so pollers of different tenants never block each
        // other, while two triggers for the same tenant do.
        String lockKey = "cvp_"
                .concat("updateSplitTask").concat("_")
                .concat(tenantCode);
        // 获取锁
        try (DLock lock = DLock.create(lockKey,
                String.format("Locker:%s,Result of VLM file process", lockKey))) {
            lock.fastMode();
            // A caller that cannot get the lock within ten seconds only logs and gives up, and the
            // try-with-resources closes the lock once pullResult returns or throws.
            if (lock.tryLock(LOCKWAITTIME)) {
                pullResult(rc);
            } else {
                logger.info("未获取到锁，任务正在执行中。。。锁为:{}", lockKey);
            }
        }
    }

    /**
     * 文件切分-轮询查询切分结果
     *
     * @param rc
     */
    private static void pullResult(RequestContext rc) {
        logger.info("触发文件切分查询。。。");
        // times counts idle rounds and is never reset, so the call ends after the third round that
        // finds no running task, even with busy rounds in between; e.g. idle, busy, idle, idle
        // stops after the fourth round.
        int times = 0;
        boolean hasTask = false;
        try {
            do {
                hasTask = existTask();
                if (hasTask) { // 执行的业务
                    // Errors within a round are logged inside doPullTieResult and do not leave
                    // this loop.
                    doPullTieResult(rc);
                } else {
                    logger.info("split-批量更新，本次无执行任务。");
                    times++;
                }
                try {
                    // The pause follows every round, busy or idle, which spaces the remote queries
                    // at least five seconds apart.
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException e) {
                    logger.error(String.format("视觉识别服务-多模态大模型提取文件切分-定时任务获取批处理任务异常，待下次更新: %s",
                            e.getMessage()), e);
                }
            } while (hasTask || times < 3);
        } catch (Exception e) {
            // Only an exception outside doPullTieResult, for example from existTask, ends the
            // polling early; the next trigger starts over.
            logger.error(String.format("视觉识别服务-多模态大模型提取文件切分-文档信息提取批量查询任务异常，待下次触发更新: %s",
                    e.getMessage()), e);
        }
    }

    private static void doPullTieResult(RequestContext rc) {
        try {
            // 普通列表数据加载
            DynamicObject[] splitTaskArr = queryRunningTask();
            if (splitTaskArr != null && splitTaskArr.length > 0) {
                batchHandlerSplitTask(splitTaskArr, rc);
            }
        } catch (KDBizException kde) { // 业务异常
            logger.error(String.format("视觉识别服务-多模态文件切分,批查询任务 异常，待下次更新: %s",
                    kde.getMessage()), kde);
        } catch (Exception e) {
            logger.error(String.format("视觉识别服务-多模态文件切分,批查询任务 异常，待下次更新: %s",
                    e.getMessage()), e);
        }
    }

    /**
     * 批处理 切分任务
     *
     * @param taskObjArr 任务数组
     */
    private static void batchHandlerSplitTask(DynamicObject[] taskObjArr, RequestContext rc) {
        try {
            // Rows with an empty taskid are left out of the request, while a taskid that is not a
            // number makes parseLong throw and drops the whole batch for this round through the
            // catch below.
            List<Long> taskIds = Arrays.stream(taskObjArr)
                    .filter(taskObj -> !StringUtils.isEmpty(taskObj.getString("taskid")))
                    .map(taskObj -> Long.parseLong(String.valueOf(taskObj.getString("taskid"))))
                    .collect(Collectors.toList());
            logger.info("split taskIds:{}", JSON.toJSONString(taskIds));
            // 批量查询接口
            TieBatchQueryParam tieBatchQueryParam = new TieBatchQueryParam(rc.getTenantCode(),
                    rc.getTenantInfo().getName(), taskIds);
            StringEntity paramStr = new StringEntity(JSON.toJSONString(tieBatchQueryParam),
                    ContentType.APPLICATION_JSON);
            paramStr.setContentEncoding("UTF-8");
            String resultQuery = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/tie/queryTieDataByTaskIds", paramStr);
            TieExtractResult extractResult = JSON.parseObject(resultQuery, TieExtractResult.class);
            // Any errorCode other than 0 leaves every task of this batch unchanged until the next
            // round.
            if (0 == extractResult.getErrorCode()) {
                updateTask(extractResult.getData(), taskObjArr);
            }
        } catch (Exception e) {
            logger.error(String.format("视觉识别服务-切分服务,批处理任务 异常，待下次更新: %s", e.getMessage()), e);
        }
    }

    /**
     * 更新批处理 切分任务
     *
     * @param data 批处理数据
     * @param taskObjArr 任务数组
     */
    private static void updateTask(final List<TieExtractData> data, DynamicObject[] taskObjArr) {
        if (data != null && !data.isEmpty()) {
            // The map is built from the full loaded array and is looked up by the taskid string in
            // each reply entry.
            Map<String, DynamicObject> taskObjRef = buildTaskRef(taskObjArr);
            if (taskObjRef.isEmpty()) {
                logger.error("历史任务映射关系异常，请检查。");
                return;
            }
            // This check ignores case, so any entry that is not "running" in some casing counts as
            // finished and goes to updateDoneTask.
            List<TieExtractData> runningTaskList = data.stream()
                    .filter(splitExtractData -> "running"
                            .equalsIgnoreCase(splitExtractData.getStatus()))
                    .collect(Collectors.toList());
            List<TieExtractData> completeTaskList = data.stream()
                    .filter(splitExtractData -> !"running"
                            .equalsIgnoreCase(splitExtractData.getStatus()))
                    .collect(Collectors.toList());
            // 更新切分中的任务
            updateRunningTask(runningTaskList, taskObjRef);
            // 更新已失败/成功的数据
            updateDoneTask(completeTaskList, taskObjRef);
        } else {
            logger.info("视觉识别服务-切分服务 批处理任务 没有需要更新的数据。。");
        }
    }

    /**
     * 更新已完成的数据
     *
     * @param completeTaskList 完成的任务
     * @param taskObjRef 任务引用
     */
    private static void updateDoneTask(final List<TieExtractData> completeTaskList,
            Map<String, DynamicObject> taskObjRef) {
        if (!completeTaskList.isEmpty()) {
            for (TieExtractData cTask : completeTaskList) {
                String taskId = cTask.getTaskId();
                DynamicObject taskObj = taskObjRef.get(taskId);
                // callback_tag holds a CtiePullResultVO as JSON; when it is empty, null is passed
                // to recallService.
                String callback = taskObj.getString("callback_tag");
                CtiePullResultVO ctiePullResultVO = null;
                if (StringUtils.isNotEmpty(callback)) {
                    ctiePullResultVO = JSON.parseObject(callback, CtiePullResultVO.class);
                }
                boolean recallResult = false;
                try {
                    String status = cTask.getStatus();
                    // The switch compares exact lowercase strings, so a status such as "Success"
                    // falls to default and is handled as an error by the catch below.
                    switch (status) {
                        case "success":
                            try {
                                doSuccessUpdate(taskObj, cTask);
                            } catch (Exception e) {
                                // 保持进行中，下次轮询重试
                                taskObj.set("extractstatus", "running");
                                // continue still runs the finally block, so callbackresult is
                                // stored as "false" and the task is saved as running and picked up
                                // again next round.
                                continue;
                            }
                            break;
                        case "error":
                        case "cancel":
                            doFailUpdate(taskObj, cTask);
                            break;
                        default:
                            String msg = ResManager.loadKDString("视觉识别服务-文档切分，状态异常，请联系管理员处理。",
                                    "MultiLLMSplitResultPullService_1", "ai-cvp-common");
                            logger.error(msg);
                            throw new KDBizException(msg);
                    }
                    // The callback gets the final status. If the success handling fails, no callback
                    // is made and the task stays "running"; on any other exception the status is
                    // forced to "error" before calling back. The finally block stores the callback outcome
                    // and saves the task on every path.
                    recallResult = CommonUtil.recallService(ctiePullResultVO, JSON.toJSONString(cTask), true);

                } catch (Exception e) {
                    logger.error("文件切分异常，请联系管理员处理。", e);
                    cTask.setStatus("error");
                    recallResult = CommonUtil.recallService(ctiePullResultVO, JSON.toJSONString(cTask), true);
                } finally {
                    taskObj.set("callbackresult", String.valueOf(recallResult));
                    // 更新状态数据
                    SaveServiceHelper.update(taskObj);
                }
            }
        }
    }

    private static void doFailUpdate(DynamicObject taskObj, TieExtractData cTask) {
        // Progress is cut to its first 200 characters, so a 250-character text keeps characters 0
        // to 199, and null or empty progress is stored as it is.
        String progress = cTask.getProgress();
        if (StringUtils.isNotEmpty(progress)) {
            progress = progress.length() > 200 ? progress.substring(0, 200) : progress;
        }
        taskObj.set("progress", progress);
        taskObj.set("extractstatus", cTask.getStatus());
        taskObj.set("modifytime", cTask.getEndDate());
        taskObj.set("result_tag", CommonUtil.encryptString(JSON.toJSONString(cTask)));
        // The caller's finally block saves this object a second time to add callbackresult.
        SaveServiceHelper.update(taskObj);
    }

    /**
     * Order matters here. The progress hint is set first, then images are uploaded. If the upload
     * fails, it throws without touching extractstatus, so the task is still "running" and is
     * picked up again next round.
     */
    private static void doSuccessUpdate(DynamicObject taskObj, TieExtractData cTask) {
        String taskId = cTask.getTaskId();
        List<ConversionAlgoInfo> tieImages = cTask.getTieImages();
        updateDBAlert(taskObj);
        List<String> filePathList;
        // 批量压缩文件
        try {
            // The returned paths serve only the temp-file cleanup after the save.
            filePathList = CommonUtil.batchUploadImagesNew(tieImages, taskId, false, true);
        } catch (Exception e) {
            logger.error("批量处理文件失败，稍后重试", e);
            throw new KDBizException(e.getMessage());
        }
        Exception saveError = null;
        // A new transaction makes the image rows and the task update commit or roll back together,
        // apart from any transaction of the caller.
        try(TXHandle txHandle = TX.requiresNew()) {
            try {
                // 批量保存切分结果
                // 主要是图片数据
                CommonUtil.batchSaveImages(tieImages, taskId, "");
                // 批量更新任务状态和切分结果
                updateToDb(taskObj, cTask);
            } catch (Exception e) {
                // Marking rollback before rethrowing keeps saved images from being committed when
                // updateToDb fails.
                txHandle.markRollback();
                throw e;
            }
        } catch (Exception e) {
            logger.error("文档信息提取任务状态更新失败，等待下次更新处理。", e);
            saveError = e;
        }
        // 清理临时压缩文件
        try {
            // Cleanup runs whether or not the save succeeded, and its own failure is only logged.
            CommonUtil.deleteZipAndTempFile(filePathList);
        } catch (Exception e) {
            logger.error("清理算法调度临时文件和压缩文件异常,任务id:{}", taskId, e);
        }
        // The save error is rethrown only after cleanup, so updateDoneTask sees the failure and
        // keeps the task running.
        if (saveError != null) {
            throw new KDBizException(saveError.getMessage());
        }
    }

    /**
     * 更新到DB
     * 
     * @param taskObj 任务对象
     * @param cTask 任务
     */
    private static void updateToDb(DynamicObject taskObj, TieExtractData cTask) {
        Date endDate = cTask.getEndDate();
        taskObj.set("result_tag", CommonUtil.encryptString(JSON.toJSONString(cTask)));
        taskObj.set("modifytime", endDate);
        String status = cTask.getStatus();
        // On the path from doSuccessUpdate this status is "success".
        taskObj.set("extractstatus", status);
        taskObj.set("progress", ResManager.loadKDString("提取完成", "MultiLLMSplitResultPullService_2", "ai-cvp-common"));
        SaveServiceHelper.update(taskObj);
    }

    /**
     * 更新结果提示词
     * 
     * @param taskObj 任务对象
     */
    private static void updateDBAlert(DynamicObject taskObj) {
        ORM orm = ORM.create();
        // Status is read fresh from the database rather than from taskObj, so a task whose stored
        // status is already error, cancel or success does not get the hint.
        QFilter qFilter = new QFilter("id", "=", taskObj.getPkValue());
        DynamicObject task = orm.queryOne("cvp_ie_filesplit", "id,extractstatus",
                new QFilter[] {qFilter});
        if (task != null && !Arrays
                .asList("error", "cancel", "success")
                .contains(task.getString("extractstatus"))) {
            logger.info("大模型提取，更新结果提示词...提取状态：{}", task.getString("extractstatus"));
            taskObj.set("progress", ResManager.loadKDString("文档内容提取已完成", "MultiLLMSplitResultPullService_3",
                    "ai-cvp-common"));
            SaveServiceHelper.update(taskObj);
        }
    }

    private static void updateRunningTask(List<TieExtractData> runningTaskList,
            Map<String, DynamicObject> taskObjRef) {
        if (!runningTaskList.isEmpty()) {
            List<DynamicObject> runningList = new ArrayList<>(16);
            runningTaskList.forEach(rTask -> {
                String taskId = rTask.getTaskId();
                QFilter qFilter = new QFilter("taskid", "=", taskId);
                // Each entry is re-read by taskid so that a task stored as error, cancel or
                // success after the batch was loaded keeps its final state, and a missing row is
                // skipped.
                DynamicObject task = BusinessDataServiceHelper.loadSingle("cvp_ie_filesplit",
                        "id,extractstatus", new QFilter[] {qFilter});
                // 非提取中数据过滤掉
                if (task != null && !Arrays
                        .asList("error", "cancel", "success")
                        .contains(task.getString("extractstatus"))) {
                    DynamicObject targetObj = taskObjRef.get(taskId);
                    // Only progress changes here, so the status stays running.
                    targetObj.set("progress", rTask.getProgress());
                    runningList.add(targetObj);
                    // The count logged is the size of the whole running list, not the position of
                    // this entry.
                    logger.info(String.format("视觉识别服务-文件切分,定时任务批处理,未完成任务总数：%s ,任务: %s,执行进度：%s",
                            runningTaskList.size(), taskId, rTask.getProgress()));
                }
            });
            // 更新状态数据
            SaveServiceHelper.update(runningList.toArray(new DynamicObject[0]));
        }
    }

    private static Map<String, DynamicObject> buildTaskRef(DynamicObject[] taskObjArr) {
        Map<String, DynamicObject> taskIdObjRef = new HashMap<>(10);
        // 构建接口返回ID与数据的映射关系
        if (taskObjArr != null && taskObjArr.length >= 1) {
            Arrays.stream(taskObjArr).forEach(taskObj -> {
                // When two rows share a taskid, the later row in the array replaces the earlier
                // one.
                DynamicObject previous = taskIdObjRef.put(taskObj.getString("taskid"), taskObj);
            });
        } else {
            return taskIdObjRef;
        }
        return taskIdObjRef;
    }

    private static DynamicObject[] queryRunningTask() {
        QFilter statusFilter = new QFilter("extractstatus", "=", "running");
        String orderBy = "createtime desc";
        // The field list covers every field the update methods read or set.
        return BusinessDataServiceHelper.load("cvp_ie_filesplit",
                "id,billno,extractstatus,taskid,progress,result_tag,callback_tag,callbackresult,modifytime",
                new QFilter[] {statusFilter}, orderBy);
    }

    private static boolean existTask() {
        /*
         * 查询条件 状态为进行中的
         */
        QFilter statusFilter = new QFilter("extractstatus", "=", "running");
        ORM orm = ORM.create();
        // An existence check only, so idle rounds load no rows.
        return orm.exists("cvp_ie_filesplit", new QFilter[] {statusFilter});
    }

}
