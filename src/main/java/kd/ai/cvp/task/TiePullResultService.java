/*
 * Polls a remote extraction service for the results of document information-extraction tasks
 * stored in cvp_ie_history and writes each outcome back to its record. syncPullTieResult hands the
 * work to a pool thread, which takes a per-tenant distributed lock and loops: while records in
 * running or llm_suc state with reqvrsp set exist, it loads them, splits them into batches of at
 * most TASKSIZE, and posts each batch's task ids to the remote endpoint. Each returned item may
 * first start a large-model task; it is then routed by status, so running items get timeout checks
 * and progress updates, and finished items are saved as success or failure. Non-test records also
 * get quota reporting and a callback. A task-id-to-record map built per batch is shared by all
 * these update steps.
 */
package kd.ai.cvp.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.ai.cvp.common.Enum.IeExtractTypeEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.ie.ComplexPageInfo;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.PageRecResult;
import kd.ai.cvp.entity.ie.TieBatchQueryParam;
import kd.ai.cvp.entity.ie.TieExtractData;
import kd.ai.cvp.entity.ie.TieExtractResult;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.IeCommonUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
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
 * TIE-轮训查询任务结果服务
 *
 */
public class TiePullResultService {

    private final static Log logger = LogFactory.getLog(TiePullResultService.class);

    /**
     * Wait passed to tryLock when acquiring the per-tenant polling lock.
     */
    private static final long LOCKWAITTIME = 10000;

    /**
     * Maximum number of task ids sent in one remote query; splitTaskArr cuts larger result sets
     * into batches of this size.
     */
    private static final int TASKSIZE = 10;

    /**
     * Throws on construction, so the class is used only through its static methods.
     */
    private TiePullResultService() {
        throw new KDBizException("tool class should not be init by new class");
    }

    /**
     * Returns at once; the polling runs on a thread from ThreadUtils with the request context
     * handed along, so the caller never waits for remote queries or database writes.
     */
    public static void syncPullTieResult(RequestContext rc) {
        ThreadPool threadPool = ThreadUtils.get();
        threadPool.execute(() -> queryTieResult(rc), rc);
    }

    private static void queryTieResult(RequestContext rc){
        String tenantCode = rc.getTenantCode();
        // The key includes the tenant code, so one tenant's poll loop never blocks another
        // tenant's, while two triggers for the same tenant cannot poll at the same time.
        String lockKey = "ai_cvp_".concat("updateTieTask").concat("_").concat(tenantCode);
        DLock lock = DLock.create(lockKey, String.format("Locker:%s,InfoExtract and querys",lockKey));
        try {
            lock.fastMode();
            // If the lock is not obtained within LOCKWAITTIME, this trigger does nothing beyond
            // logging a warning, since another loop for the tenant already holds it.
            if (lock.tryLock(LOCKWAITTIME)){
                pullTieResultV2(rc);
            }else {
                logger.warn("未获取到锁，任务正在执行中。。。锁为:{}",lockKey);
            }
        }finally {
            // Runs on every path, including a failed tryLock, so the lock object is always closed.
            lock.close();
        }
    }



    /**
     * The loop always runs at least three rounds and keeps going while the last existTask check
     * found work. With no tasks: the rounds end with times 1, 2, 3, and the loop exits after the
     * third, about 15 seconds later. With tasks found in rounds 1 to 4 and none in round 5, it
     * stops after round 5.
     */
    private static void pullTieResultV2(RequestContext rc){
        logger.info("触发信息提取查询。。。");
        int times = 0;
        boolean hasTask = false;
        try {
            do {
                hasTask = existTask();
                if (hasTask){
                    doPullTieResult(rc);
                }else {
                    logger.info("tie-批量更新，本次无执行任务。");
                }
                try {
                    // Five-second pause between rounds, so records still running are not
                    // re-queried immediately. An interruption is only logged, and the loop carries
                    // on.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    logger.error(String.format("视觉识别服务-文档信息提取-定时任务获取批处理任务异常，待下次更新: %s", e.getMessage()), e);
                }
                times ++;
            }while (hasTask || times < 3);
        } catch (Exception e) {
            // Any exception escaping a round ends the loop. Unfinished records keep their stored
            // status, so the next trigger picks them up again.
            logger.error(String.format("视觉识别服务-文档信息提取-文档信息提取批量查询任务异常，待下次触发更新: %s", e.getMessage()), e);
        }

    }


