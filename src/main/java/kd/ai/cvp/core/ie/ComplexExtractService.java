/*
 * Turns a document URL plus extraction options into an asynchronous document-extraction task and
 * returns a JSON result holding either the task id or an error code. The flow first validates the
 * file (size, type, page count) and options. It then checks the license, picks a task id and
 * starts the work. Excel files and quick-parse Word files are parsed locally by DocExtractService
 * on a thread pool; every other type is posted as a multipart request to the remote algorithm
 * service. A history row in cvp_ctie_history is saved only after the work has started. The shared
 * FAILED_TASK_IDS set lets a background failure that happens before that save still mark the row
 * as error.
 */
package kd.ai.cvp.core.ie;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.TableOutputTypeEnum;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.ie.ComplexCustomReqVO;
import kd.ai.cvp.entity.ie.CtieDBvo;
import kd.ai.cvp.task.CtiePullResultServiceNew;
import kd.ai.cvp.task.tie.CTIECallBackBizService;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * All public entry points funnel into createCompExtractTask and differ only in where the inputs
 * come from and in the isTest flag. When isTest is true, license checks, API usage logging and
 * trace linking are skipped.
 */
public class ComplexExtractService extends IComplexExtractService {
    /**
     * Application id passed to every ResManager.loadKDString call so the localized messages
     * resolve under this app's resources.
     */
    private static final String APPID = "ai-cvp-common";

    // Task ids whose algorithm request failed before the history row was saved; guarded by itself.
    private static final Set<Long> FAILED_TASK_IDS = new HashSet<>();

    /**
     * Uses the request state held by the instance (realPath, reqVO, callbackMap, callFrom) instead
     * of parameters, and always runs in test mode, so the history row is saved with istest true
     * and no license is consumed.
     */
    @Override
    public String createComplexExtractTaskForCls() {
        return createCompExtractTask(realPath, reqVO, callbackMap, callFrom, true);
    }

    /**
     * 创建复杂的文档提取任务
     *
     * @param fileUrl         文件URL
     * @param bizCallBackInfo 业务回调信息
     * @return 结果JSON字符串，成功时包含任务id
     */
    public String createComplexExtractTask(String fileUrl, ComplexCustomReqVO reqVo, Map<String, String> bizCallBackInfo,
                                                 String callFromStatus) {
        // Production variant: isTest is false, so the license is checked, usage is logged through
        // OcrControlUtils and the task is linked to the license trace key.
        return createCompExtractTask(fileUrl, reqVo, bizCallBackInfo, callFromStatus, false);
    }


    public String createComplexExtractTask(String fileUrl, ComplexCustomReqVO reqVo,
                                           Map<String, String> bizCallBackInfo, String callFromStatus, boolean isTest) {
        // Same as the four-argument form but lets the caller choose test mode explicitly.
        return createCompExtractTask(fileUrl, reqVo, bizCallBackInfo, callFromStatus, isTest);
    }

