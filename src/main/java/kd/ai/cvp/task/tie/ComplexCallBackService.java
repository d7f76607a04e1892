/*
 * Processes the asynchronous results that move a classifier task through document extraction,
 * large-model classification and then OCR recognition or information extraction, keeping per-file
 * state on entries of a cvp_cls_history record. The extraction callbacks locate the entry by
 * extractid, store text or page images and start classification; the classification callback
 * locates it by llmclsid and maps the model's answer onto the classifier's template_infos list.
 * Entries that need recognition either run OCR page by page against a bound template or create
 * single-plan or mixed multi-plan extraction work, recorded as a sub-entry. A shared distributed
 * cache carries a mixed entry's type-to-plan map over to the extraction task it starts.
 */
package kd.ai.cvp.task.tie;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.IeExtractTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.Enum.flow.TemplateTypeCodeEnum;
import kd.ai.cvp.core.ocr.rec.RecDispatcherService;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.classifier.ClsExtractTypeEnum;
import kd.ai.cvp.entity.classifier.ClsFileTaskStatusEnum;
import kd.ai.cvp.entity.classifier.ClsPicTaskVO;
import kd.ai.cvp.entity.classifier.ClsResultFieldTypeEnum;
import kd.ai.cvp.entity.classifier.TemplateClsResult;
import kd.ai.cvp.entity.distinguish.OcrAlgoDistingshInfo;
import kd.ai.cvp.entity.distinguish.OcrResult;
import kd.ai.cvp.entity.ie.CtieResultVO;
import kd.ai.cvp.entity.ie.TieExtractData;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.entity.template.DistinguishPos;
import kd.ai.cvp.entity.template.Table;
import kd.ai.cvp.entity.template.TemplateDistInfo;
import kd.ai.cvp.task.TiePullResultService;
import kd.ai.cvp.task.cls.ClsLLMTaskService;
import kd.ai.cvp.task.cls.ClsRecUpdateService;
import kd.ai.cvp.utils.ClsUtils;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.IeCommonUtils;
import kd.ai.cvp.utils.IeUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 复杂文档提取及大模型分类回调服务
 */
public class ComplexCallBackService {
    private static final Log logger = LogFactory.getLog(ComplexCallBackService.class);
    /**
     * Distributed cache in the "ai-cvp" region. handleForMultiCls writes each mixed classification
     * entry's type-to-plan map under the entry's primary key, and buildIeHistoryWithClsResultMap
     * copies that value under the new extraction task id.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai-cvp");
    /**
     * Sentinel returned by the model when no category matches. It is compared case-insensitively
     * while parsing and is written as the document type name when nothing is found.
     */
    private static final String LLM_RESULT_NOT_FOUND = "not found";

    /**
     * 大模型切分回调.
     * @param callBackStr 回调信息
     */
    public static void multiLLMSplitCallBack(String callBackStr) {
        // Handles the multimodal split result for one file. On success the page images become the
        // input to the model classification started at the end of the success branch. A blank
        // payload returns after logging, and a non-numeric taskId makes Long.parseLong throw
        // before any lookup.
        logger.info("多模态分类文件切分结果回调开始。回调内容：{}", callBackStr);
        if (StringUtils.isEmpty(callBackStr)) {
            logger.error("回调结果为空，结束。");
            return;
        }
        TieExtractData tieExtractData = JSON.parseObject(callBackStr, TieExtractData.class);
        // Every later step needs a parsed object; when parsing yields null, the method ends
        // without touching any record.
        if (tieExtractData != null) {
            String status = tieExtractData.getStatus();
            String taskId = tieExtractData.getTaskId();
            List<ConversionAlgoInfo> tieImages = tieExtractData.getTieImages();
            String progress = tieExtractData.getProgress();
            logger.info("回调结果：多模态大模型切分任务id:{},任务状态：{},图片：{}", taskId, status, tieImages != null ? JSON.toJSONString(tieImages) : "");
            // The lookup uses the entry-level extractid, so the record returned is the classifier
            // task that owns the file this callback reports on.
            QFilter llmClsIdFilter = new QFilter("entryentity.extractid", "=", Long.parseLong(taskId));
            DynamicObject history = getHistoryObj(llmClsIdFilter);
            if (history != null) {
                long clsfileid = 0L;
                Object clsTaskId = history.getPkValue();
                DynamicObject clsinfoObj = history.getDynamicObject("clsinfo");
                boolean isTest = history.getBoolean("istest");
                DynamicObjectCollection entryentity = history.getDynamicObjectCollection("entryentity");
                // A record can hold many file entries, and only the one whose extractid equals the
                // callback's task id is updated. If none matches, nothing is changed or saved.
                Optional<DynamicObject> any = entryentity.stream().filter(entry -> entry.getLong("extractid") == Long.parseLong(taskId)).findAny();
                if (any.isPresent()) {
                    DynamicObject fileTaskObj = any.get();
                    clsfileid = fileTaskObj.getLong("clsfileid");
                    String dbStatus = fileTaskObj.getString("status");
                    logger.info("db状态：{}", dbStatus);
                    // The comparison ignores case, so "SUCCESS" and "success" both take this
                    // branch. Every other value, including null, is treated as a failure.
                    if ("success".equalsIgnoreCase(status)) {
                        // The text column is cleared because this path carries images, not text.
                        // The image list goes to the tag column as a JSON array, which
                        // doIeTaskWithMultiPlan later parses back into ConversionAlgoInfo objects
                        // for mixed extraction.
                        fileTaskObj.set("filecontent", "");
                        fileTaskObj.set("filecontent_tag", JSON.toJSONString(tieImages));
                        fileTaskObj.set("status", ClsFileTaskStatusEnum.EXTRACT_SUC.getFileStatus());
                        fileTaskObj.set("progress", ResManager.loadKDString("复杂文档提取成功。", "ComplexCallBackService_0", "ai-cvp-common", new Object[0]));
                        // The entry, with its image list, is saved before the asynchronous classification reads it.
                        SaveServiceHelper.update(history);
                        // Classification is started with the classifier task's primary key and
                        // this entry's file id, which together identify the entry again.
                        ClsLLMTaskService.asyncStartClassifyLLMTask(history.getPkValue().toString(), clsfileid);
                    } else {
                        fileTaskObj.set("status", ClsFileTaskStatusEnum.ERROR.getFileStatus());
                        String errorMsg = "";
                        if (StringUtils.isNotEmpty(progress)) {
                            // The failure text is clipped to the 255-character progress column, so
                            // a 300-character message keeps its first 255 characters. An empty
                            // message falls back to the localized failure text.
                            errorMsg = progress.length() > 255 ? progress.substring(0, 255) : progress;
                        }
                        fileTaskObj.set("progress",
                                StringUtils.isNotEmpty(errorMsg) ? errorMsg : ResManager.loadKDString("复杂文档提取失败。", "ComplexCallBackService_1", "ai-cvp-common", new Object[0]));
                        // ensureLic is called with false on this failure path, matching the true
                        // calls made once classification or recognition succeeds.
                        ClsUtils.ensureLic(false, isTest, clsTaskId, clsinfoObj.getPkValue(), String.valueOf(clsfileid));
                        SaveServiceHelper.update(history);
                    }
                }
            } else {
                logger.error("未找到对应的历史记录，请检查信息提取任务为：{}的任务在组合识别器历史中是否存在。", taskId);
            }
        }

    }

