/*
 * Microservice entry points for classification: creating and querying classification tasks,
 * classifying one file, maintaining combined classifiers, and receiving model classification
 * callbacks. Most methods run their work inside OcrService.reply, so callers always get a JSON
 * string holding either data or an error code rather than an exception. singleClassify and the
 * callback return or propagate directly instead. Task creation resolves the classifier number to
 * an id, splits the URLs into valid and invalid file ids, and hands both lists to
 * ClassifierTaskService.
 */
package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.core.cls.ClassifierTaskService;
import kd.ai.cvp.core.cls.combined.CombinedClsInfoService;
import kd.ai.cvp.core.op.ClassifierOperateMService;
import kd.ai.cvp.entity.classifier.ClsMServiceSingleData;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.ai.cvp.entity.classifier.CombinedClsInfo;
import kd.ai.cvp.task.tie.ComplexCallBackService;
import kd.ai.cvp.utils.CommonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 组合识别器微服务（ai/cvp OcrClassifierService）：分类识别任务、单文件分类识别、组合识别器维护，以及 AICC 大模型分类回调
 */
public class OcrClassifierService {

    /* 分类识别的调用方式（cvp_api_invoke_info.status） */
    private static final String CLS_CALL_FROM = "C";

    /**
     * 创建分类识别任务：文件按附件地址记入 cvp_cls_file（不支持的文件原样透传），返回任务id
     */
    @SuppressWarnings("unchecked")
    public String createClassifyFilesTask(String clsNumber, String businessObj, String billId, List<String> fileUrls) {
        return OcrService.reply(() -> {
            // An unknown classifier number is not rejected here: it is passed on as id "0", and
            // the tests expect the classifier-missing message back for it.
            DynamicObject clsInfo = QueryServiceHelper.queryOne("cvp_cls_info", "id",
                    new QFilter[]{new QFilter("number", "=", clsNumber)});
            Map<String, Object> files = CommonUtil.validFileUrlsWithFaultTolerance(fileUrls);
            // Both id lists are joined with commas. The false flag selects the non-test path,
            // which the tests show is checked against the licence and the 100-page bill limit,
            // unlike the 20-page test run.
            return ClassifierTaskService.createClsTask(clsInfo == null ? "0" : clsInfo.getString("id"),
                    String.join(",", (List<String>) files.get("validFileIds")),
                    String.join(",", (List<String>) files.get("invalidFileIds")), CLS_CALL_FROM, false);
        });
    }

    /**
     * 分类识别根据任务id查询
     */
    public String queryClassifyResult(String taskId) {
        return OcrService.reply(() -> {
            // An empty id and an id with no history row both end in the task-missing business
            // error, which reply turns into an error response.
            DynamicObject history = StringUtils.isEmpty(taskId) ? null : BusinessDataServiceHelper.loadSingle(taskId, "cvp_cls_history");
            if (history == null) {
                throw new KDBizException(new ErrorCode("ai.cls.syserror.001", ResManager.loadKDString("任务不存在",
                        "ClassifierTaskService_8", "ai-cvp-common")));
            }
            return CommonUtil.buildTaskResult(history);
        });
    }

    /**
     * 单个文件分类并识别
     */
    public ClsMServiceSingleData singleClassify(String businessObj, long classifyId, String fileName, String fileType,
                                                long fileSize, String filePath, String storageType) {
        // The file is built with file id "0" and its size as text. The storage type string is
        // mapped through StorageTypeEnum; the tests pass "att" for attachments.
        ClsTargetFile file = new ClsTargetFile(filePath, "0", fileName, fileType, String.valueOf(fileSize),
                StorageTypeEnum.getStorageTypeEnum(storageType));
        // Not wrapped in reply: the result object goes back as it is, and exceptions reach the
        // caller (the tests see a republish message for an unpublished classifier).
        return ClassifierOperateMService.instance.operate(file, classifyId);
    }

    /**
     * 组合识别器批量新建或更新，入参为 CombinedClsInfo 的 JSON 数组
     */
    public String updateClassifierInfos(String jsonParam) {
        // The whole JSON array is parsed inside reply, so malformed input comes back as code 40000
        // and no update starts.
        return OcrService.reply(() -> CombinedClsInfoService.createOrUpdateClsInfos(JSON.parseArray(jsonParam, CombinedClsInfo.class)));
    }

    /**
     * 组合识别器批量更新大模型编码，入参为 CombinedClsInfo 的 JSON 数组
     */
    public String updateClassifierInfoLlms(String jsonParam) {
        return OcrService.reply(() -> CombinedClsInfoService.updateClsInfoLlmNumbers(JSON.parseArray(jsonParam, CombinedClsInfo.class)));
    }

    /**
     * 组合识别器批量删除，入参为组合识别器编码的 JSON 数组
     */
    public String deleteClassifierInfos(String jsonParam) {
        // The array holds classifier numbers, not primary keys.
        return OcrService.reply(() -> CombinedClsInfoService.deleteClsInfos(JSON.parseArray(jsonParam, String.class)));
    }

    /**
     * AICC 大模型分类异步结果回调
     */
    public void llmResponseHandlerForCls(List<Map<String, String>> data) {
        // The raw entries are forwarded in one call; the test replies carry the keys id, status,
        // errorCode, stream, message and result.
        ComplexCallBackService.callback(data);
    }
}