    /**
     * 1.获取任务
     * 2.查询任务
     * 3.更新任务
     * @param rc
     */
    private static void doPullTieResult(RequestContext rc){
        // 1.获取正在执行 的批量处理任务
        try {
            // Loads every pending record with the fields the update steps read. A null or empty
            // result ends this round's work.
            DynamicObject[] tieTaskArr = queryRunningTask();
            if (tieTaskArr == null || tieTaskArr.length <= 0){
                return;
            }
            // 批量任务，批量处理
            batchHandlerTieTask(tieTaskArr, rc);
        } catch (KDBizException kde) {
            logger.error(String.format("视觉识别服务-文档信息业务提取,批查询任务 异常，待下次更新: %s", kde.getMessage()), kde);
        } catch (Exception e) {
            logger.error(String.format("视觉识别服务-文档信息提取,批查询任务 异常，待下次更新: %s", e.getMessage()), e);
        }
    }

    /**
     * Batches are processed one after another on the current thread. doQueryAndUpdate catches its
     * own failures, so one failing batch does not stop the batches after it.
     */
    private static void batchHandlerTieTask(DynamicObject[] tieTaskArr, RequestContext rc) {
        // 任务拆分大小控制 10以内
        List<DynamicObject[]> list = splitTaskArr(tieTaskArr, TASKSIZE);
        if (!list.isEmpty()){
            list.forEach(taskObjArr -> doQueryAndUpdate(taskObjArr, rc));
        }else {
            logger.info("视觉识别服务-文档信息提取 -未获取到需要批量处理的信息提取任务。");
        }
    }

    private static void doQueryAndUpdate(DynamicObject[] taskObjArr, RequestContext rc){
        // Guards against an empty batch, although splitTaskArr never produces one.
        if (taskObjArr == null || taskObjArr.length < 1){
            logger.info("没有需要处理的信息提取任务。。。");
            return;
        }
        try {
            // Records with an empty taskid are left out of the query but stay in taskObjArr. A
            // non-numeric taskid makes parseLong throw, which the catch below turns into a skipped
            // batch.
            List<Long> taskIds = Arrays.stream(taskObjArr).filter(taskObj -> !StringUtils.isEmpty(taskObj.getString("taskid")))
                    .map(taskObj -> Long.parseLong(String.valueOf(taskObj.getString("taskid")))).collect(Collectors.toList());
            logger.info("taskIds:{}", JSON.toJSONString(taskIds));
            // Request body carries the tenant code, the tenant name and the numeric task ids.
            TieBatchQueryParam tieBatchQueryParam = new TieBatchQueryParam(rc.getTenantCode(), rc.getTenantInfo().getName(), taskIds);
            StringEntity paramStr = new StringEntity(JSON.toJSONString(tieBatchQueryParam), ContentType.APPLICATION_JSON);
            paramStr.setContentEncoding("UTF-8");
            // Sent as UTF-8 JSON to the cloud endpoint that returns extraction data for the given
            // ids.
            String resultQuery = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/tie/queryTieDataByTaskIds", paramStr);
            TieExtractResult extractResult = JSON.parseObject(resultQuery, TieExtractResult.class);
            // Only error code 0 leads to updates. Any other code is dropped without logging, and
            // the records stay pending for the next round.
            if (0 == extractResult.getErrorCode()){
                // 更新行为
                updateTask(extractResult.getData(), taskObjArr);
            }
        } catch (Exception  e) {
            logger.error(String.format("视觉识别服务-文档信息提取,批处理任务 异常，待下次更新: %s", e.getMessage()), e);
        }
    }

