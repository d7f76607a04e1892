/*
 * Polls a remote extraction service for the results of complex-document extraction tasks that
 * cvp_ctie_history lists as running, and writes each outcome back to that table. executeQuery
 * checks for such rows and, guarded by the shared flag off, submits one ComplexTaskCallBackService
 * to a single-thread pool. The worker takes a lock per tenant and account, then loops. Each pass
 * fetches statuses through doReqAlgoResult, caches progress text and percentages, finalizes
 * finished tasks (images, license, layout data, callback) and updates running ones. It then sleeps
 * two seconds and repeats while running rows remain. off is set back to true when the worker ends
 * or when startup throws.
 */
package kd.ai.cvp.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.OcrLayoutTypeEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.VrspTaskTypeEnum;
import kd.ai.cvp.entity.ie.CtieRequestVO;
import kd.ai.cvp.entity.ie.CtieResponse;
import kd.ai.cvp.entity.ie.CtieResultVO;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.HtmlImage;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * @description 复杂文档提取结果拉取服务
 */
@SuppressWarnings("PMD.AvoidCatchingThrowable")
public class CtiePullResultServiceNew {

    /**
     * Every member is static, so the private constructor only stops the holder class from being
     * created.
     */
    private CtiePullResultServiceNew() {

    }

    private static Log logger = LogFactory.getLog(CtiePullResultServiceNew.class);
    /**
     * The pool has one thread, and off lets at most one poller be queued from this class at a
     * time.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("ai-cvp-pool-ctieUpdate",  1);
    /**
     * true means no poller is scheduled. executeQuery switches it to false before submitting, and
     * the worker or a failed start switches it back.
     */
    private static volatile AtomicBoolean off = new AtomicBoolean(true);

    /**
     * If tryLock does not succeed within this wait, run skips doQuery for that trigger and only
     * resets off.
     */
    private static final long LOCK_WAIT_TIME = 10000;//10 * 1000
    /**
     * Tenant code and account id are appended, for example "cvp_updateCtieTask_t1_100", so pollers
     * on different nodes for the same account exclude each other.
     */
    private static final String DLOCK_KEY_QUERY = "cvp_updateCtieTask_";
    /**
     * This is both the extractstatus value that marks rows to poll and the status the service
     * reports for tasks that are not finished.
     */
    private static final String RUNNING_STATE = "running";
    /**
     * The shared cache holds the progress keys written in doQuery and the image-name map written
     * in uploadImages.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai-cvp");

    /**
     * Returns without waiting for the poll. rc is passed to the pool so that RequestContext.get
     * inside run sees this caller's tenant and account.
     */
    public static void executeQuery(RequestContext rc) {
        try {
            logger.info("查询复杂文档提取结果开始 ai-cvp-pool-ctieUpdate");
            DynamicObject[] ctieObjArr = queryDBForRunningTasks();
            if (ctieObjArr != null && ctieObjArr.length > 0) {
                // Only the caller that wins this compare-and-set submits a worker, so repeated
                // triggers while one is active just log and return.
                if (off.compareAndSet(true, false)) {
                    logger.info("准备执行复杂文档提取任务结果拉取。");
                    ComplexTaskCallBackService service = new ComplexTaskCallBackService();
                    threadPool.execute(service, rc);
                } else {
                    logger.info("复杂文档提取查询任务正在运行中，不需要再次触发...");
                }
            } else {
                logger.info("未查询到的需要拉取结果的复杂文档提取任务，结束执行。");
            }
        } catch (Exception e) {
            logger.error("cvp-视觉识别服务-查询复杂文档提取结果-任务启动失败 ai-cvp-pool-ctieUpdate 执行器，异常信息：{}", e.getMessage());
            // Resetting here covers a failure after the flag was already cleared, for example when
            // submission throws, so a later trigger can still start a worker.
            off.compareAndSet(false, true);
        }
    }

