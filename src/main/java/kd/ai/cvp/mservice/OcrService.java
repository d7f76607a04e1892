/*
 * Vision recognition microservice: licence checks, creating and querying information extraction
 * and difference analysis tasks, complex document extraction, recognition by template number, and
 * the model result callback. reply is the shared envelope: it runs a Callable, wraps its result as
 * success data, and maps business exceptions to their own numeric code (40002 when absent or not
 * numeric) and any other exception to 40000, so callers always get a JSON string.
 * OcrClassifierService uses reply too, which is why it is package-private. Extraction tasks are
 * recorded with call-source codes G or N, and callback JSON is turned into a string map before it
 * is passed on.
 */
package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;

import kd.ai.cvp.common.Enum.AlgoApiEnum;
import kd.ai.cvp.common.Enum.AlgoMapClassEnum;
import kd.ai.cvp.common.Enum.CosmicFileTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.core.ie.ComplexExtractService;
import kd.ai.cvp.core.ie.SimpleComplexExtractRunner;
import kd.ai.cvp.core.ocr.rec.RecDispatcherService;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.KDLLMProjectResp;
import kd.ai.cvp.entity.ie.ComplexCustomReqVO;
import kd.ai.cvp.task.KDLLMResultCallBack;
import kd.ai.cvp.task.mserviceQuery.TdaMserviceQuery;
import kd.ai.cvp.task.mserviceQuery.TieMserviceQuery;
import kd.ai.cvp.task.tie.IeCommonUtil;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.IeUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.PresetTemplateUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 视觉识别微服务（ai/cvp OcrService）：许可校验、信息提取、差异分析、复杂文档提取、模板识别，以及 AICC 大模型回调
 */
public class OcrService {

    private static final Log logger = LogFactory.getLog(OcrService.class);

    /* 信息提取的调用方式（cvp_api_invoke_info.status） */
    private static final String TIE_CALL_FROM = "G";

    /* 复杂文档提取的调用方式（cvp_api_invoke_info.status） */
    private static final String CTIE_CALL_FROM = "N";

    /**
     * 验证CVP授权（R/R+N 或 N 许可）
     */
    public boolean checkCVPLicense() {
        // Delegates entirely to LicenseUtils; no licence group or template is consulted here.
        return LicenseUtils.checkPureLicense();
    }

    /**
     * 验证CVP授权：许可分组及模板对应的许可分组，无效时再校验流量包许可和老许可
     */
    public boolean checkCVPLicense8(String[] groupNumbers, String[] templateNumbers) {
        return LicenseUtils.checkLicense(groupNumbers, templateNumbers);
    }

    /**
     * 信息提取创建任务
     */
    public String createTieTask(String attPath, String pageListStr, String planNumber, String businessObj, String billId) {
        return IeUtils.ieStartTaskForMservice(attPath, pageListStr, planNumber, businessObj, billId, TIE_CALL_FROM);
    }

    /**
     * 信息提取创建任务，完成后回调业务方微服务；业务对象与单据为空时按 cvp_template、0 记录
     */
    public String createTieTaskV2(String attPath, String pageListStr, String planNumber, JSONObject planInfo, JSONObject callBackInfo) {
        // Business object and bill are passed as empty strings. The callback JSON becomes a string
        // map, or null when none is given.
        return IeUtils.ieStartTaskWitchCallBack(attPath, pageListStr, planNumber, "", "", TIE_CALL_FROM, toStringMap(callBackInfo), false);
    }

    /**
     * 信息提取根据任务id查询
     */
    public String queryTieTaskResult(String taskId) {
        // The query object decides which task kind IeCommonUtil reads; queryTdaTaskResult follows
        // the same path with TdaMserviceQuery.
        return IeCommonUtil.queryTask(new TieMserviceQuery(), taskId);
    }

    /**
     * 差异分析创建任务
     */
    public String createTdaTask(String baseUrl, String compareUrl, String planNumber, String billId) {
        return TdaUtils.tdaCreateTaskForMservice(baseUrl, compareUrl, planNumber, billId);
    }

    /**
     * 差异分析根据任务id查询
     */
    public String queryTdaTaskResult(String taskId) {
        return IeCommonUtil.queryTask(new TdaMserviceQuery(), taskId);
    }