    /**
     * Returns early when the reply has no items, or when no records could be mapped.
     */
    private static void updateTask(List<TieExtractData> data, DynamicObject[] taskObjArr) {
        if (data == null || data.isEmpty()){
            logger.info("tie 视觉识别服务-文档信息提取 批处理任务 没有需要更新的数据。。");
            return;
        }
        // Keys are the records' taskid strings, and returned items are looked up by getTaskId, so
        // both must use the same string form.
        Map<String, DynamicObject> taskObjRef = buildTaskRef(taskObjArr);
        if (taskObjRef.isEmpty()){
            logger.error("历史任务映射关系异常，请检查。");
            return;
        }
        logger.info("tie 视觉识别服务-文档信息提取 批处理任务 taskid:{}" , data.stream().map(TieExtractData::getTaskId).collect(Collectors.joining(",")));

        // 根据数据创建大模型任务
        prepare2CreateLLMTask(data, taskObjRef);

        List<TieExtractData> runningTaskList = data.stream()
                .filter(tieExtractData -> "running".equalsIgnoreCase(tieExtractData.getStatus()))
                .collect(Collectors.toList());
        // Filtered before revertErrorRunningTask, which settles and calls back the tasks it times out itself.
        List<TieExtractData> completeTaskList = data.stream().filter(tieExtractData -> !"running".equalsIgnoreCase(tieExtractData.getStatus())).collect(Collectors.toList());
        // 处理执行时间不正常的任务
        revertErrorRunningTask(runningTaskList, taskObjRef);

        // 更新正常执行的任务
        updateData4RunningTask(runningTaskList, taskObjRef);
        // 更新执行完毕的任务
        updateData4CompleteTask(completeTaskList,taskObjRef);

    }

    /**
     * A record counts as timed out when at least 7,200,000 ms (two hours) have passed since its
     * billcreatedate. Example: created at 10:00:00 and checked at 12:00:00, the difference is
     * exactly 7,200,000, so the task is failed.
     */
    private static void revertErrorRunningTask(List<TieExtractData> runningTaskList, Map<String, DynamicObject> taskObjRef) {
        if (runningTaskList.isEmpty()){
            return;
        }

        for (TieExtractData cTask : runningTaskList) {
            String taskId = cTask.getTaskId();
            DynamicObject taskObj = taskObjRef.get(taskId);
            String status = cTask.getStatus();
            try {
                // 处理超时任务（超过两小时）
                if (status.equalsIgnoreCase("running")){
                    Date billcreatedate = taskObj.getDate("billcreatedate");
                    if ((System.currentTimeMillis() - billcreatedate.getTime()) >= 7200000L) {
                        // The item stays in runningTaskList, but doFailUpdate saves extractstatus
                        // error. updateData4RunningTask re-reads that status from the database and
                        // so skips this record.
                        cTask.setStatus("error");
                        cTask.setProgress(ResManager.loadKDString("任务执行超时，请重试。若多次出现本提示，请联系管理员检查。", "TiePullResultService_1", "ai-cvp-common"));
                        doFailUpdate(taskObj, cTask);
                        // 失败任务不反馈，直接回退额度
                        if (!taskObj.getBoolean("istest")) {
                            // Reports the call with false, which the code's own comments describe
                            // as returning the quota, then sends the callback. Test records skip
                            // both.
                            LicenseUtils.ensureCallNumToAlgoAsync(false, "AI_CVP_EXT", taskId, SourceTypeEnum.INFOEXTRACT);
                            CommonUtil.doCallBack(taskObj);
                        }
                    }
                }
            } catch (Exception e) {// 失败任务不反馈，直接回退额度
                logger.error("文档信息提取异常，请联系管理员处理。", e);
                // On any failure, non-test records also get the quota return and callback. The
                // record is then marked failed with the exception message cut to 200 characters,
                // or with a localized default when the message is empty.
                if (!taskObj.getBoolean("istest")) {
                    LicenseUtils.ensureCallNumToAlgoAsync(false, "AI_CVP_EXT", taskId, SourceTypeEnum.INFOEXTRACT);
                    CommonUtil.doCallBack(taskObj);
                }
                String message = e.getMessage();
                if (StringUtils.isNotEmpty(message)){
                    if (message.length() > 200){
                        message = message.substring(0, 200);
                    }
                }else {
                    message = ResManager.loadKDString("信息提取异常，请联系管理员检查。", "TiePullResultService_2", "ai-cvp-common");
                }
                IeCommonUtils.updateTaskFail(taskObj, message);
            }
        }
    }