    private static DynamicObject[] queryDBForRunningTasks() {
        QFilter runningFilter = new QFilter("extractstatus", "=", RUNNING_STATE);
        // 仅处理 reqmodel 为 true 的任务
        QFilter reqModelFilter = new QFilter("reqmodel", "=", true);
        // Loads only id, taskid and extractstatus for rows matching both filters. It serves both
        // as the start check and as the loop condition of doQuery.
        return BusinessDataServiceHelper.load("cvp_ctie_history", "id,taskid,extractstatus", new QFilter[]{runningFilter, reqModelFilter});
    }

    /**
     * 查询服务
     */
    public static class ComplexTaskCallBackService implements Runnable {


        @Override
        public void run() {
            try {
                RequestContext rc = RequestContext.get();
                // The lock key is scoped per tenant and account, which matches the tenant code
                // sent in doReqAlgoResult.
                String lockKey = DLOCK_KEY_QUERY.concat(rc.getTenantCode()).concat("_").concat(rc.getAccountId());
                DLock lock = getLock(lockKey);
                try {
                    if (lock.tryLock(LOCK_WAIT_TIME)) {
                        doQuery();
                    }
                } finally {
                    logger.info("cvp-视觉识别服务-查询复杂文档结束，释放分布式锁。");
                    // off is reset in finally so that an exception from doQuery, or a missed lock,
                    // still lets the next executeQuery start a worker.
                    off.compareAndSet(false, true);
                    lock.unlock();
                }
            } catch (Exception e) {
                logger.error("复杂文档结果拉取服务执行异常", e);
                off.compareAndSet(false, true);
            }
        }

        private static DLock getLock(String lockKey) {
            DLock lock = DLock.create(lockKey, String.format("Lockder:%s,Doc Extract task update", lockKey));
            lock.fastMode();
            return lock;
        }

        /**
         * Catching Throwable keeps one failed pass from ending the loop. The loop stops only once
         * the table has no running rows with reqmodel true. Rows leave that set when dealDoneList
         * writes a final status or dealRunningList times them out.
         */
        private static void doQuery() {
            DynamicObject[] remainingTasks;
            do {
                try {
                    DynamicObject[] runningTasks = queryDBForRunningTasks();
                    if (runningTasks != null && runningTasks.length > 0) {
                        // The table stores taskid as a long, while the service returns task ids as
                        // strings that are used as cache keys and record lookups.
                        List<Long> taskIds = Arrays.stream(runningTasks)
                                .map(obj -> obj.getLong("taskid"))
                                .collect(Collectors.toList());
                        List<CtieResultVO> resultList = doReqAlgoResult(taskIds);
                        for (CtieResultVO result : resultList) {
                            String taskId = result.getTaskId();
                            String taskProgress = result.getTaskProgress();
                            String taskProgressPercentage = result.getTaskProgressPercentage();
                            if (StringUtils.isNotEmpty(taskProgress)) {
                                // The key is the prefix plus the id, for example
                                // "COMPLEX_DOC_PROGRESS123".
                                cache.put("COMPLEX_DOC_PROGRESS" + taskId, taskProgress);
                            }
                            if (StringUtils.isNotEmpty(taskProgressPercentage)) {
                                // While the service still reports running, "100%" is cached as
                                // "99%", so 100% appears only once the task has a final status.
                                if (result.getStatus().equals(RUNNING_STATE) && taskProgressPercentage.equals("100%")) {
                                    taskProgressPercentage = "99%";
                                }
                                cache.put("COMPLEX_DOC_PROGRESS_PECENTAGE" + taskId, taskProgressPercentage);
                            }
                        }
                        // Every status other than "running" (success, cancel, error or anything
                        // else) counts as done.
                        List<CtieResultVO> doneList = resultList
                                .stream()
                                .filter(result -> !result.getStatus().equals(RUNNING_STATE))
                                .collect(Collectors.toList());
                        List<CtieResultVO> runningList = resultList
                                .stream()
                                .filter(result -> result.getStatus().equals(RUNNING_STATE))
                                .collect(Collectors.toList());
                        dealDoneList(doneList);
                        dealRunningList(runningList);
                    }
                } catch (Throwable e) {
                    logger.error("查询异常，等待下次执行", e);
                }
                waitForNextQuery();
                remainingTasks = queryDBForRunningTasks();
            } while (remainingTasks != null && remainingTasks.length > 0);
        }

