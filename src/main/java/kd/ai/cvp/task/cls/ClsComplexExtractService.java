/*
 * Starts a complex-document text extraction for one file of a classification history record and
 * records the outcome on that file's entry. getService returns a runnable bound to the history id,
 * classifier id, file id, path, page number and file type. When it runs, it loads the history and
 * finds the entry whose clsfileid equals the file id. It then picks the multimodal split service
 * or the plain extraction service from the history's LLM type and submits the request. On success
 * the entry gets the returned extraction id and a progress text. On failure it is set to error and
 * ClsUtils.ensureLic is called. The history is saved either way.
 */
package kd.ai.cvp.task.cls;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.ai.cvp.common.Enum.ClsType;
import kd.ai.cvp.core.ie.ComplexExtractService;
import kd.ai.cvp.core.ie.IComplexExtractService;
import kd.ai.cvp.core.ie.MultiLLMSplitService;
import kd.ai.cvp.entity.classifier.ClsFileTaskStatusEnum;
import kd.ai.cvp.entity.ie.ComplexCustomReqVO;
import kd.ai.cvp.utils.ClsUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @desc 自助分类服务-复杂文档提取 服务类
 */
public class ClsComplexExtractService implements ExtractService {

    @Override
    public Runnable getService(String taskId, long clsId, String fileId, String realPath, String pageNum, String fileType) {
        return new ClsComplexExtractService.ClsComplexExtractTask(taskId, clsId, fileId, realPath, pageNum, fileType);
    }

    public static class ClsComplexExtractTask implements Runnable {

        private static Log logger = LogFactory.getLog(ClsTemplateService.ClsTemplateExtract.class);

        private long clsId;
        private String taskId;
        private String fileId;
        private String realPath;
        private String pageNum;
        private String fileType;
        /**
         * Initialized on the thread that calls getService, so run logs the caller's trace id.
         */
        private RequestContext rc = RequestContext.get();

        private ClsComplexExtractTask(String taskId, long clsId, String fileId, String realPath, String pageNum, String fileType) {
            this.taskId = taskId;
            this.clsId = clsId;
            this.fileId = fileId;
            this.realPath = realPath;
            this.pageNum = pageNum;
            this.fileType = fileType;
        }

        @Override
        public void run() {
            logger.info("开始进行复杂文档文字提取，任务id：{}，组合识别器：{}，文件路径：{}，文件页数：{}，文件类型：{},traceId:{}",
                    taskId, clsId, realPath, pageNum, fileType, rc.getTraceId());
            // taskId is the history id and fileId an entry's clsfileid, and both must parse as
            // long. These parses sit outside the try, so a non-numeric value escapes run instead
            // of marking the entry as error. A missing history or entry leaves nothing saved.
            DynamicObject history = BusinessDataServiceHelper.loadSingle(Long.parseLong(this.taskId), "cvp_cls_history");
            if (history != null) {
                boolean isTest = history.getBoolean("istest");
                String clsLlmType = history.getString("llmclstype");
                String textExtractModel = history.getString("text_extract_model");
                DynamicObjectCollection entryentity = history.getDynamicObjectCollection("entryentity");  //分录
                if (entryentity != null && !entryentity.isEmpty()){
                    Optional<DynamicObject> any = entryentity.stream().filter((entry) -> entry.getLong("clsfileid") == Long.parseLong(this.fileId)).findAny();
                    if (any.isPresent()) {
                        DynamicObject fileTaskObj = any.get();
                        try {
                            // 决定文本提取 API 版本
                            String version = mapToTextExtractVersionTag(textExtractModel);
                            // The version tag from mapToTextExtractVersionTag is passed as the
                            // request's last argument.
                            ComplexCustomReqVO reqVO = new ComplexCustomReqVO(null, true, true, false, "markdown", version);
                            IComplexExtractService service = buildService(clsLlmType, realPath, reqVO);
                            String result = service.createComplexExtractTaskForCls();
                            // A null or empty response and a non-zero errorCode both become
                            // exceptions, so each reaches the catch that marks the entry as error.
                            // A non-zero errorCode uses the response's description as the message.
                            if (result == null || StringUtils.isEmpty(result)) {
                                throw new KDBizException(ResManager.loadKDString("创建复杂文档提取失败。", "ClsComplexExtractService_0", "ai-cvp-common"));
                            }
                            JSONObject jsonObject = JSON.parseObject(result);
                            if (jsonObject.getLong("errorCode") != 0) {
                                throw new KDBizException(jsonObject.getString("description"));
                            }
                            // This local is the extraction task id returned in data, not the
                            // history id in this.taskId. It must parse as long to be stored in
                            // extractid.
                            String taskId = jsonObject.getString("data");
                            fileTaskObj.set("extractid", Long.parseLong(taskId));
                            String progress = ResManager.loadKDString("开始进行复杂文档提取。", "ClsComplexExtractService_1", "ai-cvp-common");
                            // The progress text reflects the runtime class of the service built
                            // above: split processing or plain extraction.
                            if (service instanceof MultiLLMSplitService) {
                                progress = ResManager.loadKDString("开始进行文件切分处理。", "ClsComplexExtractService_2", "ai-cvp-common");
                            }
                            fileTaskObj.set("progress", progress);
                        } catch (Exception e) {
                            logger.error("创建复杂文档提取任务异常。", e);
                            fileTaskObj.set("status", ClsFileTaskStatusEnum.ERROR.getFileStatus());
                            fileTaskObj.set("progress", ResManager.loadKDString("创建复杂文档提取任务异常。", "ClsComplexExtractService_3", "ai-cvp-common"));
                            // Called with false on the failure path, together with the test flag
                            // and the history, classifier and file ids.
                            ClsUtils.ensureLic(false, isTest, this.taskId, this.clsId, this.fileId);
                        }
                        // Saved on both paths, persisting either extractid and progress or the
                        // error status.
                        SaveServiceHelper.update(history);
                    }
                }
            }
        }