    /**
     * Only items whose status is not running arrive here, including items that
     * prepare2CreateLLMTask turned to error.
     */
    private static void updateData4CompleteTask(List<TieExtractData> completeTaskList, Map<String, DynamicObject> taskObjRef) {
        if(completeTaskList.isEmpty()){
            return;
        }
        for (TieExtractData cTask : completeTaskList) {
            String taskId = cTask.getTaskId();
            DynamicObject taskObj = taskObjRef.get(taskId);
            try {
                String status = cTask.getStatus();
                boolean flag = false;
                // success saves the result, and error or cancel save a failure. Any other value
                // throws into the catch below, which fails the record. A null status also ends up
                // there, because switching on null throws NullPointerException.
                switch (status){
                    case "success":
                        flag = true;
                        doSuccessUpdate(taskObj, cTask);
                        break;
                    case "error":
                    case "cancel":
                        // 失败任务不反馈，直接回退额度
                        doFailUpdate(taskObj, cTask);
                        break;
                    default:
                        String msg = ResManager.loadKDString("视觉识别服务-文档信息提取，状态异常，请联系管理员处理。", "TiePullResultService_3", "ai-cvp-common");
                        logger.error(msg);
                        throw new KDBizException(msg);
                }
                // For non-test records, failures return quota and call back. A success reports
                // usage and calls back here only for the plain extraction type. Types involving a
                // large model do this in updateToDb once they reach llm_suc.
                if (!taskObj.getBoolean("istest")) {
                    if (!flag) {
                        // 失败任务不反馈，直接回退额度
                        LicenseUtils.ensureCallNumToAlgoAsync(false, "AI_CVP_EXT", taskId, SourceTypeEnum.INFOEXTRACT);
                        // 回调通知
                        CommonUtil.doCallBack(taskObj);
                    } else if (IeExtractTypeEnum.COMMON_EXTRACT.getExtractType() == Integer.parseInt(taskObj.getString("tieType"))) {// 纯提取类业务才反馈额度
                        LicenseUtils.ensureCallNumToAlgoAsync(true, "AI_CVP_EXT", taskId, SourceTypeEnum.INFOEXTRACT);
                        // 回调通知
                        CommonUtil.doCallBack(taskObj);
                    }
                }
            } catch (Exception e) {
                logger.error("文档信息提取异常，请联系管理员处理。", e);
                // Reached as well when doSuccessUpdate rolls back and throws the 42000 error. The
                // record then gets quota return, a callback and a failed status with a message of
                // at most 200 characters.
                if (!taskObj.getBoolean("istest")) {
                    // 失败任务不反馈，直接回退额度
                    LicenseUtils.ensureCallNumToAlgoAsync(false, "AI_CVP_EXT", taskId, SourceTypeEnum.INFOEXTRACT);
                    CommonUtil.doCallBack(taskObj);
                }
                String message = e.getMessage();
                if (StringUtils.isNotEmpty(message)){
                    if (message.length() > 200){
                        message = message.substring(0, 200);
                    }
                }else {
                    message = ResManager.loadKDString("信息提取异常，请联系管理员检查。", "TiePullResultService_2", "ai-cvp-common");
                }
                IeCommonUtils.updateTaskFail(taskObj, message);
            }
        }
    }

    /**
     * Updates progress only for records the database does not already show as error, cancel or
     * success. This keeps a record that was cancelled or timed out in the meantime from being
     * written back with stale progress.
     */
    private static void updateData4RunningTask(List<TieExtractData> runningTaskList, Map<String, DynamicObject> taskObjRef) {
        if(runningTaskList.isEmpty()){
            return;
        }
        List<DynamicObject> runningList = new ArrayList<>(16);
        runningTaskList.forEach(rTask -> {
            String taskId = rTask.getTaskId();
            // 未执行判断是否取消，取消则更新进度
            // 清理缓存数据 保证获取为真实数据
            TdaUtils.refreshCache(taskId);
            taskId = rTask.getTaskId();
            QFilter qFilter = new QFilter("taskid", "=", taskId);
            DynamicObject task = BusinessDataServiceHelper.loadSingle("cvp_ie_history", "id,extractstatus",
                    new QFilter[]{qFilter});
            if (task != null && !Arrays.asList(new String[]{"error", "cancel", "success"}).contains(task.getString("extractstatus"))) {
                DynamicObject targetObj = taskObjRef.get(taskId);
                // Writes the remote progress text and the withCTIEResult flag onto the record from
                // the shared map; nothing is saved until the single update after the loop.
                targetObj.set("progressinfo", rTask.getProgress());
                // 添加传给算法的新分类提取方案数据是否为空的结果注入到任务中
                logger.info("withCTIEResult:{}",rTask.getWithCTIEResult());
                targetObj.set("withctieresult",rTask.getWithCTIEResult());
                runningList.add(targetObj);
                logger.info(String.format("视觉识别服务-信息提取,定时任务批处理,未完成任务总数：%s ,任务: %s,执行进度：%s", runningTaskList.size(), taskId, rTask.getProgress()));
            }
        });
        // All collected records are saved in one update call.
        SaveServiceHelper.update(runningList.toArray(new DynamicObject[0]));
    }