        /**
         * Pauses 2000 ms between passes. An interrupt is logged and the thread's interrupt flag is
         * restored, but the poll loop is not ended by it.
         */
        private static void waitForNextQuery() {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                logger.error("等待被打断,继续进行", e);
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Each running result reloads its record through CommonUtil.queryDBForUpdate; ids with no
         * record are skipped. All changed records are saved in one batch.
         */
        private static void dealRunningList(List<CtieResultVO> runningList) {
            if (!runningList.isEmpty()) {
                List<DynamicObject> dobjs = new ArrayList<>(16);
                runningList.forEach(run -> {
                    String taskId = run.getTaskId();
                    String progress = run.getProgress();
                    DynamicObject ctieHistoryTaskObj = CommonUtil.queryDBForUpdate(taskId);
                    if (ctieHistoryTaskObj != null) {
                        Date createtime = ctieHistoryTaskObj.getDate("createtime");
                        // The limit is 2 * 60 * 60 * 1000 = 7,200,000 ms, two hours after
                        // createtime. A task created at 10:00 and still running at 12:00 is marked
                        // error, which removes it from the polled set.
                        if (System.currentTimeMillis() - createtime.getTime() >= 2 * 60 * 60 * 1000) {
                            ctieHistoryTaskObj.set("extractstatus", "error");
                            ctieHistoryTaskObj.set("progressinfo", ResManager.loadKDString("任务执行超时，请重试。若多次出现本提示，请联系管理员检查。", "CtiePullResultServiceNew_1", "ai-cvp-common", new Object[0]));
                            boolean istest = ctieHistoryTaskObj.getBoolean("istest");
                            if (!istest) {
                                logger.info("核销许可：taskId:{}", taskId);
                                // Only non-test tasks reach the license helper here. This path
                                // passes false and "AI_CVP_EXT", while the success path in
                                // doAfterReq passes true and "AI_CVP_COM".
                                LicenseUtils.ensureCallNumToAlgoAsync(false, "AI_CVP_EXT", String.valueOf(taskId), SourceTypeEnum.COMPLEX_DOC_EXTRACT);
                                logger.info("核销完毕。。。taskId:{}", taskId);
                            }
                        } else {
                            // Tasks under the time limit keep running status with the service's
                            // latest progress text, and their cache entry is refreshed through
                            // TdaUtils.
                            ctieHistoryTaskObj.set("progressinfo", progress);
                            TdaUtils.refreshCache(taskId);
                        }
                        dobjs.add(ctieHistoryTaskObj);
                    }
                });
                if (!dobjs.isEmpty()) {
                    SaveServiceHelper.update(dobjs.toArray(new DynamicObject[0]));
                }
            }
        }

        /**
         * doDealOneTask returns the record even after a handled error, so failed tasks are saved
         * with error status too. Only a task whose record could not be loaded is left out.
         */
        private static void dealDoneList(List<CtieResultVO> doneList) {
            if (!doneList.isEmpty()) {
                List<DynamicObject> objs = new ArrayList<>(16);
                for (CtieResultVO ctieResultVO : doneList) {
                    DynamicObject doneObj = doDealOneTask(ctieResultVO);
                    if (doneObj != null) {
                        objs.add(doneObj);
                    }
                }
                if (!objs.isEmpty()) {
                    logger.info("批量更新");
                    SaveServiceHelper.update(objs.toArray(new DynamicObject[0]));
                }
            }
        }

        /**
         * Copies the final status and a message onto the record, then runs doAfterReq, which
         * replaces image URLs and consumes the license. It stores layout data according to the
         * task type and finally calls the callback. Any failure switches the record to error
         * instead.
         */
        private static DynamicObject doDealOneTask(CtieResultVO ctieResultVO) {
            String taskId = ctieResultVO.getTaskId();
            DynamicObject ctieHistoryTaskObj = null;
            try {
                ctieHistoryTaskObj = CommonUtil.queryDBForUpdate(taskId);
                String callback = ctieHistoryTaskObj.getString("callback");
                boolean istest = ctieHistoryTaskObj.getBoolean("istest"); //是否来自于试算
                String docName = ctieHistoryTaskObj.getString("docName"); //文件名
                String status = ctieResultVO.getStatus();
                ctieHistoryTaskObj.set("extractstatus", status);
                String progressInfo;
                switch (status) {
                    case "success":
                        progressInfo = ResManager.loadKDString("复杂文档提取完成", "CtiePullResultServiceNew_8", "ai-cvp-common", new Object[0]);
                        break;
                    case "cancel":
                        progressInfo = ResManager.loadKDString("取消任务", "CtiePullResultServiceNew_9", "ai-cvp-common", new Object[0]);
                        break;
                    default:
                        // 获取算法返回的报错信息
                        progressInfo = ctieResultVO.getProgress();
                        logger.info("调度返回结果提示:{}", progressInfo);
                        if (StringUtils.isEmpty(progressInfo)) {
                            progressInfo = ResManager.loadKDString("提取失败，请联系管理员处理。", "CtiePullResultServiceNew_10", "ai-cvp-common", new Object[0]);
                        } else {
                            // Messages over 200 characters are cut with substring(0, 199), so a
                            // 250-character message keeps 199 characters.
                            progressInfo = progressInfo.length() > 200 ? progressInfo.substring(0, 199) : progressInfo;
                        }
                        break;
                }
                ctieHistoryTaskObj.set("progressinfo", progressInfo);
                // A non-numeric task id throws here and is handled by the generic catch, which
                // marks the record as error.
                long taskIdLong = Long.parseLong(taskId);
                CtieResultVO result = doAfterReq(ctieResultVO, taskIdLong, istest);
                /*
                 * 复杂文档提取，结果集处理
                 */
                if (VrspTaskTypeEnum.CDIE.getType().equals(result.getType()) || "xlsx,xls".contains(getFileType(docName))) {
                    // This branch is taken for CDIE results or when the document extension appears
                    // in "xlsx,xls". It stores layout, page info and the chunk list, with chunk
                    // images rewritten. CDIE_V2 stores only the vllm layout data, and other types
                    // store no layout fields.
                    ctieHistoryTaskObj.set("layoutdata_tag", JSON.toJSONString(result.getLayoutData()));
                    ctieHistoryTaskObj.set("pageinfo_tag", JSON.toJSONString(result.getPageInfo()));
                    List<String> chunkList = result.getChunkList();
                    if (chunkList != null && !chunkList.isEmpty()) {
                        List<String> newChunkList = CommonUtil.replaceImageToCosmic(chunkList, taskId);
                        ctieHistoryTaskObj.set("chunklist_tag", JSON.toJSONString(newChunkList));
                    }
                } else if (VrspTaskTypeEnum.CDIE_V2.getType().equals(result.getType())) {
                    ctieHistoryTaskObj.set("layoutdata_tag", JSON.toJSONString(result.getVllmLayoutData()));
                }
                // The callback outcome is recorded as the text "true" or "false".
                boolean recallResult = CommonUtil.ctieDoRecall(result, callback, taskId, ctieHistoryTaskObj);
                ctieHistoryTaskObj.set("callbackresult", String.valueOf(recallResult));
                ctieHistoryTaskObj.set("modifytime", System.currentTimeMillis());
            } catch (KDBizException ke) {
                logger.error("处理任务{}异常。", taskId, ke);
                if (ctieHistoryTaskObj != null) {
                    // A business exception's ErrorCode message takes precedence over the exception
                    // message.
                    ErrorCode errorCode = ke.getErrorCode();
                    String alertMsg = ke.getMessage();
                    if (errorCode != null) {
                        alertMsg = errorCode.getMessage();
                    }
                    setError(alertMsg, ctieHistoryTaskObj);
                }
            } catch (Exception e) {
                // The record is still returned with error status, so dealDoneList saves it and the
                // task drops out of the running set.
                logger.error("处理任务{}异常，等待下次继续处理。", taskId, e);
                if (ctieHistoryTaskObj != null) {
                    String message = e.getMessage();
                    setError(message, ctieHistoryTaskObj);
                }
            }
            return ctieHistoryTaskObj;
        }

        /**
         * Returns the lowercased text after the last dot, for example "Report.XLSX" gives "xlsx".
         * A name with no dot yields the whole name in lowercase.
         */
        private static String getFileType(String docpath) {
            if (StringUtils.isNotEmpty(docpath)) {
                return docpath.substring(docpath.lastIndexOf(".") + 1).toLowerCase();
            }
            return "";
        }

        /**
         * An empty message falls back to the localized query-failure text, and modifytime is
         * stamped with the current time.
         */
        private static void setError(String alertMsg, DynamicObject ctieHistoryTaskObj) {
            alertMsg = StringUtils.isEmpty(alertMsg) ? ResManager.loadKDString("查询结果异常，请联系管理员检查。", "CtiePullResultServiceNew_5", "ai-cvp-common", new Object[0]) : alertMsg;
            ctieHistoryTaskObj.set("extractstatus", "error");
            ctieHistoryTaskObj.set("progressinfo", alertMsg);
            ctieHistoryTaskObj.set("modifytime", System.currentTimeMillis());
        }

    }