    /**
     * Works in two phases with separate error handling. Validation failures return an
     * AlgoResultData that carries the requestId and never reach task creation. Failures in the
     * license or creation phase return AlgoResultData.error and also call
     * LicenseUtils.ensureCallNumToAlgoAsync. The finally block, which triggers a synchronous
     * result pull, belongs only to the second phase, so it runs whether that phase succeeds or
     * fails but not after a validation failure.
     */
    private String createCompExtractTask(String fileUrl, ComplexCustomReqVO reqVo, Map<String, String> bizCallBackInfo, String callFromStatus, boolean isTest) {
        // Stays -1 if the license check or createComplexTask throws, and that -1 is the id the
        // error path hands to ensureCallNumToAlgoAsync.
        long taskId = -1L;
        long st = System.currentTimeMillis();
        int pageNum = 0;
        Long fileId = null;
        long bizTaskIdLong = 0;
        String fileType = null;
        String bizTaskId = "";
        // Defaults used only when reqVo is null: extract tables and images, no position or page
        // info, version v1 and markdown table output.
        boolean extractTable = true, extractImageInDoc = true, docWithSiteAndPageNum = false;
        String version = "v1";
        String tableOutType = "markdown";
        String useChunk = "";
        String chunkSize = "";
        List<String> splitChar = null;
        List<Integer> extractPageNums = null;
        boolean quicklyParse = false;
        // When reqVo is present its values replace the defaults as they are, so a null table
        // output type or chunk setting flows on unchanged; only version gets a fallback.
        if (reqVo != null) {
            bizTaskId = reqVo.getBizTaskId();
            extractTable = reqVo.isExtractTable();
            extractImageInDoc = reqVo.isExtractImageInDoc();
            docWithSiteAndPageNum = reqVo.isDocWithSiteAndPageNum();
            tableOutType = reqVo.getTableOutType();
            version = reqVo.getVersion();
            useChunk = reqVo.getUseChunk();
            chunkSize = reqVo.getChunkSize();
            splitChar = reqVo.getSplitChar();
            // For example, a version of null or "  " becomes "v1".
            if (version == null || StringUtils.isEmpty(version.trim())) {
                version = "v1";
            }
            extractPageNums = reqVo.getExtractPages();
            quicklyParse = reqVo.getQuicklyParse();
        }
        // The request id is echoed only in validation-phase error results; second-phase errors are
        // built without it.
        String requestId = RequestContext.get().getRequestId();
        // A random key that identifies this license consumption; it is later tied to the task id
        // so the count can be traced back to the task.
        String countKey = UUID.randomUUID().toString();
        byte[] bytes;
        String fileName;
        try {
            // 不提取表格时输出json，否则使用用户指定的格式
            tableOutType = getTableOutputType(tableOutType, extractTable);
            // 校验文件地址并读取文件内容
            Map<String, Object> map = CommonUtil.validFileUrl(fileUrl);
            logger.info("文件名称:{}", map.get("fileName"));
            bytes = (byte[]) map.get("bytes");
            logger.info("bytes大小：{}", bytes.length);
            fileName = (String) map.get("fileName");
            fileType = (String) map.get("fileType");
            // 校验文件大小
            validComplexExtractFileSize(fileType, bytes);
            // 校验文件并获取页码数和文件id
            AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = validFileAndGetPageNum(bytes, fileType, fileName, quicklyParse);
            // Page count comes from CommonUtil and drives the license charge, the default page
            // list and the pagecount column.
            pageNum = algoPageNumAndFileIdVO.getPageNum();
            logger.info("页码数:{}", pageNum);
            fileId = algoPageNumAndFileIdVO.getFileId();
            // Negative counts are already rejected inside validFileAndGetPageNum, so this catches
            // only the zero case.
            if (pageNum == 0) {
                throw new KDBizException(new ErrorCode("40002",
                        ResManager.loadKDString("获取文件页码数异常，请联系管理员处理。", "ComplexExtractService_15", APPID)));
            }
            // 未传时，则默认所有页码都识别
            if (extractPageNums == null) {
                // For example, a 3-page file with no page list sends pages [1, 2, 3].
                extractPageNums = getExtractPageNum(pageNum);
            }
            try {
                // An empty bizTaskId or "0" leaves bizTaskIdLong at 0, which tells
                // createComplexTask to generate a fresh id.
                if (StringUtils.isNotEmpty(bizTaskId) && !"0".equals(bizTaskId)) {
                    bizTaskIdLong = Long.parseLong(bizTaskId);
                }
            } catch (NumberFormatException e) {
                logger.error("输入非长整型任务id异常", e);
                throw new KDBizException(new ErrorCode("40002",
                        ResManager.loadKDString("bizTaskId需要传主键类型字符串，请核实后再试。", "ComplexExtractService_1", APPID)));
            }
        } catch (KDBizException e) {
            logger.error("业务异常", e);
            ErrorCode errorCode = e.getErrorCode();
            String code = StringUtils.isEmpty(errorCode.getCode()) ? "40002" : errorCode.getCode();
            String message = StringUtils.isEmpty(errorCode.getMessage()) ? ResManager.loadKDString("发生未知异常,请联系管理员处理。", "ComplexExtractService_2", APPID) : errorCode.getMessage();
            if (!isTest) {
                OcrControlUtils.saveApiInfo(callFromStatus, Integer.parseInt(code), 0, "cvp_ctie_history", System.currentTimeMillis() - st, RequestContext.get(),
                        "cvp_template", message);
            }
            String errorMsg = StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("请求失败", "ComplexExtractService_3", APPID) : e.getMessage();
            AlgoResultData resultData = new AlgoResultData(requestId, 40002, errorMsg);
            return JSON.toJSONString(resultData);
        } catch (Exception unexpectedEx) {
            logger.error("未知异常", unexpectedEx);
            if (!isTest) {
                OcrControlUtils.saveApiInfo(callFromStatus, 40000, 0, "cvp_ctie_history", System.currentTimeMillis() - st, RequestContext.get(),
                        "cvp_template", unexpectedEx.getMessage());
            }
            String errorMsg = ResManager.loadKDString("请求失败", "ComplexExtractService_3", APPID);
            AlgoResultData resultData = new AlgoResultData(requestId, 40000, errorMsg);
            return JSON.toJSONString(resultData);
        }
        try {
            // Charges one unit per page, so a 20-page file consumes 20; test mode bypasses the
            // check entirely.
            if (!isTest && !LicenseUtils.checkLicense(pageNum, "AI_CVP_COM", LicenseCountServiceNameEnum.COMPLEX_DOC_EXTRACT.getName(), countKey)) {
                throw new KDBizException(ResManager.loadKDString("您没有相关视觉识别服务许可，无法使用本功能。", "ComplexExtractService_16", APPID));
            }
            // 创建任务
            taskId = createComplexTask(bizTaskIdLong, bytes, fileName, fileType, extractPageNums, fileId, extractTable, extractImageInDoc, docWithSiteAndPageNum, quicklyParse,
                    version, useChunk, chunkSize, splitChar);
            // 记录任务表
            CtieDBvo ctieDBvo = new CtieDBvo();
            // Snapshot of the task passed to record2Db; the status starts as running and the
            // history row is updated later by the result-pulling services.
            ctieDBvo.setTaskId(taskId);
            ctieDBvo.setCallbackInfo(bizCallBackInfo);
            ctieDBvo.setDocName(fileName);
            ctieDBvo.setDocPath(fileUrl);
            ctieDBvo.setStatus("running");
            ctieDBvo.setPageCount(pageNum);
            ctieDBvo.setExtractImageInDoc(extractImageInDoc);
            ctieDBvo.setExtractTable(extractTable);
            ctieDBvo.setTableOutputType(tableOutType);
            ctieDBvo.setDocWithSiteAndPage(docWithSiteAndPageNum);
            ctieDBvo.setVersion(version);
            // reqModel is false exactly when createComplexTask parses locally. Examples: an xlsx
            // gives false, a docx with quicklyParse gives false, a docx without it gives true, and
            // a pdf gives true.
            boolean reqModel = (!"xls,xlsx".contains(fileType.toLowerCase()));
            reqModel = reqModel && (!quicklyParse || !"doc,docx".contains(fileType.toLowerCase()));
            ctieDBvo.setReqModel(reqModel);
            // Runs after createComplexTask has already queued the work, so the background job may
            // fail before this save; record2Db checks FAILED_TASK_IDS for that case.
            record2Db(ctieDBvo, callFromStatus, st, isTest);
            if (!isTest) {
                // Links the task id to the license count key created above so later accounting can
                // find this charge.
                CommonUtil.setTaskIdAndTraceIdRelation(String.valueOf(taskId), countKey);
            }
            // Starts the result polling for running tasks under the current request context.
            CtiePullResultServiceNew.executeQuery(RequestContext.get());
            AlgoResultData resultData = AlgoResultData.success(taskId);
            return JSON.toJSONString(resultData);
        } catch (KDBizException e) {
            logger.error("业务异常", e);
            ErrorCode errorCode = e.getErrorCode();
            String code = StringUtils.isEmpty(errorCode.getCode()) ? "40002" : errorCode.getCode();
            String message = StringUtils.isEmpty(errorCode.getMessage()) ? ResManager.loadKDString("发生未知异常,请联系管理员处理。", "ComplexExtractService_2", APPID) : errorCode.getMessage();
            if (!isTest) {
                // Reports the failed call to license accounting using the current taskId, which is
                // still -1 if creation never produced an id.
                LicenseUtils.ensureCallNumToAlgoAsync(false, "AI_CVP_EXT", String.valueOf(taskId), SourceTypeEnum.INFOEXTRACT);
                OcrControlUtils.saveApiInfo(callFromStatus, Integer.parseInt(code), 0, "cvp_ctie_history", System.currentTimeMillis() - st, RequestContext.get(),
                        "cvp_template", message);
            }
            String errorMsg = StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("请求失败", "ComplexExtractService_3", APPID) : e.getMessage();
            AlgoResultData resultData = AlgoResultData.error(40002, errorMsg);
            return JSON.toJSONString(resultData);
        } catch (Exception ex) {
            // Unexpected second-phase failures return 40000 with a generic message after the same
            // accounting calls.
            logger.error("未知异常", ex);
            if (!isTest) {
                LicenseUtils.ensureCallNumToAlgoAsync(false, "AI_CVP_EXT", String.valueOf(taskId), SourceTypeEnum.INFOEXTRACT);
                OcrControlUtils.saveApiInfo(callFromStatus, 40000, 0, "cvp_ctie_history", System.currentTimeMillis() - st, RequestContext.get(),
                        "cvp_template", ex.getMessage());
            }
            String errorMsg = ResManager.loadKDString("请求失败", "ComplexExtractService_3", APPID);
            AlgoResultData resultData = AlgoResultData.error(40000, errorMsg);
            return JSON.toJSONString(resultData);
        } finally {
            // 同步拉取提取结果
            CTIECallBackBizService.syncPullCTIEResult(RequestContext.get());
        }
    }