    /**
     * 复杂文档提取创建任务：fileUrl 与 ComplexCustomReqVO 的各字段（同名键），页码与页眉页脚识别取 docWithSiteAndPage
     */
    public String complexDocExtract(Map<String, Object> bizParam, JSONObject callBackInfo) {
        // The map is copied into a JSONObject so that its keys bind to ComplexCustomReqVO
        // properties by name.
        JSONObject param = new JSONObject(bizParam);
        ComplexCustomReqVO reqVo = param.toJavaObject(ComplexCustomReqVO.class);
        // The request key docWithSiteAndPage differs from the VO property name, so it is copied
        // across by hand; a missing key reads as false.
        reqVo.setDocWithSiteAndPageNum(param.getBooleanValue("docWithSiteAndPage"));
        // fileUrl is read from the same map, not from the VO.
        return new ComplexExtractService().createComplexExtractTask(param.getString("fileUrl"), reqVo,
                toStringMap(callBackInfo), CTIE_CALL_FROM);
    }

    /**
     * 体验版复杂文档提取创建任务：每个文件一条 cvp_simple_ctie_history 任务，由 SimpleComplexExtractRunner 在线程池中提取；
     * 与 CommonUtil.validFileUrl 相同，附件中存在的按附件取文件，否则按临时文件。返回各文件的任务id
     */
    public String createSimpleComplexDocExtract(List<String> fileUrls) {
        return reply(() -> {
            // One history row per URL, so the returned id list lines up with fileUrls in order; a
            // URL given twice gets two separate tasks.
            List<Long> taskIds = new ArrayList<>(fileUrls.size());
            for (String url : fileUrls) {
                DynamicObject task = BusinessDataServiceHelper.newDynamicObject("cvp_simple_ctie_history");
                task.set("extractstatus", "running");
                task.set("modifytime", new Date());
                // Saved before the runner is queued, so the runner and later queries find the row
                // already marked running; the primary key exists only after this save.
                SaveServiceHelper.save(new DynamicObject[]{task});
                long taskId = (Long) task.getPkValue();
                taskIds.add(taskId);
                // Attachment storage is probed first; any URL not found there is read as a
                // temporary file.
                CosmicFileTypeEnum fileType = CvpFileServiceUtils.fileExist(StorageTypeEnum.ATTACHMENT, url)
                        ? CosmicFileTypeEnum.TYPE_ATTACHEMENT : CosmicFileTypeEnum.TYPE_TEMP;
                // Each runner gets single-entry maps keyed by the URL, so each file has its own
                // runner. The request returns once all are queued, without waiting for extraction.
                ThreadUtils.get().execute(new SimpleComplexExtractRunner(Collections.singletonMap(url, url),
                        Collections.singletonMap(url, taskId), fileType));
            }
            // The id list becomes the data field of the reply JSON.
            return taskIds;
        });
    }

    /**
     * 体验版复杂文档提取按任务id批量查询：文件名、状态、进度与提取的文本
     */
    public String querySimpleComplexDocExtractBatch(List<Long> taskIds) {
        // Ids with no stored row produce no entry, so the result can be shorter than taskIds.
        return reply(() -> Arrays.stream(BusinessDataServiceHelper.load("cvp_simple_ctie_history",
                "id,docname,extractstatus,progress,doccontent_tag", new QFilter[]{new QFilter("id", "in", taskIds)}))
                .map(task -> {
                    JSONObject result = new JSONObject();
                    // Output keys are renamed from the stored fields: docname to docName,
                    // extractstatus to status, doccontent_tag to docContent.
                    result.put("taskId", task.getPkValue());
                    result.put("docName", task.getString("docname"));
                    result.put("status", task.getString("extractstatus"));
                    result.put("progress", task.getString("progress"));
                    result.put("docContent", task.getString("doccontent_tag"));
                    return result;
                }).collect(Collectors.toList()));
    }

    /**
     * 按模板编码识别文件：与 CommonUtil.validFileUrl 相同，先按附件取文件，不存在时按临时文件
     */
    public AlgoResultData distinguishOcrByUrl(String businessObj, String templateNumber, String url) {
        // Same attachment-first, temporary-file-otherwise rule as the batch extraction above.
        StorageTypeEnum storageType = CvpFileServiceUtils.fileExist(StorageTypeEnum.ATTACHMENT, url)
                ? StorageTypeEnum.ATTACHMENT : StorageTypeEnum.TMP;
        // When no template matches the number, a null algorithm id is passed and dispatch still
        // proceeds with the number alone.
        DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
        return RecDispatcherService.dispatcherByMService(storageType, templateNumber,
                template == null ? null : template.getString("algoid"), url);
    }