    /**
     * Mutates resultVO in place and returns it. Layout image names must be replaced before
     * doDealOneTask serializes the layout data. Loose images are uploaded, saved, and then their
     * zip and temporary files are deleted. The license is consumed only for a case-insensitive
     * "success" on tasks that are not test runs.
     */
    private static CtieResultVO doAfterReq(CtieResultVO resultVO, long taskId, boolean isTest) throws Exception {
        // 处理cdie拆解结果集中的版面数据
        List<DocTotalRecLayoutDataVO> layoutData = resultVO.getLayoutData();
        // 对 Figure 图片对象数据进行 Url 替换
        uploadImages(layoutData, taskId);
        resultVO.setLayoutData(layoutData);

        List<ConversionAlgoInfo> ctieImages = resultVO.getImages();
        if (ctieImages != null && !ctieImages.isEmpty()) {
            List<String> filePathList = CommonUtil.batchUploadImagesNew(ctieImages, String.valueOf(taskId), false, false);
            CommonUtil.batchSaveImages(ctieImages, String.valueOf(taskId), "");
            CommonUtil.deleteZipAndTempFile(filePathList);
        }
        if ("success".equalsIgnoreCase(resultVO.getStatus())) {
            // 非试算任务才需要调用核销
            if (!isTest) {
                logger.info("核销许可：taskId:{}", taskId);
                // 核销许可，增加调用数
                LicenseUtils.ensureCallNumToAlgoAsync(true, "AI_CVP_COM", String.valueOf(taskId), SourceTypeEnum.COMPLEX_DOC_EXTRACT);
                logger.info("核销完毕。。。taskId:{}", taskId);
            }
        }
        return resultVO;
    }