    /**
     * The status parameter is the caller channel (callFromStatus), not the extract status; it is
     * only logged and passed to saveApiInfo.
     */
    private void record2Db(CtieDBvo vo, String status, long startTime, boolean isTest) {
        long taskId = vo.getTaskId();
        String taskStatus = vo.getStatus();
        Map<String, String> callbackInfo = vo.getCallbackInfo();
        String docName = vo.getDocName();
        String docPath = vo.getDocPath();
        String version = vo.getVersion();
        //记录相关字段入库
        DynamicObject ctieHistoryObj = BusinessDataServiceHelper.newDynamicObject("cvp_ctie_history");
        // The row's primary key is generated separately from taskid, so the two ids usually
        // differ.
        ctieHistoryObj.set("id", DB.genLongId("cvp_ctie_history"));
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(ctieHistoryObj.getDataEntityType().getName(), ctieHistoryObj, null);
        // Bill number comes from the configured code rule for this entity type.
        ctieHistoryObj.set("billno", CodeRuleServiceHelper.getNumber(codeRule, ctieHistoryObj));
        ctieHistoryObj.set("billstatus", "A");
        ctieHistoryObj.set("taskid", taskId);
        ctieHistoryObj.set("docname", docName);
        ctieHistoryObj.set("docpath", docPath);
        ctieHistoryObj.set("istest", isTest);
        ctieHistoryObj.set("reqmodel", vo.isReqModel());
        ctieHistoryObj.set("callback", JSON.toJSONString(callbackInfo));
        ctieHistoryObj.set("extractstatus", taskStatus);
        // Stores the request start time in epoch milliseconds, not the save time.
        ctieHistoryObj.set("createtime", startTime);
        ctieHistoryObj.set("creator", RequestContext.get().getCurrUserId());
        ctieHistoryObj.set("pagecount", vo.getPageCount());
        ctieHistoryObj.set("extracttable", vo.getExtractTable());
        ctieHistoryObj.set("extractimageindoc", vo.getExtractImageInDoc());
        ctieHistoryObj.set("docwithsiteandpage", vo.getDocWithSiteAndPage());
        ctieHistoryObj.set("tableoutputtype", vo.getTableOutputType());
        ctieHistoryObj.set("version", version);
        ctieHistoryObj.set("progressinfo", ResManager.loadKDString("文件传输中...", "ComplexExtractService_5", APPID));
        // Holding the same lock as the background failure handler around check-and-save means that
        // handler either finds this saved row or leaves the id for this check, so a failure cannot
        // slip between them.
        synchronized (FAILED_TASK_IDS) {
            // Removing the id consumes it, so each failed id is applied to at most one row and the
            // set does not keep growing.
            if (FAILED_TASK_IDS.remove(taskId)) {
                ctieHistoryObj.set("extractstatus", "error");
                ctieHistoryObj.set("progressinfo", ResManager.loadKDString("创建任务失败", "ComplexExtractService_17", APPID));
            }
            SaveServiceHelper.save(new DynamicObject[] {ctieHistoryObj});
        }
        logger.info("调用方式：{}", status);
        if (!isTest) {
            // Logs a successful call (code 0) with the task id for non-test requests.
            OcrControlUtils.saveApiInfo(status, 0, 0, "cvp_ctie_history", 0L, RequestContext.get(), "cvp_template", taskId);
        }
    }