    /**
     * The status test matches by substring of "error,cancel", so error and cancel, as well as an
     * empty status, skip large-model work. The tieType test likewise lets 1, 2 and 3 through and
     * excludes 4 and 5. A failure is not rethrown: it sets the item to error, and updateTask later
     * fails that record.
     */
    private static void prepare2CreateLLMTask(List<TieExtractData> data,
                                              Map<String, DynamicObject> taskObjRef) {
        data.forEach(tieExtractData -> {
            try {
                String status = tieExtractData.getStatus();
                String taskId = tieExtractData.getTaskId();
                DynamicObject targetObj = taskObjRef.get(taskId);
                // 如果是当前任务是 通用信息提取任务 不需要进行大模型操作。同样，错误的任务 也不需要进行大模型操作。
                if (targetObj != null && !"error,cancel".contains(status)
                        && StringUtils.isNotEmpty(targetObj.getString("tieType"))
                        && "1,2,3".contains(targetObj.getString("tieType"))) {
                    List<DocTotalRecLayoutDataVO> layoutData = tieExtractData.getLayoutData();
                    List<ComplexPageInfo> pageInfo = tieExtractData.getPageInfo();
                    String subTaskQField = String.format("%s.%s, %s.%s",
                            "entryentity_subtask", "sub_llmtaskid", "entryentity_subtask", "sub_docstr_tag");
                    // Reloads llmtaskid and the subtask rows from the database. The same running
                    // task comes back every round, and this check keeps a large-model task from
                    // being created twice.
                    DynamicObject ieHistorySubTask = BusinessDataServiceHelper.loadSingle(targetObj.getPkValue(), "cvp_ie_history", "llmtaskid," + subTaskQField);
                    boolean isLlmTaskExist = validateLlmTaskRecordExist(ieHistorySubTask);
                    // 创建大模型任务准备数据
                    if (!isLlmTaskExist &&
                            ((layoutData != null && !layoutData.isEmpty() && pageInfo != null && !pageInfo.isEmpty()) ||
                            (null != tieExtractData.getLlmLayoutData() && !tieExtractData.getLlmLayoutData().isEmpty()))) {
                        logger.info("发起大模型提取任务调用，任务id:{}", taskId);
                        IeCommonUtils.saveAndCreateLLMTask(tieExtractData, targetObj);
                    }
                } else {
                    logger.info("通用信息提取任务或者多模态大模型任务，任务id:{}", tieExtractData.getTaskId());
                }
            } catch (KDBizException kde) {
                logger.error("发起大模型提取异常，任务id:{}", tieExtractData.getTaskId(), kde);
                updateDataForError(kde, tieExtractData);
            } catch (Exception e) {
                logger.error("发起大模型提取任务异常,任务id:{}", tieExtractData.getTaskId(), e);
                updateDataForUnknownError(e, tieExtractData);
            }
        });
    }

    /**
     * A large-model task counts as existing when llmtaskid is non-empty or at least one subtask
     * row is present.
     */
    private static boolean validateLlmTaskRecordExist(DynamicObject ieHistorySubTask) {
        DynamicObjectCollection subTasks = ieHistorySubTask.getDynamicObjectCollection("entryentity_subtask");
        String llmTaskId = ieHistorySubTask.getString("llmtaskid");
        // 大模型任务id字段有值 或者子任务记录有值即表示 该任务已存在。
        return StringUtils.isNotEmpty(llmTaskId) || (subTasks != null && !subTasks.isEmpty());
    }

    /**
     * Marks the item as error, keeping the exception message or falling back to a localized
     * default when it is empty.
     */
    private static void updateDataForUnknownError(Exception e, TieExtractData tieExtractData) {
        String message = e.getMessage();
        if (StringUtils.isEmpty(message)){
            message = ResManager.loadKDString("创建大模型任务异常，请联系管理员检查。", "TiePullResultService_4", "ai-cvp-common");
        }
        tieExtractData.setStatus("error");
        tieExtractData.setProgress(message);
    }