    /**
     * For each FIGURE layout item, every named image gets a permanent URL in place of its name.
     * The old-to-new mapping is cached as JSON under "complex_doc_images_" plus the task id. A
     * repeated image name keeps the last URL.
     */
    private static void uploadImages(List<DocTotalRecLayoutDataVO> layoutData, long taskId) throws Exception {
        if (layoutData != null && !layoutData.isEmpty()) {
            Map<String, String> map = new HashMap<>(16);
            for (DocTotalRecLayoutDataVO layoutDatum : layoutData) {
                List<HtmlImage> images = layoutDatum.getImages();
                int layoutIdx = layoutDatum.getLayoutIdx();
                String layoutType = layoutDatum.getLayoutType();
                // 图片名称由 taskId、layoutIdx、时间戳毫秒数后5位拼接
                String millStr = String.valueOf(System.currentTimeMillis());
                String millSubStr = millStr.substring(millStr.length() - 5);
                // The name joins the task id, layoutIdx and the last five digits of the current
                // millisecond time. For example, task 123, layout 4 and time 1700000012345 give
                // "123412345".
                String fileName = String.format("%d%d%s", taskId, layoutIdx, millSubStr);
                logger.info("名称:{}", fileName);
                if (OcrLayoutTypeEnum.FIGURE.getType().equals(layoutType)) {
                    if (images != null && !images.isEmpty()) {
                        for (HtmlImage image : images) {
                            String imageName = image.getImageName();
                            if (StringUtils.isNotEmpty(imageName)) {
                                String cosmicImageUrl = CommonUtil.getPermanentUrlByImagePath(imageName, "jpg", fileName, "cvp_ctie_history");
                                map.put(imageName, cosmicImageUrl);
                                image.setImageName(cosmicImageUrl);
                            }
                        }
                    }
                }
            }
            if (!map.isEmpty()) {
                cache.put(String.format("complex_doc_images_%s", taskId), JSON.toJSONString(map));
            }
        }
    }