    /**
     * 复杂文档信息提取回调。
     * @param callbackStr 回调信息
     */
    public static void complexTieCallBack(String callbackStr) {
        // Handles the text extraction result for a complex document. It follows the same lookup
        // and status rules as multiLLMSplitCallBack, but stores extracted text instead of page
        // images before starting the model classification.
        logger.info("复杂文档提取结果回调开始。回调内容：{}", callbackStr);
        if (StringUtils.isEmpty(callbackStr)) {
            logger.error("回调结果为空，结束。");
            return;
        }
        CtieResultVO ctieResultVO = JSON.parseObject(callbackStr, CtieResultVO.class);
        if (ctieResultVO != null) {
            String status = ctieResultVO.getStatus();
            String taskId = ctieResultVO.getTaskId();
            String docContent = ctieResultVO.getDocContent();
            String progress = ctieResultVO.getProgress();
            String alertMsg = "";
            // This preview feeds only the log line: content up to 200 characters is logged whole,
            // and longer content is cut to its first 200.
            if (StringUtils.isNotEmpty(docContent)) {
                if (docContent.length() <= 200) {
                    alertMsg = docContent;
                } else {
                    alertMsg = docContent.substring(0, 200);
                }
            }
            logger.info("回调结果：复杂文档提取任务id:{},任务状态：{},提取结果：{}", taskId, status, alertMsg);
            QFilter llmClsIdFilter = new QFilter("entryentity.extractid", "=", Long.parseLong(taskId));
            DynamicObject history = getHistoryObj(llmClsIdFilter);
            if (history != null) {
                long clsfileid = 0L;
                Object clsTaskId = history.getPkValue();
                DynamicObject clsinfoObj = history.getDynamicObject("clsinfo");
                boolean isTest = history.getBoolean("istest");
                DynamicObjectCollection entryentity = history.getDynamicObjectCollection("entryentity");
                Optional<DynamicObject> any = entryentity.stream().filter(entry -> entry.getLong("extractid") == Long.parseLong(taskId)).findAny();
                if (any.isPresent()) {
                    DynamicObject fileTaskObj = any.get();
                    clsfileid = fileTaskObj.getLong("clsfileid");
                    String dbStatus = fileTaskObj.getString("status");
                    logger.info("db状态：{}", dbStatus);
                    if ("success".equalsIgnoreCase(status)) {
                        // The plain column keeps a 255-character preview and the tag column holds
                        // the full text. A 1000-character result stores 255 and 1000 characters
                        // respectively.
                        fileTaskObj.set("filecontent", docContent.length() > 255 ? docContent.substring(0, 255) : docContent);
                        fileTaskObj.set("filecontent_tag", docContent);
                        fileTaskObj.set("status", ClsFileTaskStatusEnum.EXTRACT_SUC.getFileStatus());
                        fileTaskObj.set("progress", ResManager.loadKDString("复杂文档提取成功。", "ComplexCallBackService_0", "ai-cvp-common", new Object[0]));
                        SaveServiceHelper.update(history);
                        // The record is saved on the previous line, so the EXTRACT_SUC status and
                        // the stored content are persisted before the asynchronous classification
                        // starts.
                        ClsLLMTaskService.asyncStartClassifyLLMTask(history.getPkValue().toString(), clsfileid);
                    } else {
                        fileTaskObj.set("status", ClsFileTaskStatusEnum.ERROR.getFileStatus());
                        String errorMsg = "";
                        if (StringUtils.isNotEmpty(progress)) {
                            errorMsg = progress.length() > 255 ? progress.substring(0, 255) : progress;
                        }
                        fileTaskObj.set("progress",
                                StringUtils.isNotEmpty(errorMsg) ? errorMsg : ResManager.loadKDString("复杂文档提取失败。", "ComplexCallBackService_1", "ai-cvp-common", new Object[0]));
                        ClsUtils.ensureLic(false, isTest, clsTaskId, clsinfoObj.getPkValue(), String.valueOf(clsfileid));
                        SaveServiceHelper.update(history);
                    }
                }
            } else {
                logger.error("未找到对应的历史记录，请检查信息提取任务为：{}的任务在组合识别器历史中是否存在。", taskId);
            }
        }
    }