    /**
     * 校验文件以及文件页码数
     *
     * @param bytes       文件数据
     * @param fileType    文件类型
     * @param fileName    文件名
     * @param quicklyParse 是否快速解析word
     * @return 页码数和文件id
     */
    private AlgoPageNumAndFileIdVO validFileAndGetPageNum(byte[] bytes, String fileType, String fileName, boolean quicklyParse) throws Exception {
        // A null or unlisted type falls through to the 30111 unsupported-format error.
        if (fileType != null && "jpg,jpeg,png,bmp,pdf,doc,docx,ofd,wps,xls,xlsx".contains(fileType.toLowerCase())) {
            AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = CommonUtil.getFilePageNumAndFilePath(bytes, fileName, fileType);
            int pageNum = algoPageNumAndFileIdVO.getPageNum();
            // A negative page count signals that CommonUtil could not read the file.
            if (pageNum < 0) {
                throw new KDBizException(ResManager.loadKDString("系统异常，获取pdf页码异常。", "ComplexExtractService_7", APPID));
            }
            // The 500-page cap is waived in quick-parse mode; for example, a 600-page file passes
            // only when quicklyParse is true.
            if (!quicklyParse && pageNum > 500) {
                throw new KDBizException(new ErrorCode("40002",
                        ResManager.loadKDString("文件页数超出500", "ComplexExtractService_8", APPID)));
            }
            return algoPageNumAndFileIdVO;
        }
        throw new KDBizException(new ErrorCode("30111",
                ResManager.loadKDString("文件格式不是系统支持的格式，请确认后再试。", "ComplexExtractService_6", APPID)));
    }