    /**
     * Sends the task ids with the tenant code, tenant name and source "cvp" as a UTF-8 JSON POST.
     * It escapes control characters in the reply before parsing it. A nonzero errorCode throws
     * KDBizException 402001, which doQuery catches so the pass is skipped.
     */
    public static List<CtieResultVO> doReqAlgoResult(List<Long> taskIds) throws Exception {
        RequestContext requestContext = RequestContext.get();
        String tenantCode = requestContext.getTenantCode();
        String tenantName = requestContext.getTenantInfo().getName();
        String sourceType = "cvp";
        CtieRequestVO ctieRequestVO = new CtieRequestVO();
        // This copy is used only in the log lines around the request.
        List<Long> taskIdLists = new ArrayList<>(taskIds);
        ctieRequestVO.setTaskIds(taskIds);
        ctieRequestVO.setSourceType(sourceType);
        ctieRequestVO.setTenantCode(tenantCode);
        ctieRequestVO.setTenantName(tenantName);
        StringEntity paramStr = new StringEntity(JSON.toJSONString(ctieRequestVO), ContentType.APPLICATION_JSON);
        paramStr.setContentEncoding("UTF-8");
        logger.info("请求任务{}，{},开始", JSON.toJSONString(taskIdLists), "/vrsp/complexTie/queryComplexExtractResult");
        String resultQuery = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/complexTie/queryComplexExtractResult", paramStr);
        logger.info("请求任务{}，{}结束", JSON.toJSONString(taskIdLists), "/vrsp/complexTie/queryComplexExtractResult");
        resultQuery = escapeControlChars(resultQuery);
        CtieResponse response = JSON.parseObject(resultQuery, CtieResponse.class);
        int errorCode = response.getErrorCode();
        if (errorCode != 0) {
            throw new KDBizException(new ErrorCode("402001", ResManager.loadKDString("查询失败，任务返回异常", "CtiePullResultServiceNew_6", "ai-cvp-common", new Object[0])));
        }
        return response.getData();
    }


    public static String escapeControlChars(String input) {
        if (input == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : input.toCharArray()) {
            if (c >= 0x00 && c <= 0x1F) {
                switch (c) {
                    // 保留常见控制字符
                    case '\t':
                    case '\n':
                    case '\r':
                        sb.append(c);
                        break;
                    // 其他控制字符转义为Unicode
                    default:
                        sb.append(String.format("\\u%04X", (int) c));
                        break;
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