        /**
         * An LLM type equal to ClsType.MULTI_LLM gets a MultiLLMSplitService with the split
         * callback. Every other value, null included since Objects.equals is used, gets a
         * ComplexExtractService with the complex callback. Both get the same path, request and
         * call-from value.
         */
        private IComplexExtractService buildService(String clsLlmType, String realPath, ComplexCustomReqVO reqVO) {
            IComplexExtractService service;
            if (Objects.equals(clsLlmType, ClsType.MULTI_LLM.getType())) {  //多模大模型
                service = new MultiLLMSplitService(1, Arrays.asList(1, 2, 3, 4, 5));
                service.setCallbackMap(getLLMSplitCallBackMap());
            } else {  // 复杂文档提取
                service = new ComplexExtractService();
                service.setCallbackMap(getCallBackMap());
            }
            service.setRealPath(realPath);
            service.setReqVO(reqVO);
            service.setCallFrom("N");
            return service;
        }

        /**
         * Null or empty gives v1 and only the v2 model name gives v2. Any other value, such as a
         * name ending in v3, falls through to v1.
         */
        private String mapToTextExtractVersionTag(String textExtractModel){
            if(StringUtils.isEmpty(textExtractModel)) return "v1";
            switch(textExtractModel){
                case "kingdee_fileextract_v2" : return "v2";
                case "kingdee_fileextract_v1" :
                default: return "v1";
            }
        }

        /**
         * This map and the split map share app, cloud and service entries and differ only in
         * bizCallBackMethod. A new map is built on each call.
         */
        private Map<String, String> getCallBackMap() {
            Map<String, String> callbackMap = new HashMap<>();
            callbackMap.put("bizAppId", "ai");
            callbackMap.put("bizCloudId", "cvp");
            callbackMap.put("bizCallBackService", "OcrClassifierService");
            callbackMap.put("bizCallBackMethod", "complexTieCallBack");
            return callbackMap;
        }

        private Map<String, String> getLLMSplitCallBackMap() {
            Map<String, String> callbackMap = new HashMap<>();
            callbackMap.put("bizAppId", "ai");
            callbackMap.put("bizCloudId", "cvp");
            callbackMap.put("bizCallBackService", "OcrClassifierService");
            callbackMap.put("bizCallBackMethod", "clsMultiSplitCallBack");
            return callbackMap;
        }

        /**
         * run reads these fields when it executes, so a setter called before then changes which
         * history, file or path it uses. pageNum and fileType are only logged.
         */
        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public long getClsId() {
            return clsId;
        }

        public void setClsId(long clsId) {
            this.clsId = clsId;
        }

        public String getFileId() {
            return fileId;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public String getRealPath() {
            return realPath;
        }

        public void setRealPath(String realPath) {
            this.realPath = realPath;
        }

        public String getPageNum() {
            return pageNum;
        }

        public void setPageNum(String pageNum) {
            this.pageNum = pageNum;
        }

        public String getFileType() {
            return fileType;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }
    }

}