    private static void updateDataForError(KDBizException e, TieExtractData tieExtractData) {
        ErrorCode errorCode = e.getErrorCode();
        // Without an error code the item is left untouched and continues through normal status
        // routing.
        if (errorCode == null){
            return;
        }
        String code = errorCode.getCode();
        String message = errorCode.getMessage();

        // 403003 uses its own default text when the message is empty. aicc.100003 keeps the
        // message as-is, even when empty. Every other code falls back to the generic text.
        if (code.equals("403003")){
            tieExtractData.setStatus("error");
            tieExtractData.setProgress(StringUtils.isEmpty(message) ?
                    ResManager.loadKDString("复杂文档提取结果不正确，请联系管理员查看。", "TiePullResultService_5", "ai-cvp-common") : message);
        } else if (code.equals("aicc.100003")){
            tieExtractData.setStatus("error");
            tieExtractData.setProgress(message);
        } else {
            tieExtractData.setStatus("error");
            tieExtractData.setProgress(StringUtils.isNotEmpty(message) ? message: ResManager.loadKDString("信息提取异常，请联系管理员检查。", "TiePullResultService_2", "ai-cvp-common"));
        }
    }

    /**
     * Progress is cut to 200 characters. The item's own status (error or cancel) and end date are
     * copied over, and the whole item is serialized to JSON, encrypted into billieresult and saved
     * at once.
     */
    private static void doFailUpdate(DynamicObject taskObj, TieExtractData cTask) {
        // 进度信息是否大于200
        String progress = cTask.getProgress();
        if (StringUtils.isNotEmpty(progress)){
            progress = progress.length() > 200 ? progress.substring(0, 200) : progress;
        }
        // 完成时设置进度信息
        taskObj.set("progressinfo",progress);
        taskObj.set("extractstatus", cTask.getStatus());
        taskObj.set("billenddate", cTask.getEndDate());
        taskObj.set("billieresult", CommonUtil.encryptString(JSON.toJSONString(cTask)));
        // 保存数据库
        SaveServiceHelper.update(taskObj);
    }

    /**
     * Order matters here. First the progress hint is saved, then the images are uploaded outside
     * any transaction. Next, the image records and the result are saved together in a new
     * transaction that rolls back on failure. Only after that commits are the multi-model task
     * created and the temporary files deleted.
     */
    private static void doSuccessUpdate(DynamicObject taskObj, TieExtractData cTask) throws Exception {
        logger.info("开始更新任务信息到数据库 taskid:{}", cTask.getTaskId());
        String taskId = cTask.getTaskId();
        List<ConversionAlgoInfo> tieImages = cTask.getTieImages();
        updateDBAlert(taskObj);
        logger.info("isTest:{}", taskObj.getBoolean("isTest"));
        // The last argument is true when tieType is 4 or 5, matched by substring of "4,5".
        List<String> filePathList = CommonUtil.batchUploadImagesNew(tieImages, taskId, false,
                "4,5".contains(taskObj.getString("tieType")));
        try {
            try (TXHandle h = TX.requiresNew()) {
                try {
                    CommonUtil.batchSaveImages(tieImages, taskId, "");
                    updateToDb(taskObj, cTask);
                } catch (Exception e) {
                    // Rolls back both the image rows and the result before rethrowing. The outer
                    // catch replaces the cause with a 42000 KDBizException for the caller.
                    h.markRollback();
                    throw e;
                }
            }
        } catch (Exception e) {
            // 更新失败，等待下次更新。
            logger.error("文档信息提取任务状态更新失败，等待下次更新处理。", e);
            throw new KDBizException(new ErrorCode("42000", ResManager.loadKDString("任务更新失败，请联系管理员检查。", "TiePullResultService_10", "ai-cvp-common")));
        }

        // 创建大模型 任务
        IeCommonUtils.createMultiLLMTask(taskObj, tieImages);
        // 删除压缩包和临时文件
        CommonUtil.deleteZipAndTempFile(filePathList);
    }