    /**
     * 校验文件大小
     *
     * @param fileType 文件类型
     * @param bytes    文件数据
     */
    private void validComplexExtractFileSize(String fileType, byte[] bytes) {
        // Sizes are compared in bytes: 50 MB by default and 10 MB for Excel. For example, a 12 MB
        // xlsx fails (12582912 > 10485760) while a 12 MB pdf passes.
        int size = bytes.length;
        int maxSize = 50;
        if (StringUtils.isNotEmpty(fileType) && "xlsx,xls".contains(fileType.toLowerCase())) {
            maxSize = 10;
        }
        if (size > maxSize * 1024 * 1024) {
            throw new KDBizException(new ErrorCode("40002",
                    ResManager.loadKDString("待提取文件超过系统支持的文件大小，请核实后再试。", "ComplexExtractService_9", APPID)));
        }
    }

    /**
     * When tables are not extracted the output type is forced to json; otherwise the requested
     * type is normalized through TableOutputTypeEnum.
     */
    private String getTableOutputType(String tableOutType, boolean extractTable) {
        if (extractTable) {
            tableOutType = TableOutputTypeEnum.getOutputType(tableOutType);
        } else {
            tableOutType = "json";
        }
        logger.info("table output type:{}", tableOutType);
        return tableOutType;
    }