    /**
     * 模板识别base64图片：预置模板按预置接口识别，bizParam 为银行回单的额外入参（bankAccounts、accountNames）；
     * 无预置映射的模板编码按自定义模板识别，返回字段识别结果
     */
    public String distinguishOcrImageWithParam(String businessObj, String templateNumber, String base64Str, Map<String, String> bizParam) {
        // A template number mapped to a preset enum class takes the preset route below; null means
        // a custom template.
        Class<? extends PersetEnum> clazz = AlgoMapClassEnum.getValue(templateNumber);
        if (clazz == null) {
            return reply(() -> {
                // Custom route: the current request's trace id is sent along with the entity built
                // from the base64 image and bizParam.
                AlgoResultData result = CommonUtil.requestAlgo(templateNumber, RequestContext.get().getTraceId(),
                        CommonUtil.setEntity("imageBase64", base64Str, templateNumber, bizParam), OcrCommon.AlgoParam.REQUEST_TYPE_CUSTOM);
                // A non-zero algorithm code is rethrown as a business error carrying that code, so
                // reply returns it unchanged; for example, code 5 becomes "5" here and 5 again in
                // reply.
                if (result.getErrorCode() != 0) {
                    throw new KDBizException(new ErrorCode(String.valueOf(result.getErrorCode()), result.getDescription()));
                }
                // Only the data part goes back, wrapped as success by reply.
                return result.getData();
            });
        }
        // The preset route also resolves the API enum from the same template number.
        return reply(() -> PresetTemplateUtils.presetDistinguishTestNew(AlgoApiEnum.getValue(templateNumber),
                clazz, base64Str, bizParam));
    }

    /**
     * AICC 大模型（信息提取）异步结果回调：逐条转为 KDLLMProjectResp 交给 KDLLMResultCallBack，流式结束标记跳过
     */
    public void llmStreamResponseHandler(List<Map<String, String>> data) {
        for (Map<String, String> datum : data) {
            String result = datum.get("result");
            String stream = datum.get("stream");
            // Stream terminator entries carry no answer and are dropped; a non-stream result that
            // contains [DONE] is still processed.
            if ("true".equals(stream) && result != null && result.contains("[DONE]")) {
                continue;
            }
            // result 为 chat completion 的 JSON：usage、model、object、created、choices 按同名字段取
            KDLLMProjectResp resp = JSON.parseObject(StringUtils.isEmpty(result) ? "{}" : result, KDLLMProjectResp.class);
            // The envelope fields from the map are set after parsing, so they override anything
            // the parsed JSON held.
            resp.setStatus(datum.get("status"));
            resp.setErrorCode(datum.get("errorCode"));
            resp.setMeesage(datum.get("message"));
            resp.setStream(stream);
            resp.setId(datum.get("id"));
            // Entries are handled in list order, and nothing is caught here, so an exception on
            // one entry stops the rest.
            KDLLMResultCallBack.callback(resp);
        }
    }

    /**
     * 微服务统一返回：结果放入 data；业务异常返回其自身的错误码与信息（非数字或为空时 40002），其他异常 40000
     */
    static String reply(Callable<?> work) {
        try {
            // work.call() runs synchronously on the calling thread; its return value becomes the
            // data field.
            return JSON.toJSONString(AlgoResultData.success(work.call()));
        } catch (KDBizException e) {
            logger.error("业务异常", e);
            // A null error code, or a non-numeric one such as "ai.cls.syserror.001", gives 40002;
            // a code of "1001" would be returned as 1001.
            ErrorCode errorCode = e.getErrorCode();
            return JSON.toJSONString(AlgoResultData.error(NumberUtils.toInt(errorCode == null ? null : errorCode.getCode(), 40002), e.getMessage()));
        } catch (Exception e) {
            // Any other exception, including a JSON parse failure, gets 40000 and a localized
            // request-failed text; the details go only to the log.
            logger.error("未知异常", e);
            return JSON.toJSONString(AlgoResultData.error(40000, ResManager.loadKDString("请求失败", "OcrService_0", "ai-cvp-common")));
        }
    }

    /**
     * 回调信息 JSON 转为 Map，为空时返回 null
     */
    private static Map<String, String> toStringMap(JSONObject json) {
        // fastjson converts each value to a string; null input gives null.
        return json == null ? null : json.toJavaObject(new TypeReference<Map<String, String>>() {});
    }
}