    /**
     * Saves a waiting message only while the stored record is not yet in a final state. Types 1 to
     * 5 get the large-model waiting text; any other type gets the result-sync text.
     */
    private static void updateDBAlert(DynamicObject taskObj) {
        ORM orm = ORM.create();
        QFilter qFilter = new QFilter("id", "=", taskObj.getPkValue());
        QFilter notFaildFilter = new QFilter("extractstatus", "!=", "error");
        // 取消任务验证
        DynamicObject task = orm.queryOne("cvp_ie_history", "id,extractstatus", new QFilter[]{qFilter, notFaildFilter});
        if (task != null && !Arrays.asList(new String[]{"error", "cancel", "success"}).contains(task.getString("extractstatus"))) {
            if ("1,2,3,4,5".contains(taskObj.getString("tieType"))) {
                logger.info("大模型提取，更新结果提示词...提取状态：{}", task.getString("extractstatus"));
                taskObj.set("progressinfo", ResManager.loadKDString("文档内容提取已完成\n\n正在进行大模型提取，请稍候...","TiePullResultService_1","ai-cvp-common"));
            } else{
                taskObj.set("progressinfo", ResManager.loadKDString("信息提取完成，正在同步结果中，请稍候。","TiePullResultService_13","ai-cvp-common"));
            }
            SaveServiceHelper.update(taskObj);
        }
    }

    /**
     * needsite is read from the scheme and defaults to false if that read fails. Page recognition
     * results are always removed from the item before it is serialized. They are stored encrypted
     * in docsite_tag only when needsite is set and the list is non-empty.
     */
    private static void updateToDb(DynamicObject taskObj, TieExtractData cTask) {
        Date endDate = cTask.getEndDate();
        Object pkValue = taskObj.getPkValue();
        // 检查方案是否开通了版面定位能力
        boolean needSite = false;
        try {
            DynamicObject mouldObj = taskObj.getDynamicObject("iemould");
            if (mouldObj != null) {
                needSite = mouldObj.getBoolean("needsite");
            }
        } catch (Exception e) {
            logger.warn("获取方案needsite字段异常，默认不保存位置信息", e);
        }
        //版面定位信息
        List<PageRecResult> pageRecResults = cTask.getPageRecResults();
        if (!needSite || pageRecResults == null || pageRecResults.isEmpty()) {
            cTask.setPageRecResults(null);
        } else {
            // 去掉大字段
            cTask.setPageRecResults(null);
            taskObj.set("docsite_tag", CommonUtil.encryptString(JSON.toJSONString(pageRecResults)));
        }
        taskObj.set("billieresult", CommonUtil.encryptString(JSON.toJSONString(cTask)));
        taskObj.set("billenddate", endDate);
        // 获得提取类型，如果是涉及大模型，直接回写当前进度，并更新结果
        List<String> supportList = Stream.of(
                        IeExtractTypeEnum.LLM_EXTRACT.getExtractType() + "",
                        IeExtractTypeEnum.COMMON_AND_LLM_EXTRACT.getExtractType() + "",
                        IeExtractTypeEnum.COMMON_TABLE_EXTRACT.getExtractType() + "",
                        IeExtractTypeEnum.COMMON_SPLIT.getExtractType() + "",
                        IeExtractTypeEnum.COMMON_AND_VLLM_EXTRACT.getExtractType() + ""
                )
                .collect(Collectors.toList());
        // For types that involve a large model, the status is re-read. If the large model already
        // finished (llm_suc), the record becomes success and, unless it is a test, usage is
        // reported and the callback sent. Otherwise it becomes extract_suc and waits for the large
        // model. A stored final status leaves it unchanged.
        if (supportList.contains(taskObj.getString("tieType"))) {
            DynamicObject task = BusinessDataServiceHelper.loadSingle(pkValue, "cvp_ie_history", "id,taskid,extractstatus");
            if (task != null && !Arrays.asList(new String[]{"error", "cancel", "success"}).contains(task.getString("extractstatus"))) {
                boolean llmResult = "llm_suc".equals(task.getString("extractstatus"));
                if (llmResult) { //大模型已提取成功，状态更改为成功，表示整个业务提取完成
                    taskObj.set("extractstatus", "success");
                    taskObj.set("progressinfo", ResManager.loadKDString("提取完成","TiePullResultService_14","ai-cvp-common"));
                    SaveServiceHelper.update(taskObj);
                    // 正常执行到该节点,反馈额度
                    if (!taskObj.getBoolean("istest")) {
                        LicenseUtils.ensureCallNumToAlgoAsync(true, "AI_CVP_EXT", task.getString("taskid"), SourceTypeEnum.INFOEXTRACT);
                        // 回调通知
                        CommonUtil.doCallBack(taskObj);
                    }
                } else {// 其他类型提取完成，状态修改为：业务提取成功，表示接下来需要发送大模型请求
                    taskObj.set("extractstatus", "extract_suc");
                    SaveServiceHelper.update(taskObj);
                }
            }
        } else {
            // Plain types take the remote status, which is success on this path, together with the
            // completion text.
            String status = cTask.getStatus();
            taskObj.set("extractstatus", status);
            taskObj.set("progressinfo", ResManager.loadKDString("提取完成","TiePullResultService_14","ai-cvp-common"));
            SaveServiceHelper.update(taskObj);
        }

    }