    /**
     * 大模型分类回调。
     * @param data 回调信息
     */
    public static void callback(List<Map<String, String>> data) {
        // Processes classification results from the model service, each keyed by the llmclsid of a
        // file entry. For each result it skips stream end markers and entries already classified,
        // checks the error code and status, and parses the answer. It then sets the classification
        // on the entry and either runs recognition or finishes the file. Any exception ends the
        // loop and marks the entry being handled as ERROR, and the record held at that moment is
        // saved in finally.
        logger.info("开始回调大模型分类,回调结果：{}", JSON.toJSONString(data));
        // These variables are declared outside the try so that catch and finally can act on
        // whichever record and entry the loop last reached. They are reassigned for each element
        // of data.
        DynamicObject currentObj = null;
        DynamicObject history = null;
        DynamicObject clsInfoObj = null;
        boolean isTest = false;
        try {
            if (data != null) {
                for (Map<String, String> datum : data) {
                    String taskId = datum.get("id");
                    String status = datum.get("status");
                    String result = datum.get("result");
                    String errorCode = datum.get("errorCode");
                    String stream = datum.get("stream");
                    String message = datum.get("message");
                    String streamSeqNo = datum.get("streamSeqNo");
                    // Long.parseLong throws on a missing or non-numeric id. The catch block logs
                    // this, but sets no entry status unless an entry was already found for an
                    // earlier element.
                    QFilter llmClsIdFilter = new QFilter("entryentity.llmclsid", "=", Long.parseLong(taskId));
                    history = getHistoryObj(llmClsIdFilter);
                    if (history == null) {
                        throw new KDBizException(ResManager.loadKDString("组合识别器任务不存在，请检查。文件任务id：" + taskId, "ComplexCallBackService_2", "ai-cvp-common", new Object[0]));
                    }
                    isTest = history.getBoolean("isTest");
                    clsInfoObj = history.getDynamicObject("clsinfo");
                    // The zero check stops entries without a classification task from matching, so
                    // an id of 0 never selects an entry.
                    Optional<DynamicObject> any = history.getDynamicObjectCollection("entryentity").stream().filter(entry -> entry.getLong("llmclsid") != 0L && entry.getLong("llmclsid") == Long.parseLong(taskId)).findAny();
                    if (!any.isPresent()) {
                        throw new KDBizException(ResManager.loadKDString("未知任务，请检查。", "ComplexCallBackService_3", "ai-cvp-common", new Object[0]));
                    }
                    currentObj = any.get();
                    // A streamed response ends with a chunk whose result contains [DONE]. That
                    // chunk carries no classification and is skipped once the entry has been
                    // located.
                    if ("true".equals(stream) && result != null && result.contains("[DONE]")) {
                        logger.info("流式结束标记，跳过处理。taskId:{}", taskId);
                        continue;
                    }
                    String currentDbStatus = currentObj.getString("status");
                    // Results for an entry already in CLS_SUC, SUCCESS or REC_SUC are ignored, so
                    // a repeated delivery of the same result does not classify or recognize the
                    // file twice.
                    if (ClsFileTaskStatusEnum.CLS_SUC.getFileStatus().equals(currentDbStatus) || ClsFileTaskStatusEnum.SUCCESS.getFileStatus().equals(currentDbStatus) || ClsFileTaskStatusEnum.REC_SUC.getFileStatus().equals(currentDbStatus)) {
                        logger.info("任务已分类完成，当前状态：{}，跳过重复处理。taskId:{}", currentDbStatus, taskId);
                        continue;
                    }
                    // Only errorCode "0" with a non-empty status counts as a usable answer. A
                    // missing or non-zero code goes to the else branch, which throws with the
                    // service message so the catch block marks the entry as ERROR.
                    if (StringUtils.isNotEmpty(errorCode) && "0".equals(errorCode) && StringUtils.isNotEmpty(status)) {
                        // "running" is accepted as well as "success", and both are parsed as a
                        // classification. Any other status throws, and the entry ends as ERROR.
                        if (!"success".equals(status) && !"running".equals(status)) {
                            logger.error("异常信息：{}", message);
                            throw new KDBizException(ResManager.loadKDString("大模型分类异常，请检查AI能力中心调用记录进行提示词调整。", "ComplexCallBackService_4", "ai-cvp-common", new Object[0]));
                        }
                        // getResult unwraps the chat-completion envelope. doHandler then writes
                        // the document type, the template and, when a category is found, the isrec
                        // flag read next, and it saves the record.
                        String docContent = getResult(result);
                        doHandler(docContent, history, currentObj, Long.parseLong(clsInfoObj.getPkValue().toString()));
                        boolean isrec = currentObj.getBoolean("isrec");
                        // With isrec set, the file still needs recognition or information
                        // extraction, so doRecognize decides its final status. Otherwise
                        // classification is the last step and the file is finished here.
                        if (isrec) {
                            doRecognize(history, clsInfoObj, currentObj);
                        } else {
                            // doneTask sets SUCCESS, so the file ends as SUCCESS whether or not a
                            // category was found.
                            doneTask(currentObj);
                            ClsUtils.ensureLic(true, isTest, history.getPkValue(), clsInfoObj.getPkValue(), currentObj.getString("clsfileid"));
                        }
                    } else {
                        logger.info("请求aicc返回异常，errorcode:{},message:{}", errorCode, message);
                        throw new KDBizException(StringUtils.isNotEmpty(message) ? message : ResManager.loadKDString("大模型分类异常。", "ComplexCallBackService_5", "ai-cvp-common", new Object[0]));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("回调结果异常，data信息：{}", JSON.toJSONString(data), e);
            // The message is cut to 255 characters for the progress column. An exception without a
            // message gets the localized generic text.
            String message = e.getMessage();
            if (StringUtils.isNotEmpty(message)) {
                message = message.length() < 255 ? e.getMessage() : message.substring(0, 255);
            } else {
                message = ResManager.loadKDString("分类识别异常。", "ComplexCallBackService_6", "ai-cvp-common", new Object[0]);
            }
            // ensureLic with false runs only for non-test tasks, and only when the record, the
            // classifier and the entry were all located before the failure.
            if (!isTest && history != null && clsInfoObj != null && currentObj != null) {
                Object taskIdObj = history.getPkValue();
                Object clsId = clsInfoObj.getPkValue();
                String fileId = currentObj.getString("clsfileid");
                ClsUtils.ensureLic(false, isTest, taskIdObj, clsId, fileId);
            }
            if (currentObj != null) {
                currentObj.set("status", ClsFileTaskStatusEnum.ERROR.getFileStatus());
                currentObj.set("progress", message);
            }
        } finally {
            // The save runs whether the loop completed or failed, so the ERROR status written in
            // the catch block is persisted. It saves only the record held for the last element
            // reached.
            SaveServiceHelper.update(new DynamicObject[] {history});
        }
    }

    /**
     * Marks a classified file that needs no recognition as finished. callback calls ensureLic with
     * true right after this.
     */
    private static void doneTask(DynamicObject currentObj) {
        currentObj.set("status", ClsFileTaskStatusEnum.SUCCESS.getFileStatus());
        currentObj.set("progress", ResManager.loadKDString("分类成功。", "ComplexCallBackService_7", "ai-cvp-common", new Object[0]));
    }

    /**
     * Runs OCR recognition for a file classified to a bound template. The template is used only
     * when its status is "B" and bindingdata is "1"; otherwise the entry is left untouched.
     * Existing page sub-entries are recognized again in place, or else the file is first split
     * into pages, and the whole record is saved afterwards.
     */
    private static void doLoopRec(DynamicObject history, DynamicObject currentFileObj, DynamicObject fileObj, long templateId) {
        QFilter templateIdFilter = new QFilter("id", "=", templateId);
        QFilter bindingFilter = new QFilter("bindingdata", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "B");
        DynamicObject template = BusinessDataServiceHelper.loadSingle("cvp_template", "id,number,algoid", new QFilter[] {statusFilter, bindingFilter,
                templateIdFilter});
        if (template != null) {
            DynamicObjectCollection subentryentity = currentFileObj.getDynamicObjectCollection("subentryentity");
            String templateNumber = template.getString("number");
            String algoid = template.getString("algoid");
            // The template's table definitions are read once and attached to every page's result.
            List<Table> tables = getTemplateTables(templateNumber);
            // A null sub-entry collection skips both recognition and the save.
            if (subentryentity != null) {
                if (!subentryentity.isEmpty()) {
                    doRec(subentryentity, currentFileObj, templateNumber, algoid, tables);
                } else {
                    doNewRec(subentryentity, currentFileObj, fileObj, templateNumber, algoid, tables);
                }
                SaveServiceHelper.save(new DynamicObject[] {history});
            }
        }
    }

    /**
     * Splits the classification file into page images and creates one sub-entry per page,
     * recognizing each page as it is added. If the split yields no pages, no sub-entry is created
     * and the entry's status stays as it was.
     */
    private static void doNewRec(DynamicObjectCollection subEntryEntity, DynamicObject currentFileObj, DynamicObject fileObj, String templateNumber, String algoid,
        List<Table> tables) {
        String fileUrl = fileObj.getString("fileUrl");
        String fileType = fileObj.getString("filetype");
        String filename = fileObj.getString("filename");
        List<ClsPicTaskVO> pics = StreamHandleUtils.getImageInfosWithBase64(fileUrl, fileObj.getPkValue().toString(), fileType, filename, false);
        if (pics != null && !pics.isEmpty()) {
            boolean flag = true;
            for (int i = 0; i < pics.size(); i++) {
                ClsPicTaskVO picVO = pics.get(i);
                DynamicObject picObj = subEntryEntity.addNew();
                // seq counts from 1 in list order, while pagenum comes from the page data itself.
                picObj.set("seq", i + 1);
                picObj.set("pagenum", picVO.getPageNum());
                String picUrl = picVO.getPicUrl();
                picObj.set("targeturl", picUrl);
                picObj.set("targetfileid", picVO.getPicFileId());
                // The &= operator still calls the dispatch for every page after a failure, so all
                // pages are attempted. One failed page, for example page 2 of 3, makes flag false
                // and the whole file ends as ERROR.
                flag &= dispatchForTestAndBill(picObj, tables, templateNumber, algoid, picUrl);
            }
            if (!flag) {
                currentFileObj.set("status", ClsFileTaskStatusEnum.ERROR.getFileStatus());
                currentFileObj.set("progress", ResManager.loadKDString("部分任务识别失败。", "ComplexCallBackService_8", "ai-cvp-common", new Object[0]));
            } else {
                currentFileObj.set("status", ClsFileTaskStatusEnum.SUCCESS.getFileStatus());
                currentFileObj.set("progress", ResManager.loadKDString("识别成功。", "ComplexCallBackService_9", "ai-cvp-common", new Object[0]));
            }
        }
    }

    /**
     * Sends one page image to the recognizer for the template and writes the outcome on the
     * sub-entry. It returns false when the recognizer reports a non-zero error code.
     */
    private static boolean dispatchForTestAndBill(DynamicObject subentry, List<Table> tables, String templateNumber, String algoid, String picUrl) {
        boolean flag = true;
        OcrAlgoDistingshInfo info = RecDispatcherService.dispatcherByBill(StorageTypeEnum.ATTACHMENT, templateNumber, algoid, picUrl);
        if (0 == info.getErrorCode()) {
            OcrResult ocrResult = info.getData().getOcrResult();
            // The stored result bundles the template's table definitions with the OCR output, so
            // recresult_tag holds both in one JSON object.
            TemplateClsResult templateClsResult = new TemplateClsResult();
            templateClsResult.setTableField(tables);
            templateClsResult.setOcrResult(ocrResult);
            String dataStr = JSON.toJSONString(templateClsResult);
            // recresult keeps a 255-character preview and recresult_tag keeps the full JSON.
            subentry.set("recresult", dataStr.length() > 255 ? dataStr.substring(0, 255) : dataStr);
            subentry.set("recresult_tag", dataStr);
            subentry.set("targetstatus", "success");
            subentry.set("targetprogres", ResManager.loadKDString("识别完成。", "ComplexCallBackService_10", "ai-cvp-common", new Object[0]));
        } else {
            String description = info.getDescription();
            String requestId = info.getRequestId();
            // Only the request id is logged; the recognizer's description goes into the
            // sub-entry's progress text.
            logger.error("识别失败，requestId:{}", requestId);
            subentry.set("targetstatus", "error");
            subentry.set("targetprogres", description);
            flag = false;
        }
        return flag;
    }

    /**
     * Runs recognition again on pages split earlier, using the target URLs stored on the
     * sub-entries. The status rules match doNewRec, with different progress texts.
     */
    private static void doRec(DynamicObjectCollection subentryentity, DynamicObject currentFileObj, String templateNumber, String algoid, List<Table> tables) {
        boolean flag = true;
        for (DynamicObject subentry : subentryentity) {
            String picUrl = subentry.getString("targeturl");
            flag &= dispatchForTestAndBill(subentry, tables, templateNumber, algoid, picUrl);
        }
        if (!flag) {
            currentFileObj.set("status", ClsFileTaskStatusEnum.ERROR.getFileStatus());
            currentFileObj.set("progress", ResManager.loadKDString("任务识别失败。", "ComplexCallBackService_11", "ai-cvp-common", new Object[0]));
        } else {
            currentFileObj.set("status", ClsFileTaskStatusEnum.SUCCESS.getFileStatus());
            currentFileObj.set("progress", ResManager.loadKDString("识别完成。", "ComplexCallBackService_10", "ai-cvp-common", new Object[0]));
        }
    }

    /**
     * Reads a bound template's table definitions by number through OcrControlUtils' cached lookup,
     * parsing its temptageinfo JSON down to the distinguish-position tables.
     */
    private static List<Table> getTemplateTables(String templateNumber) {
        DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
        String infoStr = template.getString("temptageinfo");
        TemplateDistInfo templateDistInfo = JSON.parseObject(infoStr, TemplateDistInfo.class);
        DistinguishPos distPos = templateDistInfo.getDistinguishPos();
        return distPos.getTable();
    }

    /**
     * Dispatches recognition by the template form id set during classification. Bound OCR
     * templates go through doLoopRec, information-extraction plans go through doIeTask, and any
     * other form id does nothing. If the classification file cannot be loaded, nothing happens.
     */
    private static void doRecognize(DynamicObject history, DynamicObject clsInfoObj, DynamicObject currentFileObj) {
        String tempFormId = currentFileObj.getString("tempformid");
        long templateId = currentFileObj.getLong("templateid");
        long clsFileId = currentFileObj.getLong("clsfileid");
        Object clsInfoPkObj = clsInfoObj.getPkValue();
        // istest and supportmix come from the parent record; getHistoryObj loads both properties.
        boolean isTest = history.getBoolean("istest");
        boolean supportMix = history.getBoolean("supportmix");
        DynamicObject fileObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(clsFileId), "cvp_cls_file");
        if (fileObj != null) {
            try {
                // A switch on a null form id throws NullPointerException, which the catch below
                // handles like any other failure.
                switch (tempFormId) {
                    case "cvp_template":
                        doLoopRec(history, currentFileObj, fileObj, templateId);
                        // Only the template path calls ensureLic with true in this method; the
                        // extraction path does not call it here.
                        ClsUtils.ensureLic(true, isTest, history.getPkValue(), clsInfoPkObj, String.valueOf(clsFileId));
                        break;
                    case "cvp_ie_mouldplan":
                        doIeTask(supportMix, history, currentFileObj, fileObj);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Any failure ends the file as ERROR, calls ensureLic with false and saves the
                // record at once, separately from the save in callback's finally block.
                logger.error("识别异常", e);
                ClsUtils.ensureLic(false, isTest, history.getPkValue(), clsInfoPkObj, String.valueOf(clsFileId));
                currentFileObj.set("status", ClsFileTaskStatusEnum.ERROR.getFileStatus());
                currentFileObj.set("progress", ResManager.loadKDString("任务识别失败。", "ComplexCallBackService_11", "ai-cvp-common", new Object[0]));
                SaveServiceHelper.update(history);
            }
        }
    }

    /**
     * Chooses between mixed multi-plan extraction and single-plan extraction for a file classified
     * to an information-extraction plan.
     */
    private static void doIeTask(boolean supportMix, DynamicObject history, DynamicObject currentFileObj, DynamicObject fileObj) {
        String mixtemplateid = currentFileObj.getString("mixtemplateid");
        String tempformid = currentFileObj.getString("tempformid");
        long templateId = currentFileObj.getLong("templateid");
        // The mixed path needs supportmix, a non-empty plan id list, the IE plan form id and a
        // templateid of 0. handleForMultiCls sets the middle two and leaves templateid unchanged.
        // handlerForSingleCls sets templateid from the plan id, so a single classification with a
        // plan takes the single-plan path even when mixing is supported.
        if (supportMix && StringUtils.isNotEmpty(mixtemplateid) && StringUtils.isNotEmpty(tempformid) && tempformid.equals(TemplateTypeCodeEnum.IE_PLAN.getFormid())
                && templateId == 0) {
            // filecontent_tag holds the JSON image list written by multiLLMSplitCallBack.
            String imageInfoStr = currentFileObj.getString("filecontent_tag");
            logger.info("开启混贴提取...");
            doIeTaskWithMultiPlan(history, currentFileObj, fileObj, imageInfoStr, mixtemplateid);
        } else {
            doIeTaskWithSinglePlan(history, currentFileObj, fileObj);
        }
    }

    /**
     * Starts mixed multi-plan extraction. It saves a new extraction history that already holds the
     * page images, links the cached classification map to the new task id, creates the multimodal
     * model task and records it as one sub-entry. An empty image list throws a business exception.
     */
    private static void doIeTaskWithMultiPlan(DynamicObject history, DynamicObject currentFileObj, DynamicObject fileObj, String imageInfoStr, String mixTemplateIds) {
        if (StringUtils.isEmpty(imageInfoStr)) {
            throw new KDBizException(new ErrorCode("42000", "业务异常，待多模态提取的图片为空，请检查。"));
        }
        List<ConversionAlgoInfo> images = JSON.parseArray(imageInfoStr, ConversionAlgoInfo.class);
        DynamicObject taskObj = saveMultiPlanIeHistory(images, mixTemplateIds, currentFileObj, fileObj);
        // The new history's taskid serves both as the cache key below and as the sub-entry's
        // rectaskid.
        String ieTaskId = taskObj.getString("taskid");
        Long clsEntryObjPkId = (Long)currentFileObj.getPkValue();
        // This relies on handleForMultiCls having cached the entry's type map, which callback
        // ensures by classifying before it recognizes.
        buildIeHistoryWithClsResultMap(clsEntryObjPkId, ieTaskId);
        IeCommonUtils.createMultiModeLLMTaskForMix(taskObj, images, currentFileObj);
        DynamicObjectCollection subCol = currentFileObj.getDynamicObjectCollection("subentryentity");
        DynamicObject subEntry = subCol.addNew();
        subEntry.set("seq", 1);
        subEntry.set("targetstatus", "extract_suc");
        subEntry.set("targetprogres", "文档已解析完成，正在进行多模态大模型提取。");
        subEntry.set("rectaskid", ieTaskId);
        SaveServiceHelper.save(new DynamicObject[] {history});
        // executeQuery runs only after the record, including the new sub-entry, has been saved.
        ClsRecUpdateService.executeQuery(RequestContext.get());
    }

    /**
     * Copies the cached type map from the classification entry's key to the extraction task id
     * key. When nothing is cached for the entry, no key is written.
     */
    private static void buildIeHistoryWithClsResultMap(long clsEntryPkId,String ieTaskId) {
        String clsResultMap = cache.get(String.valueOf(clsEntryPkId));
        if(StringUtils.isNotEmpty(clsResultMap)){
            logger.info("更新混贴文件组合识别器分类任务结果关系结束。分类子任务pkid:{},信息提取任务id:{}",clsEntryPkId,ieTaskId);
            cache.put(ieTaskId,clsResultMap);
        }
    }

    /**
     * Creates and saves an extraction history for the mixed path. It gets a generated id and a
     * separately generated taskid, a number from the code rule service for the current org, the
     * plans from the comma-separated ids, and the images as an already successful extraction
     * result. For that reason extractstatus starts at extract_suc.
     */
    private static DynamicObject saveMultiPlanIeHistory(List<ConversionAlgoInfo> images, String mixTemplateIds, DynamicObject currentFileObj,
        DynamicObject fileObj) {
        String fileUrl = fileObj.getString("fileurl");
        String filename = currentFileObj.getString("filename");
        long pageSize = currentFileObj.getLong("pagesize");
        DynamicObject ieHistoryObj = BusinessDataServiceHelper.newDynamicObject("cvp_ie_history");
        ieHistoryObj.set("id", DB.genLongId("cvp_ie_history"));
        long taskId = DB.genLongId("cvp_ie_history");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cvp_ie_history");
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        // The code rule number is requested after the object exists but before its other fields
        // are set, using the current org id.
        String number = codeRuleService.getNumber(entityType.getName(), ieHistoryObj, String.valueOf(RequestContext.get().getOrgId()));
        ieHistoryObj.set("billno", number);
        ieHistoryObj.set("billid", 0L);
        ieHistoryObj.set("busbillno", "");
        ieHistoryObj.set("busbillname", "");
        ieHistoryObj.set("creator", RequestContext.get().getCurrUserId());
        ieHistoryObj.set("billvalid", "1");
        ieHistoryObj.set("billcreatedate", new Date());
        ieHistoryObj.set("billdoc", filename);
        ieHistoryObj.set("billdocpath", fileUrl);
        ieHistoryObj.set("extractstatus", "extract_suc");
        ieHistoryObj.set("taskid", taskId);
        ieHistoryObj.set("progressinfo", ResManager.loadKDString("文档内容提取已完成\n\n正在进行大模型提取，请稍候...", "IeCommon_5", "ai-cvp-common", new Object[0]));
        ieHistoryObj.set("businessobj", "cvp_template");
        ieHistoryObj.set("reqvrsp", false);
        ieHistoryObj.set("totalpage", pageSize);
        ieHistoryObj.set("istest", true);
        ieHistoryObj.set("tietype", IeExtractTypeEnum.COMMON_SPLIT.getExtractType());
        ieHistoryObj.set("ismultiple", true);
        setMultiplePlans(ieHistoryObj, mixTemplateIds);
        setExtractResult(images, ieHistoryObj);
        ieHistoryObj.set("callback", "");
        ieHistoryObj.set("extractpages", "全部页面");
        SaveServiceHelper.save(new DynamicObject[] {ieHistoryObj});
        return ieHistoryObj;
    }

    /**
     * Wraps the images in a successful TieExtractData whose task id is the history's taskid,
     * serializes it to JSON and stores it, encrypted by CommonUtil, in billieresult.
     */
    private static void setExtractResult(List<ConversionAlgoInfo> images, DynamicObject ieHistoryObj) {
        TieExtractData tieExtractData = new TieExtractData();
        tieExtractData.setTieImages(images);
        tieExtractData.setStatus("success");
        tieExtractData.setTaskId(ieHistoryObj.getString("taskid"));
        ieHistoryObj.set("billieresult", CommonUtil.encryptString(JSON.toJSONString(tieExtractData)));
    }

    /**
     * Adds one multipleplan row per loaded plan, each pointing at its plan through fbasedataId.
     * Rows are built with the collection's own type so they match the entry schema.
     */
    private static void setMultiplePlans(DynamicObject ieHistoryObj, String mixTemplateIds) {
        DynamicObjectCollection multiplePlan = ieHistoryObj.getDynamicObjectCollection("multipleplan");
        DynamicObject[] plans = buildPlans(mixTemplateIds);
        DynamicObjectType iePlanType = multiplePlan.getDynamicObjectType();
        for (DynamicObject iePlan : plans) {
            DynamicObject plan = new DynamicObject(iePlanType);
            plan.set("fbasedataId", iePlan);
            multiplePlan.add(plan);
        }
        ieHistoryObj.set("multipleplan", multiplePlan);
    }

    /**
     * Turns a comma-separated id string such as "1001,1002" into [1001, 1002] and loads those
     * plans with only the id property. Empty input throws a business exception, and a non-numeric
     * part throws NumberFormatException from parseLong.
     */
    private static DynamicObject[] buildPlans(String mixTemplateIds) {
        if (StringUtils.isEmpty(mixTemplateIds)) {
            throw new KDBizException(new ErrorCode("42000", "业务异常，请联系管理员检查。"));
        }
        List<Long> templateList = Arrays.stream(mixTemplateIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
        logger.info("分类的模板id:{}", JSON.toJSONString(templateList));
        QFilter idFilter = new QFilter("id", "in", templateList);
        return BusinessDataServiceHelper.load("cvp_ie_mouldplan", "id", new QFilter[] {idFilter});
    }

    /**
     * Reuses the classification-stage pre-extraction when the entry has an extractid and the
     * record's extracttype is text or multimodal pre-extraction. Otherwise it starts a fresh
     * extraction.
     */
    private static void doIeTaskWithSinglePlan(DynamicObject history, DynamicObject currentFileObj, DynamicObject fileObj) {
        long extractId = currentFileObj.getLong("extractid");
        String extractType = history.getString("extracttype");
        if (extractId > 0 && canReuseExtractResult(extractType)) {
            logger.info("复用分类阶段提取结果，extractid={}, clsTaskId={}, fileId={}", extractId, history.getPkValue(), currentFileObj.getString("clsfileid"));
            doIeTaskWithReusedExtract(history, currentFileObj, fileObj, extractId);
        } else {
            logger.info("无可复用提取结果（extractid={}, extractType={}），走原有流程", extractId, extractType);
            doIeTaskWithNewExtract(history, currentFileObj, fileObj);
        }
    }

    // 原有流程：直接发起新的信息提取
    private static void doIeTaskWithNewExtract(DynamicObject history, DynamicObject currentFileObj, DynamicObject fileObj) {
        // Starts a fresh extraction of the file with the plan chosen during classification,
        // replacing the sub-entries with one that tracks the new task. On success the sub-entry is
        // running with the returned task id; on failure both the sub-entry and the file are marked
        // as errors. The record is saved on both paths.
        logger.info("走原有信息提取流程（extractid={}，extractType={}），发起新的复杂文档提取", currentFileObj.getLong("extractid"), history.getString("extracttype"));
        String fileurl = fileObj.getString("fileurl");
        DynamicObject iePlan = BusinessDataServiceHelper.loadSingle(currentFileObj.getLong("templateid"), "cvp_ie_mouldplan");
        String planNumber = iePlan.getString("number");
        DynamicObjectCollection subCol = currentFileObj.getDynamicObjectCollection("subentryentity");
        // 方案提取只记录一条提取任务子分录，通用文字提取留下的分页子分录不再保留
        subCol.clear();
        DynamicObject subEntry = subCol.addNew();
        subEntry.set("seq", 1);
        Object extractPagesObj = iePlan.get("extractpages");
        logger.info("分类后发起提取，方案提取范围：{}", extractPagesObj != null ? extractPagesObj.toString() : "all");
        // A null extractpages on the plan is sent as "all". The business id passed is a newly
        // generated cvp_cls_history id string, not this record's own id.
        String tieTaskresult = IeUtils.ieStartTaskForClassifier(fileurl, extractPagesObj == null ? "all" : extractPagesObj.toString(), planNumber, "cvp_cls_history", String.valueOf(DB.genLongId("cvp_cls_history")), "H");
        AlgoResultData resultData = JSON.parseObject(tieTaskresult, AlgoResultData.class);
        if (resultData.getErrorCode() == 0) {
            Object data = resultData.getData();
            // data is a JSON object whose taskId string is stored as a long rectaskid; a
            // non-numeric value throws NumberFormatException.
            JSONObject jsonObject = JSON.parseObject(data.toString());
            String taskId = jsonObject.getString("taskId");
            subEntry.set("targetstatus", "running");
            subEntry.set("targetprogres", ResManager.loadKDString("开始信息提取。", "ComplexCallBackService_12", "ai-cvp-common", new Object[0]));
            subEntry.set("rectaskid", Long.parseLong(taskId));
            SaveServiceHelper.save(new DynamicObject[] {history});
            ClsRecUpdateService.executeQuery(RequestContext.get());
        } else {
            String description = resultData.getDescription();
            if (StringUtils.isNotEmpty(description)) {
                // The description is clipped to 255 characters for the progress column. An empty
                // description is replaced by the localized task-creation failure text.
                description = description.length() > 255 ? description.substring(0, 255) : description;
            } else {
                description = ResManager.loadKDString("信息提取创建任务失败。", "ComplexCallBackService_13", "ai-cvp-common", new Object[0]);
            }
            subEntry.set("targetstatus", "error");
            subEntry.set("targetprogres", description);
            currentFileObj.set("status", ClsFileTaskStatusEnum.ERROR.getFileStatus());
            currentFileObj.set("progress", ResManager.loadKDString("创建信息提取任务失败。", "ComplexCallBackService_14", "ai-cvp-common", new Object[0]));
            SaveServiceHelper.save(new DynamicObject[] {history});
        }
    }
    
    /**
     * Routes the cleaned model answer to the mixed parser when supportmix is set, or to the
     * single-type parser otherwise. It then saves the record before callback reads isrec.
     */
    private static void doHandler(String result, DynamicObject history, DynamicObject currentObj, long clsInfoId) {
        boolean supportMix = history.getBoolean("supportmix");
        if (supportMix) {
            Map<String, Map<String, Integer>> map = doPreHandlerForMix(result);
            multiClsLLMForMix(map, clsInfoId, currentObj);
        } else {
            Map<String, String> map = doPreHandler(result);
            multiClsLLMV(map, clsInfoId, currentObj);
        }
        SaveServiceHelper.save(new DynamicObject[] {history});
    }

    /**
     * Applies a mixed answer, a map from type codes such as "L00003" to document counts. An empty
     * map finishes the file as not found. One code with count 1 is a single classification, while
     * several codes or a larger count go through handleForMultiCls. When the classifier has no
     * template list, nothing is written.
     */
    private static void multiClsLLMForMix(Map<String, Map<String, Integer>> map, long clsInfoId, DynamicObject currentObj) {
        Map<String, Integer> typeMap = map.get("提取对象");
        if (typeMap.isEmpty()) {
            currentObj.set("status", ClsFileTaskStatusEnum.SUCCESS.getFileStatus());
            currentObj.set("doctypename", LLM_RESULT_NOT_FOUND);
            currentObj.set("progress", ResManager.loadKDString("找不到对应的分类。", "ComplexCallBackService_15", "ai-cvp-common", new Object[0]));
        } else {
            logger.info("分类结果类型：{}", JSON.toJSONString(typeMap));
            DynamicObject clsInfoObj = BusinessDataServiceHelper.loadSingle(clsInfoId, "cvp_cls_info");
            DynamicObjectCollection templates = null;
            if (clsInfoObj != null) {
                templates = clsInfoObj.getDynamicObjectCollection("template_infos");
            }
            String typeNumberStr;
            Integer value;
            if (templates != null && !templates.isEmpty()) {
                if (typeMap.size() == 1) {
                    for (Map.Entry<String, Integer> entry : typeMap.entrySet()) {
                        value = entry.getValue();
                        typeNumberStr = entry.getKey();
                        String typeNumber = "";
                        if (StringUtils.isNotEmpty(typeNumberStr) && typeNumberStr.contains("L000")) {
                            // The part after the last "L000" is the 1-based template position:
                            // "L00003" gives "3", which selects templates.get(2). A code without
                            // "L000" leaves typeNumber empty, so parseInt throws when the count is
                            // 1.
                            typeNumber = typeNumberStr.substring(typeNumberStr.lastIndexOf("L000") + 4);
                        }
                        Integer dbNum;
                        // The Integer count is unboxed for the comparison. A count of 2 on a
                        // single code means several documents of one type and is handled as a
                        // multi classification.
                        if (value == 1) {
                            dbNum = Integer.parseInt(typeNumber);
                            DynamicObject targetTemplateObj = (DynamicObject)templates.get(dbNum - 1);
                            handlerForSingleCls(targetTemplateObj, currentObj);
                        } else {
                            handleForMultiCls(typeMap, templates, currentObj);
                        }
                    }
                } else {
                    handleForMultiCls(typeMap, templates, currentObj);
                }
            }
        }
    }

    /**
     * 多个类型的处理。
     *
     * @param typeMap   类型和数量的映射map
     * @param templates 模版集合
     */
    private static void handleForMultiCls(Map<String, Integer> typeMap, DynamicObjectCollection templates,DynamicObject currentObj) {
        // Combines several detected types into one mixed classification on the entry. Each code
        // must contain "L00", and its suffix is the 1-based template position. For
        // {"L00002":1,"L00005":3}, where template 2 has plan id 1001 and template 5 has none,
        // doctypename joins both names with commas, mixtemplateid is "1001,0" (in map iteration
        // order) and isrec is true.
        List<String> docTypeList = new ArrayList<>(16);
        List<String> tempIdList = new ArrayList<>(16);
        boolean isRec = false;
        String typeNumberStr;
        Map<String, Map<String, String>> numberAndNameMap = new HashMap<>(16);
        for (Map.Entry<String, Integer> typeEntry : typeMap.entrySet()) {
            typeNumberStr = typeEntry.getKey();
            String typeNumber = "";
            if (StringUtils.isNotEmpty(typeNumberStr) && typeNumberStr.contains("L00")) {
                typeNumber = typeNumberStr.substring(typeNumberStr.lastIndexOf("L00") + 3);
                // A position beyond the list makes templates.get throw IndexOutOfBoundsException,
                // which callback turns into an ERROR status.
                DynamicObject targetTemplateObj = (DynamicObject) templates.get(Integer.parseInt(typeNumber) - 1);
                if (targetTemplateObj != null) {
                    String tempFormId = targetTemplateObj.getString("tempformid");
                    String docTypeName = targetTemplateObj.getString("doctypename");
                    String tempId = targetTemplateObj.getString("tempid");
                    logger.info("分类结果类型：{},模板formid:{}，模版id:{}", docTypeName, tempFormId, tempId);
                    docTypeList.add(docTypeName);
                    if(StringUtils.isNotEmpty(tempId)){
                        tempIdList.add(tempId);
                        isRec = true;
                    }else{
                        // The "0" keeps the id list aligned with the type name list when a
                        // template has no plan id.
                        tempIdList.add("0");
                    }
                    // Only information-extraction plans with an id enter the cached map, because
                    // every value in that map describes a plan.
                    if (StringUtils.isNotEmpty(tempFormId) && TemplateTypeCodeEnum.IE_PLAN.getFormid().equals(tempFormId)&&StringUtils.isNotEmpty(tempId)) {
                        buildMultiPlanClsResultMap(typeNumber, docTypeName, tempId, numberAndNameMap);
                    }
                }
            } else {
                throw new KDBizException(new ErrorCode("42000", ResManager.loadKDString("不支持的算法结果，请核实后再试。", "ComplexCallBackService_100", "ai-cvp-common", new Object[0])));
            }
        }
        // The map is cached under the entry's primary key even when empty.
        // buildIeHistoryWithClsResultMap reads it back under that key when mixed extraction
        // starts.
        cache.put(currentObj.getPkValue().toString(),JSON.toJSONString(numberAndNameMap));
        currentObj.set("templateftype", ClsResultFieldTypeEnum.LLM_FIELD.getResultFieldType());
        currentObj.set("doctypename", docTypeList.isEmpty() ? "未知类型" : String.join(",", docTypeList));
        // The form id is always the IE plan form, so doRecognize sends every mixed classification
        // to doIeTask.
        currentObj.set("tempformid", TemplateTypeCodeEnum.IE_PLAN.getFormid());
        currentObj.set("mixtemplateid",String.join(",", tempIdList));
        currentObj.set("isrec", isRec);
        logger.info("文件任务：{}，是否需要识别：{}",currentObj.getString("filename"),isRec);
        currentObj.set("status", ClsFileTaskStatusEnum.CLS_SUC.getFileStatus());
        currentObj.set("progress", ResManager.loadKDString("大模型分类完成。", "ComplexCallBackService_16", "ai-cvp-common", new Object[0]));
    }

    /**
     * Adds one cache entry per IE plan, keyed by the type code reformatted to five digits.
     * typeNumber "012" becomes 12 and then "L00012", so codes with different padding map to the
     * same key.
     */
    private static void buildMultiPlanClsResultMap(String typeNumber, String docTypeName, String tempId, Map<String, Map<String, String>> numberAndNameMap) {
        Map<String, String> map = new HashMap<>(16);
        map.put("name",docTypeName);
        map.put("formid","cvp_ie_mouldplan");
        map.put("pkid",tempId);
        numberAndNameMap.put("L"+String.format("%05d",Integer.parseInt(typeNumber)),map);
    }

    /**
     * Applies a single-type answer whose "类型编码" value is a 1-based position in the classifier's
     * template_infos, so "2" selects templates.get(1). A not-found code finishes the file without
     * a category, and a classifier without templates throws.
     */
    private static void multiClsLLMV(Map<String, String> map, long clsInfoId, DynamicObject currentObj) {
        String typeNumber = map.get("类型编码");
        if (LLM_RESULT_NOT_FOUND.equalsIgnoreCase(typeNumber)) {
            currentObj.set("status", ClsFileTaskStatusEnum.SUCCESS.getFileStatus());
            currentObj.set("doctypename", LLM_RESULT_NOT_FOUND);
            currentObj.set("progress", ResManager.loadKDString("找不到对应的分类。", "ComplexCallBackService_15", "ai-cvp-common", new Object[0]));
        } else {
            logger.info("分类类型：{}", typeNumber);
            DynamicObject clsInfoObj = BusinessDataServiceHelper.loadSingle(clsInfoId, "cvp_cls_info");
            DynamicObjectCollection templates = null;
            if (clsInfoObj != null) {
                templates = clsInfoObj.getDynamicObjectCollection("template_infos");
            }

            if (templates != null && !templates.isEmpty()) {
                // A missing or non-numeric code makes parseInt throw, and callback's catch block
                // marks the entry as ERROR.
                DynamicObject targetTemplate = (DynamicObject)templates.get(Integer.parseInt(typeNumber) - 1);
                if (targetTemplate != null) {
                    handlerForSingleCls(targetTemplate, currentObj);
                }

            } else {
                throw new KDBizException(ResManager.loadKDString("大模型分类异常，未找到对应的组合识别器模板。", "ComplexCallBackService_17", "ai-cvp-common", new Object[0]));
            }
        }
    }

    /**
     * 单分类处理。
     *
     * @param targetTemplate 模版对象
     * @param currentObj     文件任务
     */
    private static void handlerForSingleCls(DynamicObject targetTemplate, DynamicObject currentObj) {
        // Copies the chosen template's type name, form id and plan id onto the entry and marks it
        // classified. templateid is the plan id as a long, or 0 when the plan id is empty. isrec
        // is set only when both plan id and form id are present, so a type without a template
        // skips doRecognize.
        String docTypeName = targetTemplate.getString("doctypename");
        String tempId = targetTemplate.getString("tempid");
        String tempFormId = targetTemplate.getString("tempformid");
        // getClsResultType may load the plan to decide the field type, and returns null when it
        // cannot decide.
        currentObj.set("templateftype", getClsResultType(tempFormId, tempId));
        currentObj.set("doctypename", docTypeName);
        currentObj.set("tempformid", tempFormId);
        currentObj.set("templateid", StringUtils.isNotEmpty(tempId) ? Long.parseLong(tempId) : 0L);
        currentObj.set("mixtemplateid",tempId);
        boolean isRec = false;
        if (StringUtils.isNotEmpty(tempId) && StringUtils.isNotEmpty(tempFormId)) {
            isRec = true;
        }
        currentObj.set("isrec", isRec);
        logger.info("文件任务：{}，是否需要识别：{}",currentObj.getString("filename"),isRec);
        currentObj.set("status", ClsFileTaskStatusEnum.CLS_SUC.getFileStatus());
        currentObj.set("progress", ResManager.loadKDString("大模型分类完成。", "ComplexCallBackService_16", "ai-cvp-common", new Object[0]));
    }

    /**
     * Parses a mixed answer into a map that always holds the "提取对象" key. Its default value is an
     * empty map, returned for blank input, a not-found answer, a missing or non-object value, or a
     * parse failure, so callers can read the key without a null check. An object such as
     * {"L00003": 2} becomes a map of code to count, with blank and not-found keys dropped.
     */
    private static Map<String, Map<String, Integer>> doPreHandlerForMix(String result) {
        Map<String, Map<String, Integer>> map = new HashMap<>(16);
        map.put("提取对象", new HashMap<>(1));
        try {
            if (!StringUtils.isNotEmpty(result)) {
                return map;
            }
            result = CommonUtil.commonPreParse(result);
            Map m = JSON.parseObject(result, Map.class);
            if (m == null) {
                throw new KDBizException(new ErrorCode("42000", "系统异常，请联系管理员检查。"));
            }
            // This branch runs unless the value is the not-found sentinel (ignoring case); a
            // sentinel value falls through to the default map.
            if (!m.containsKey("提取对象") || m.get("提取对象") == null || !m.get("提取对象").toString().equalsIgnoreCase(LLM_RESULT_NOT_FOUND)) {
                Object o1 = m.get("提取对象");
                Map<String, Integer> typeMap = new HashMap<>(16);
                String key;
                Object value;
                if (o1 instanceof JSONObject) {
                    for (Map.Entry<String, Object> entry : ((JSONObject)o1).entrySet()) {
                        key = entry.getKey();
                        value = entry.getValue();
                        if (StringUtils.isNotEmpty(key) && !LLM_RESULT_NOT_FOUND.equalsIgnoreCase(key)) {
                            // A count that is not an integer throws NumberFormatException. The
                            // catch below handles it, so the whole answer is treated as empty.
                            typeMap.put(key, Integer.parseInt(value.toString()));
                        }
                    }
                }
                if (!typeMap.isEmpty()) {
                    map.put("提取对象", typeMap);
                }
                return map;
            }
        } catch (Exception e) {
            logger.error("解析异常，返回默认值。异常为：", e);
        }

        return map;
    }

    /**
     * Parses a single-type answer into a string map. Blank input or a parse failure returns a map
     * whose type code is the not-found sentinel, so multiClsLLMV finishes the file without a
     * category.
     */
    private static Map<String, String> doPreHandler(String result) {
        Map<String, String> map = new HashMap<>(16);
        try {
            if (StringUtils.isNotEmpty(result)) {
                result = CommonUtil.commonPreParse(result);
                logger.info("分类返回结果：{}", result);
                // A successful parse is returned as it is, so a JSON object without "类型编码" reaches
                // multiClsLLMV without the sentinel.
                map = JSON.parseObject(result, Map.class);
                return map;
            }

            logger.info("解析错误，返回默认值。result:{}", result);
        } catch (Exception e) {
            logger.error("解析异常，返回默认值。异常为：", e);
        }

        map.put("类型编码", LLM_RESULT_NOT_FOUND);
        return map;
    }

    /**
     * Decides a template's result field type. It returns null when the form id or plan id is
     * empty, the common type for cvp_template, and for a plan form a type based on the plan's
     * commonextract and usellmextract flags.
     */
    private static String getClsResultType(String formId, String tempId) {
        if (!StringUtils.isEmpty(formId) && !StringUtils.isEmpty(tempId)) {
            if ("cvp_template".equals(formId)) {
                return ClsResultFieldTypeEnum.COMMON_FIELD.getResultFieldType();
            } else {
                DynamicObject iePlan = BusinessDataServiceHelper.loadSingle(Long.parseLong(tempId), formId, "id,commonextract,usellmextract");
                String type = null;
                if (iePlan != null) {
                    boolean commonextract = iePlan.getBoolean("commonextract");
                    boolean usellmextract = iePlan.getBoolean("usellmextract");
                    // Both flags give the mixed type, commonextract alone gives the common type,
                    // and usellmextract alone gives the model type. Neither flag, or a plan that
                    // cannot be loaded, gives null.
                    if (commonextract) {
                        if (usellmextract) {
                            type = ClsResultFieldTypeEnum.MIXED_FIELD.getResultFieldType();
                        } else {
                            type = ClsResultFieldTypeEnum.COMMON_FIELD.getResultFieldType();
                        }
                    } else if (usellmextract) {
                        type = ClsResultFieldTypeEnum.LLM_FIELD.getResultFieldType();
                    }
                }
                return type;
            }
        } else {
            return null;
        }
    }

    /**
     * Unwraps a chat-completion response. When choices[0].finish_reason is "stop", the message
     * content replaces the input; otherwise, or when the content is null, the raw response string
     * is returned unchanged. A response without choices throws, and callback handles that as an
     * error.
     */
    private static String getResult(String result) {
        JSONObject dataObj = JSON.parseObject(result);
        JSONArray choices = dataObj.getJSONArray("choices");
        Object finish_reason = ((JSONObject)choices.get(0)).get("finish_reason");
        if ("stop".equals(finish_reason)) {
            Object o = ((JSONObject)((JSONObject)choices.get(0)).get("message")).get("content");
            if (o != null) {
                result = o.toString();
            }
        }
        logger.info("获取的字符串结果：{}", result);
        return result;
    }

    /**
     * 判断是否可以复用分类阶段的提取结果：分类阶段提取类型为大模型提取。
     * @return 是否可复用
     */
    private static boolean canReuseExtractResult(String extractType) {
        // Any other extracttype, including null, leads to a new extraction.
        return ClsExtractTypeEnum.TEXT_LLM_PRE_EXTRACT.getExtractType().equals(extractType)
                || ClsExtractTypeEnum.MULTIMODAL_LLM_PRE_EXTRACT.getExtractType().equals(extractType);
    }

    // 复用分类阶段提取结果：直接创建新的 ie_history，以 extractid 作为 taskid，跳过重新开始提取流程
    private static void doIeTaskWithReusedExtract(DynamicObject history, DynamicObject currentFileObj, DynamicObject fileObj, long extractId) {
        // Reuses the classification-stage pre-extraction instead of starting a new one. It saves
        // an extraction history whose taskid is the existing extractid, adds one running sub-entry
        // pointing at the same id, then pulls extraction results once and runs executeQuery.
        String fileurl = fileObj.getString("fileurl");
        DynamicObject iePlan = BusinessDataServiceHelper.loadSingle(currentFileObj.getLong("templateid"), "cvp_ie_mouldplan");
        long ieTaskId = DB.genLongId("cvp_ie_history");
        DynamicObject ieHistoryObj = buildIeHistoryForReuse(ieTaskId, extractId, fileurl, currentFileObj, iePlan);
        // The history is saved before the result pull below, so the record exists when that pull
        // runs.
        SaveServiceHelper.save(new DynamicObject[] {ieHistoryObj});
        DynamicObjectCollection subCol = currentFileObj.getDynamicObjectCollection("subentryentity");
        DynamicObject subEntry = subCol.addNew();
        subEntry.set("seq", 1);
        subEntry.set("targetstatus", "running");
        subEntry.set("targetprogres", "复用分类阶段提取结果，等待信息提取完成。");
        subEntry.set("rectaskid", extractId);
        SaveServiceHelper.save(new DynamicObject[] {history});
        logger.info("复用分类阶段提取结果完成，clsTaskId={}，fileId={}，extractId={}", history.getPkValue(), currentFileObj.getString("clsfileid"), extractId);
        //主动拉取一次
        TiePullResultService.syncPullTieResult(RequestContext.get());
        ClsRecUpdateService.executeQuery(RequestContext.get());
    }

    // 构建复用提取的 ie_history，以 extractId 作为 taskid
    private static DynamicObject buildIeHistoryForReuse(long ieTaskId, long extractId, String fileUrl, DynamicObject currentFileObj, DynamicObject iePlan) {
        // Builds the history for the reuse path. Its id is the freshly generated one while taskid
        // is the classification extractid; extractstatus starts as running, reqvrsp is true, and
        // tietype follows the plan's extraction type.
        String filename = currentFileObj.getString("filename");
        long pageSize = currentFileObj.getLong("pagesize");
        DynamicObject ieHistoryObj = BusinessDataServiceHelper.newDynamicObject("cvp_ie_history");
        ieHistoryObj.set("id", ieTaskId);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cvp_ie_history");
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        String number = codeRuleService.getNumber(entityType.getName(), ieHistoryObj, String.valueOf(RequestContext.get().getOrgId()));
        ieHistoryObj.set("billno", number);
        ieHistoryObj.set("billid", 0L);
        ieHistoryObj.set("busbillno", "");
        ieHistoryObj.set("busbillname", "");
        ieHistoryObj.set("creator", RequestContext.get().getCurrUserId());
        ieHistoryObj.set("billvalid", "1");
        ieHistoryObj.set("billcreatedate", new Date());
        ieHistoryObj.set("billdoc", filename);
        ieHistoryObj.set("billdocpath", fileUrl);
        ieHistoryObj.set("extractstatus", "running");
        // taskid 使用 extractId，轮询时据此找到对应的文件记录
        ieHistoryObj.set("taskid", extractId);
        ieHistoryObj.set("progressinfo", ResManager.loadKDString("复用分类阶段提取结果，等待轮询。", "ComplexCallBackService_15", "ai-cvp-common", new Object[0]));
        // iemould links this history to the single plan, whereas the mixed path lists its plans in
        // multipleplan.
        ieHistoryObj.set("iemould", iePlan.getPkValue());
        ieHistoryObj.set("businessobj", "cvp_template");
        ieHistoryObj.set("reqvrsp", true);
        ieHistoryObj.set("totalpage", pageSize);
        ieHistoryObj.set("istest", true);
        ieHistoryObj.set("tietype", IeUtils.getExtractType(iePlan).getExtractType());
        ieHistoryObj.set("callback", "");
        ieHistoryObj.set("extractpages", "全部页面");
        return ieHistoryObj;
    }

    /**
     * 获取历史记录对象
     * @param qFilter 查询条件
     * @return 历史记录对象
     */
    public static DynamicObject getHistoryObj(QFilter qFilter) {
        // Loads one classifier history with the properties the callbacks in this class read or
        // write. A property missing from this list is not loaded, so any new field read on the
        // record, its entries or its sub-entries must be added here. Callers treat a null result
        // as no matching record.
        String properties = "id,clsinfo,istest,supportmix,extracttype,entryentity,entryentity.seq,entryentity.filename,entryentity.extractid,entryentity.clsfileid,"
            + "entryentity.status,entryentity.id,entryentity.progress,entryentity.filecontent,entryentity.filecontent_tag,entryentity.llmclsid,entryentity.pagesize,"
            + "entryentity.doctypename,entryentity.templateftype,entryentity.tempformid,entryentity.templateid,entryentity.mixtemplateid,entryentity.isrec,"
            + "entryentity.subentryentity,subentryentity.id,subentryentity.seq,subentryentity.pagenum,"
            + "subentryentity.targetfileid,subentryentity.targeturl,subentryentity.targetstatus,subentryentity.targetprogres,subentryentity.rectaskid,"
            + "subentryentity.recresult,subentryentity.recresult_tag";
        return BusinessDataServiceHelper.loadSingle("cvp_cls_history", properties, new QFilter[] {qFilter});
    }

}