    private long createComplexTask(long bizTaskId, byte[] bytes, String fileName, String fileType,
                                   List<Integer> extractPageNums, Long fileId, boolean extractTable,
                                   boolean extractImageInDoc, boolean docWithSiteAndPageNum, boolean quicklyParse,
                                   String version, String useChunk, String chunkSize, List<String> splitChar) {
        // A caller-supplied id is reused as is; 0 means a new id is generated from the history
        // table sequence.
        long taskId = 0L == bizTaskId ? DB.genLongId("cvp_ctie_history") : bizTaskId;
        // Checked here as well because the history row and the dispatch both depend on the type.
        if (StringUtils.isEmpty(fileType)) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("未知文件类型,创建任务失败。", "ComplexExtractService_10", APPID)));
        }
        // Excel is parsed locally on the thread pool; the method returns the id at once without
        // waiting for the parse.
        if ("xls,xlsx".contains(fileType.toLowerCase())) {
            // Excel文档直接本地解析
            ThreadUtils.get().execute(new DocExtractService(taskId, bytes, fileName, extractTable, extractImageInDoc, version));
        } else if ( quicklyParse && "doc,docx".contains(fileType.toLowerCase())) {
            // Rejected before any work is queued, so the caller gets a 40002 error and no task row
            // is created.
            if (extractImageInDoc) {
                throw new KDBizException("Word文档快速解析模式暂不支持图片解析。");
            }
            // Word快速解析模式
            ThreadUtils.get().execute(new DocExtractService(taskId, bytes, fileName, extractTable, extractImageInDoc, version));
        } else {
            // All other supported types go to the remote algorithm; a null file id is passed on as
            // 0.
            createComplexTaskAsync(taskId, bytes, fileName, extractPageNums, (null == fileId ? 0L : fileId), extractTable, extractImageInDoc, docWithSiteAndPageNum,
                    version, useChunk, chunkSize, splitChar);
        }
        return taskId;
    }

    //异步创建复杂任务提取任务
    private void createComplexTaskAsync(long taskId, byte[] bytes, String fileName, List<Integer> extractPageNumList, long fileId, boolean extractTable, boolean extractImageInDoc,
                                        boolean docWithSiteAndPageNum, String version, String useChunk, String chunkSize, List<String> splitChar) {
        // The request runs on the pool thread; any exception is logged and turned into an error
        // status on the history row instead of reaching the caller.
        ThreadUtils.get().execute(() -> {
            try {
                // The id returned by the remote service is not used; the local task id was already
                // sent in the request body.
                doReqAlgo(taskId + "", bytes, fileName, extractPageNumList, fileId, extractTable, extractImageInDoc, docWithSiteAndPageNum, version, useChunk, chunkSize, splitChar);
            } catch (Exception e) {
                logger.error("创建复杂提取任务异常", e);
                // Looks up the history row by task id, compared as a string.
                QFilter qFilter = new QFilter("taskid", "=", String.valueOf(taskId));
                // record2Db saves the history row only after createComplexTask returns, so an
                // early failure here may find no row yet. The task id is then remembered and
                // record2Db writes the row with status error.
                synchronized (FAILED_TASK_IDS) {
                    // The lookup and update run under the lock shared with record2Db, so the row
                    // cannot be saved between the lookup and the fallback below.
                    DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("cvp_ctie_history", new QFilter[] {qFilter});
                    if (taskObj != null) {
                        taskObj.set("extractstatus", "error");
                        taskObj.set("progressinfo", ResManager.loadKDString("创建任务失败", "ComplexExtractService_17", APPID));
                        SaveServiceHelper.update(new DynamicObject[] {taskObj});
                    } else {
                        // No row exists yet, so record2Db will find this id and save the row as
                        // error when it runs.
                        FAILED_TASK_IDS.add(taskId);
                    }
                }
            }
        });
    }

    //实际去请求算法创建
    private long doReqAlgo(String taskId, byte[] bytes, String fileName, List<Integer> pageList, Long fileId, boolean extractTable, boolean extractImageInDoc,
                           boolean docWithSiteAndPageNum, String version, String useChunk, String chunkSize, List<String> splitChar) {
        // The stream wraps the in-memory bytes; an IOException from this resource is mapped to a
        // 40000 error below.
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes)) {
            RequestContext requestContext = RequestContext.get();
            String tenantCode = requestContext.getTenantCode();
            String tenantName = requestContext.getTenantInfo().getName();
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // Fixed identification fields sent with every request, followed by the tenant code and
            // name from the current request context.
            multipartEntityBuilder.addTextBody("businessConfig", "A");
            multipartEntityBuilder.addTextBody("sourceType", "cvp");
            multipartEntityBuilder.addTextBody("tenantCode", tenantCode);
            multipartEntityBuilder.addTextBody("tenantName", tenantName);
            multipartEntityBuilder.addTextBody("extractTable", String.valueOf(extractTable));
            multipartEntityBuilder.addTextBody("extractImageInDoc", String.valueOf(extractImageInDoc));
            multipartEntityBuilder.addTextBody("docWithSiteAndPageNum", String.valueOf(docWithSiteAndPageNum));
            // A null or 0 file id is sent as an empty string.
            multipartEntityBuilder.addTextBody("fileId", (null == fileId || 0L == fileId) ? "" : fileId + "");
            multipartEntityBuilder.addTextBody("type", version);
            logger.info("源文件传递文件流...");
            multipartEntityBuilder.addBinaryBody("file", inputStream, ContentType.MULTIPART_FORM_DATA, fileName);
            // Pages are sent sorted and comma-joined; for example [3, 1, 2] becomes "1,2,3".
            String pageNums = pageList.stream().sorted().map(String::valueOf).collect(Collectors.joining(","));
            multipartEntityBuilder.addTextBody("targetPageNums", pageNums);
            // 任务id为空时传0
            multipartEntityBuilder.addTextBody("taskId", StringUtils.isEmpty(taskId) ? "0" : taskId);
            // Chunk settings are sent only when useChunk is non-empty; split characters are
            // comma-joined, so ["a", "b"] becomes "a,b".
            if (StringUtils.isNotEmpty(useChunk)) {
                multipartEntityBuilder.addTextBody("useChunk", useChunk);
                multipartEntityBuilder.addTextBody("chunkSize", chunkSize);
                if (splitChar != null) {
                    multipartEntityBuilder.addTextBody("splitChar", String.join(",", splitChar));
                }
            }
            HttpEntity httpEntity = multipartEntityBuilder.build();
            logger.info("创建复杂文档提取");
            String resultStr;
            // Any transport failure is replaced by a generic business error; the original cause is
            // only logged.
            try {
                resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/complexTie/createTask", httpEntity);
            } catch (Exception requestFailure) {
                logger.error("请求异常", requestFailure);
                throw new KDBizException(ResManager.loadKDString("请求算法异常，请联系管理员处理。", "ComplexExtractService_12", APPID));
            }
            logger.info(String.format("CTIE 创建任务完成,请求返回结果：%s", resultStr));
            AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
            // A response that parses to null or carries a non-zero errorCode counts as a failed
            // creation with code 402001.
            if (resultData == null || resultData.getErrorCode() != 0) {
                throw new KDBizException(new ErrorCode("402001", ResManager.loadKDString("创建任务失败，请联系管理员处理。", "ComplexExtractService_13", APPID)));
            }
            // The remote task id is read from the taskId field of the data payload.
            JSONObject jsonObject = JSON.parseObject(resultData.getData().toString());
            return jsonObject.getLong("taskId");
        } catch (IOException e) {
            logger.error("文件io异常", e);
            throw new KDBizException(new ErrorCode("40000",
                    ResManager.loadKDString("文件处理异常，请稍后重试或联系管理员。", "ComplexExtractService_14", APPID)));
        }
    }

    /**
     * Builds the 1-based page list; for example, 4 gives [1, 2, 3, 4], and 0 gives an empty list.
     */
    private List<Integer> getExtractPageNum(int pageNum) {
        List<Integer> pages = new ArrayList<>(pageNum);
        for (int i = 0; i < pageNum; i++) {
            pages.add(i + 1);
        }
        return pages;
    }
}