    /**
     * A duplicate taskid keeps the later record, and records without a taskid share the null key.
     */
    private static Map<String, DynamicObject> buildTaskRef(DynamicObject[] taskObjArr) {
        Map<String, DynamicObject> taskIdObjRef = new HashMap<>(10);
        if (taskObjArr == null || taskObjArr.length < 1){
            return taskIdObjRef;
        }

        Arrays.stream(taskObjArr).forEach((taskObj) -> taskIdObjRef.put(taskObj.getString("taskid"), taskObj));
        return taskIdObjRef;
    }

    /**
     * An empty input gives an empty list. An array no longer than taskSize is returned as the only
     * batch, without being copied.
     */
    private static List<DynamicObject[]> splitTaskArr(DynamicObject[] tieTaskArr, int taskSize) {
        if (tieTaskArr == null || tieTaskArr.length < 1) {
            return Collections.emptyList();
        }

        List<DynamicObject[]> list = new ArrayList<>(16);

        if (tieTaskArr.length <= taskSize){
            list.add(tieTaskArr);
        } else {
            doSplit(list, tieTaskArr, taskSize);
        }

        return list;
    }

    /**
     * The batch count is the ceiling of size over taskSize. Example: 23 records with size 10 give
     * 3 batches, [0,10), [10,20) and [20,23).
     */
    private static void doSplit(List<DynamicObject[]> list, DynamicObject[] tieTaskArr, int taskSize) {
        int size = tieTaskArr.length;

        int arrNum;

        if (size % taskSize == 0) {
            arrNum = size / taskSize;
        } else {
            arrNum = size / taskSize + 1;
        }

        List<DynamicObject> totalList = new ArrayList<>(Arrays.asList(tieTaskArr));
        for (int i = 0; i < arrNum; i++) {
            List<DynamicObject> splitList = totalList.subList(i * taskSize, (i + 1) * taskSize >= size ? size : (i + 1) * taskSize);
            list.add(splitList.toArray(new DynamicObject[0]));
        }

    }

    /**
     * Picks records whose extraction is still running, and llm_suc records whose large model
     * finished before extraction; both wait for the remote result. Newest first, so the first
     * batch holds the most recently created tasks.
     */
    private static DynamicObject[] queryRunningTask(){
        QFilter statusFilter = new QFilter("extractstatus", "in", new String[]{"running", "llm_suc"});

        QFilter reqvrsp = new QFilter("reqvrsp", "=", true);

        String orderBy = "billcreatedate desc";

        return BusinessDataServiceHelper.load("cvp_ie_history", "id,billenddate,ismultiple,billcreatedate,billdoc,extractstatus,billdocpath,billieresult,progressinfo,taskid,iemould,iemould.needsite," +
                        "llmtaskid,llmnumber,tietype,withctieresult,docstr_tag,docsite_tag,istest,callback,callresult," +
                        String.format("%s.%s, %s.%s", "entryentity_subtask", "sub_llmtaskid", "entryentity_subtask", "sub_docstr_tag")
                , new QFilter[]{statusFilter, reqvrsp}, orderBy);
    }


    /**
     * Uses the same filters as queryRunningTask, so the poll loop continues exactly while that
     * query would return records.
     */
    private static boolean existTask(){
        QFilter statusFilter = new QFilter("extractstatus", "in", new String[]{"running", "llm_suc"});
        QFilter reqvrsp = new QFilter("reqvrsp", "=", true);
        ORM orm = ORM.create();
        return orm.exists("cvp_ie_history",new QFilter[]{statusFilter, reqvrsp});
    }
}
