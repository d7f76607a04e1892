/*
 * Runs a large-model classification job for one file of a classification history record, off the
 * calling thread. asyncStartClassifyLLMTask hands a ClassifyLLMRunnable to a pool. run loads the
 * cvp_cls_history record and picks a prompt template by classification type. It also turns the
 * cvp_cls_info template entries into a catalog of document types. getLLMModelAndPromptV2 then
 * chooses the model and the final prompt, doCreateLLMTask builds the request, and doReqLLM sends
 * it to either CommonUtil.createLLMTask or the aicc AiccService. The returned task id or the
 * failure is written onto the file's entry row, and a history that was loaded is saved in either
 * case.
 */
package kd.ai.cvp.task.cls;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.ClsType;
import kd.ai.cvp.entity.classifier.ClsFileTaskStatusEnum;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.utils.ClsUtils;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.IeCommonUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.util.StringUtils;

/**
 * 大模型分类任务相关类
 */
public class ClsLLMTaskService {
    private final static Log logger = LogFactory.getLog(ClsLLMTaskService.class);

    /**
     * 异步调用大模型分类
     *
     * @param taskId
     * @param fileId
     */
    public static void asyncStartClassifyLLMTask(String taskId, long fileId){
        logger.info("开始调用大模型分类功能：任务id:{},文件id:{}",taskId, fileId);
        ThreadPool threadPool = ThreadUtils.get();

        // The caller's RequestContext is passed with the job so the worker thread runs under the
        // same request context. This method returns at once, and the outcome is visible only on
        // the saved history record.
        threadPool.execute(new ClassifyLLMRunnable(taskId, fileId), RequestContext.get());
    }



    /**
     * 分类线程任务
     */
    public static class ClassifyLLMRunnable implements Runnable {
        /**
         * Holds the cvp_cls_history primary key as a string; run and doCreateLLMTask parse it with
         * Long.parseLong, so a non-numeric value fails inside run's try block.
         */
        private String taskId;
        /**
         * Matched against each entry row's clsfileid to find the row this job works on.
         */
        private long fileId;
        /**
         * Map keys shared by the prompt builders and doCreateLLMTask; the same maps also carry
         * "imageTokenLen" and "clsType" under literal keys.
         */
        private static final String KEY_SERVICE = "service"; // 模型编码key
        private static final String KEY_PROMPT = "prompt"; // 提示词key

        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public long getFileId() {
            return fileId;
        }

        public void setFileId(long fileId) {
            this.fileId = fileId;
        }

        /**
         * Private, so instances come only from asyncStartClassifyLLMTask.
         */
        private ClassifyLLMRunnable(String taskId, long fileId) {
            this.taskId = taskId;
            this.fileId = fileId;
        }

        private static final Log logger = LogFactory.getLog(ClassifyLLMRunnable.class);

        @Override
        public void run() {
            // Declared outside the try so the catch block can mark the row as failed and the final
            // save can persist whatever was changed.
            DynamicObject fileTask = null;
            DynamicObject history = null;
            DynamicObject clsInfo = null ;
            boolean isTest = false;
            try {
                logger.info("开始进行大模型分类任务");
                // 大模型使用的最大输出TOKEN数
                int maxOutputTokens = 500;

                // 修改的entryentity
                ORM orm = ORM.create();
                QFilter qFilter = new QFilter("id","=",Long.parseLong(taskId));
                // If no record matches, history is null and the next line throws; the catch then
                // has neither clsInfo nor fileTask, and nothing is saved.
                history = orm.queryOne(
                        "cvp_cls_history", new QFilter[]{qFilter});
                String llmClstype = history.getString("llmclstype");
                if(StringUtils.isEmpty(llmClstype)) {
                    llmClstype = ClsType.LLM.getType(); // 默认走text分类
                }
                // 根据分类方式获取不同的prompt模版
                String promptNumber = "classify_llm_prompt";
                boolean supportMix = false;
                // Text classification (the default when llmclstype is empty) uses
                // classify_llm_prompt. Multimodal uses classify_kd_multi_llm_prompt only when
                // supportmix is set and llmnumber is kingdee_multi_llm; otherwise it uses
                // classify_multi_llm_prompt.
                if(llmClstype.equals(ClsType.MULTI_LLM.getType())){
                    supportMix = history.getBoolean("supportmix");
                    String multiLLMNumber = history.getString("llmnumber");
                    if(supportMix && "kingdee_multi_llm".equals(multiLLMNumber)){
                        promptNumber = "classify_kd_multi_llm_prompt";
                    }else{
                        promptNumber = "classify_multi_llm_prompt";
                    }
                }
                // 提示词模版
                String classifyPrompt = IeCommonUtils.getLLMConfigPrompt(promptNumber);
                // Read after the template lookup, so a failure in getLLMConfigPrompt reaches the
                // catch with isTest still false and clsInfo still null.
                isTest = history.getBoolean("istest"); // 是否试运行状态
                String llmNumber = history.getString("llmnumber"); // 所选的大模型编码
                DynamicObjectCollection entryentity = history.getDynamicObjectCollection("entryentity");
                // From here on clsInfo is set, so any later exception also triggers the
                // ClsUtils.ensureLic call in the catch block.
                clsInfo = history.getDynamicObject("clsinfo");
                // 装载分类配置
                QFilter pkFilter = new QFilter("id","=",clsInfo.getPkValue());
                DynamicObject templateInfos = BusinessDataServiceHelper.loadSingle("cvp_cls_info",
                        "id,template_infos,template_infos.seq,template_infos.doctypename,template_infos.clsdesc",
                        new QFilter[]{pkFilter});

                // One catalog line per template entry, each ending in a newline; see
                // getPromptByTemplate for the two formats.
                String clsPromptParam = buildPromptParam(templateInfos.getDynamicObjectCollection("template_infos"),
                        supportMix);

                // Only the first row with this clsfileid is used. If none matches, no model task
                // is created, no row changes, and the history is still saved.
                List<DynamicObject> fileTaskList = entryentity.stream().filter(
                        entry -> entry.getLong("clsfileid") == fileId).collect(Collectors.toList());

                // 封装参数 调用大模型分类
                if(!fileTaskList.isEmpty()){
                    fileTask = fileTaskList.get(0) ;
                    String filename = fileTask.getString("filename");
                    // Holds plain text for text classification; for multimodal it must be a JSON
                    // array of ConversionAlgoInfo, which doCreateLLMTask parses.
                    String docContent = fileTask.getString("filecontent_tag");
                    Map<String, String> modelMap =
                            getLLMModelAndPromptV2(classifyPrompt, clsPromptParam, docContent,llmClstype,
                                llmNumber,maxOutputTokens);
                    // Adds the classification type to the map so doCreateLLMTask can choose
                    // between text and multimodal request parameters.
                    modelMap.put("clsType", llmClstype);
                    // Returns the created task id or throws KDBizException, which routes control
                    // to the catch block.
                    String llmTaskId = doCreateLLMTask(modelMap, docContent,maxOutputTokens);
                    logger.info("创建大模型分类任务成功，任务id：{},文件id:{}",llmTaskId,fileTask.getPkValue().toString());
                    fileTask.set("progress", ResManager.loadKDString(String.format("文件%s开始大模型分类。"
                            , filename), "ClsLLMTaskService_1", "ai-cvp-common", new Object[0]));
                    // 记录模型识别任务id
                    fileTask.set("llmclsid", Long.parseLong(llmTaskId));
                }
            } catch (Exception e) {
                logger.error("处理异常", e);
                /* 判断使用量 */
                if(clsInfo != null && taskId != null && fileId != 0L){
                    // Runs only when the classification config, the task id and a non-zero file id
                    // are all known.
                    ClsUtils.ensureLic(false, isTest, taskId, clsInfo.getPkValue(), String.valueOf(fileId));
                }
                if (fileTask != null) {
                    fileTask.set("status", ClsFileTaskStatusEnum.ERROR.getFileStatus());
                    // The exception's message becomes the row's progress text; the localized
                    // fallback is used only when the message is empty.
                    fileTask.set("progress", StringUtils.isNotEmpty(e.getMessage())
                            ? e.getMessage()
                            : ResManager.loadKDString("大模型提取任务创建失败。",
                            "ClsLLMTaskService_2", "ai-cvp-common", new Object[0]));
                }
            }

            if (history != null) {
                // Persists the row changes made by either the success path (progress, llmclsid) or
                // the failure path (status, progress).
                SaveServiceHelper.update(history);
            }
        }

        /**
         * 创建大模型识别任务
         * @param modelMap 大模型编码、提示词、大模型所需参数
         */
        private String doCreateLLMTask(Map<String, String> modelMap, String docContent, int maxOutputTokens) {
            String clsType = modelMap.get("clsType"); // 分类方式
            String prompt = modelMap.get("prompt"); // 提示词
            String serviceNumber = modelMap.get("service"); // 模型编码
            Map<String, Object> params = null;
            // For any other clsType params stays null and is passed to doReqLLM as null.
            if(clsType.equals(ClsType.LLM.getType())) {
                // 文本分类
                params = CommonUtil.buildReqParam(prompt, 0,false);
            }else if(clsType.equals(ClsType.MULTI_LLM.getType())){
                // 多模态分类
                List<ConversionAlgoInfo> images = JSON.parseArray(docContent, ConversionAlgoInfo.class);
                // Always present for multimodal maps from getLLMModelAndPromptV2; it is "0" when
                // no context length was found, and parseInt then passes 0.
                String imageTokenLen = modelMap.get("imageTokenLen");
                images = CommonUtil.transferUrl(images, false, 1024*1024L);
                params = CommonUtil.buildMultiParam(prompt, images, Integer.parseInt(imageTokenLen),
                                    maxOutputTokens, false,serviceNumber);
            }

            long taskIdLong = Long.parseLong(taskId);
            Map<String, String> resultMap = doReqLLM(serviceNumber, taskIdLong, params);

            String errorCode = "";
            String message = "";
            if(resultMap != null) {
                // Success is signalled only by the string "0" under errorCode; the returned "id"
                // is what run parses as the model task id.
                if("0".equals(resultMap.get("errorCode"))) { // 调用aicc创建任务成功
                    return resultMap.get("id");
                }else{
                    errorCode = resultMap.get("errorCode");
                    message = resultMap.get("message");
                    logger.error("error:{},message:{}",errorCode,message);
                }
            }else{
                logger.error("调用aicc创建任务失败。");
                // A null reply from either call path is reported with this fixed code and a
                // localized message.
                errorCode = "403001";
                message = ResManager.loadKDString("大模型任务创建失败,请联系管理员检查。",
                        "ClsLLMTaskService_3", "ai-cvp-common", new Object[0]);
            }

            // Reached for both a non-"0" errorCode and a null reply, so this method never returns
            // normally on failure.
            throw new KDBizException(new ErrorCode(errorCode,message),new Object[0]);
        }

        /**
         * 调用服务，请求大模型
         *
         * @param serviceNumber 模型编码
         * @param taskId   任务id
         * @param params   请求参数
         * @return Map
         */
        private Map<String, String> doReqLLM(String serviceNumber, long taskId, Map<String, Object> params) {
            Map<String, String> resultMap = null;
            // Matched case-insensitively, so any casing of kingdee_multi_llm goes to
            // CommonUtil.createLLMTask and everything else goes to the aicc service.
            if ("kingdee_multi_llm".equalsIgnoreCase(serviceNumber)) {
                resultMap = CommonUtil.createLLMTask(params,  taskId,"cls");
            }else {
                //组合识别器模型调用
                Map<String, String> classifyCallbackMap = CommonUtil.buildCallCBackParamForClassify(false);
                // The service receives three positional arguments: the callback map, the model
                // code, and the request parameters already serialized to a JSON string.
                Object[] objects = new Object[]{classifyCallbackMap, serviceNumber, JSON.toJSONString(params)};
                String paramsStr = JSON.toJSONString(objects);
                String paramStrShort = "";
                if(StringUtils.isNotEmpty(paramsStr)) {
                    // Only the first 1000 characters are logged, but the full length is logged
                    // alongside.
                    paramStrShort =  paramsStr.length() > 1000 ? paramsStr.substring(0, 1000) : paramsStr;
                }
                logger.info("组合识别器大模型分类-aicc调用参数：{},参数长度：{}",paramStrShort, StringUtils.isNotEmpty(paramsStr) ? paramsStr.length() : 0);
                resultMap = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc",
                        "AiccService", "asyncService", objects);
            }

            return resultMap;
        }

        /**
         * 大模型、提示词组装
         *
         * @param classifyPrompt 提示词模板
         */
        private Map<String, String> getLLMModelAndPromptV2(String classifyPrompt, String clsPromptParam, String docContent,
                String llmClsType, String llmNumber, int maxOutputTokens) {
            Map<String, String> map = new HashMap<>();
            // 未配置大模型编码时使用默认模型
            if(StringUtils.isEmpty(llmNumber)) {
                // With no model configured, DOUBAO_PRO is assumed. Because of the next check, it
                // never triggers a context-length lookup.
                llmNumber = "DOUBAO_PRO";
            }
            int contextLength = 0; // 默认不传入长度。
            String serviceNumber = "";
            // Only models other than DOUBAO_PRO and kingdee_multi_llm get a context length from
            // CommonUtil.getLLMInfo and are sent under their own code. For those two,
            // serviceNumber stays empty unless a later branch sets it.
            if (!"DOUBAO_PRO".equals(llmNumber) && !"kingdee_multi_llm".equals(llmNumber)) {
                contextLength = CommonUtil.getLLMInfo(llmNumber);
                serviceNumber = llmNumber;
            }
            int imageTokenLen = 0;

            if(llmClsType.equals(ClsType.LLM.getType())){
                // 文本分类
                if (contextLength > 0) {
                    // 获取提示词长度
                    int promptLen = contextLength - maxOutputTokens;
                    map = buildOtherLLMParam(classifyPrompt, clsPromptParam, docContent, promptLen);
                    map.put(KEY_SERVICE, serviceNumber);
                } else {
                    // 按提示词长度选择默认模型
                    map = getLLMModelAndPrompt(classifyPrompt, clsPromptParam, docContent);
                }
            }else if(llmClsType.equals(ClsType.MULTI_LLM.getType())){
                // 多模态分类
                String prompt = String.format(classifyPrompt, clsPromptParam);
                if("kingdee_multi_llm".equalsIgnoreCase(llmNumber)) { // 使用kingdee多模态大模型
                    contextLength = (int)CommonUtil.getCvpKDLLMContextLength();
                    serviceNumber = llmNumber;
                }
                if (contextLength > 0) {
                    // 计算图片可用token长度
                    imageTokenLen = contextLength - maxOutputTokens - prompt.length();
                }

                map.put(KEY_PROMPT, prompt);
                map.put(KEY_SERVICE, serviceNumber);
                map.put("imageTokenLen", String.valueOf(imageTokenLen));
                logger.info("分类模型编码:{},大模型输入输出总长度:{}",serviceNumber,contextLength);
            }

            return map;
        }

        /**
         * 构建指定大模型的提示词参数
         *
         * @param docContent 文档内容
         * @return Map
         */
        private Map<String, String> buildOtherLLMParam(String classifyPrompt, String clsPromptParam, String docContent, int promptLen) {
            Map<String, String> map = new HashMap<>(10);
            // The text template takes two arguments, in this order: the type catalog, then the
            // document content.
            String prompt = String.format(classifyPrompt, clsPromptParam, docContent);
            if (promptLen > 0) {
                if (prompt.length() > promptLen) {
                    logger.info("长度超过模型可用上下文长度,截取待分类内容");
                    // Formatting with empty content measures the fixed part of the prompt, which
                    // is what remains when the document is dropped entirely.
                    String format = String.format(classifyPrompt, clsPromptParam, "");
                    if (promptLen <= format.length()) {
                        throw new KDBizException(new ErrorCode("ai.cvp.prompt_exceed_limits",
                                ResManager.loadKDString("上下文长度过小，无法正常提取。",
                                        "ClsLLMTaskService_4", "ai-cvp-common", new Object[0])), new Object[0]);
                    }
                    // 文档内容长度 = 模型可用提示词长度 - 无文档内容的提示词长度
                    docContent = docContent.substring(0, promptLen - format.length());
                    prompt = String.format(classifyPrompt, clsPromptParam, docContent);
                }
                map.put("prompt", prompt);
            }
            return map;
        }

        private Map<String, String> getLLMModelAndPrompt(String classifyPrompt, String clsPromptParam, String docContent) {
            Map<String, String> map = new HashMap<>();
            String prompt = String.format(classifyPrompt, clsPromptParam, docContent);
            int length = prompt.length();
            // Up to 25000 characters uses DOUBAO_PRO_32K, below 110000 uses DOUBAO_PRO_128K, and
            // longer prompts are cut to 110000 and also use the 128K model.
            if (length <= 25000) {  // 普通模型，输入25K
                map.put(KEY_PROMPT, prompt);
                map.put(KEY_SERVICE, "DOUBAO_PRO_32K");
            } else if (length < 110000) { // 长字符模型，输入110K
                map.put(KEY_PROMPT, prompt);
                map.put(KEY_SERVICE, "DOUBAO_PRO_128K");
            } else {
                logger.info("长度超过110k,截取待提取内容");

                String format = String.format(classifyPrompt, clsPromptParam, "");
                // Example: a 2000-character fixed part and a 150000-character document keep 108000
                // document characters, so the prompt is exactly 110000 long.
                docContent = docContent.substring(0, 110000 - format.length());
                prompt = String.format(classifyPrompt, clsPromptParam, docContent);
                map.put(KEY_PROMPT, prompt);
                map.put(KEY_SERVICE, "DOUBAO_PRO_128K");
            }

            // Logs the complete prompt, including document content.
            logger.info("提示词：{}", prompt);
            return map;
        }

        /**
         * 构建模型配置的分类文件类型及其条件
         *
         * @param templateInfos 模型配置
         */
        private String buildPromptParam(DynamicObjectCollection templateInfos, boolean supportMix) {
            StringBuilder sb = new StringBuilder();
            for (DynamicObject templateInfo : templateInfos) {
                String docTypeName = templateInfo.getString("doctypename"); // 文件类型
                String clsDesc = templateInfo.getString("clsdesc"); // 分类依据
                int seq = templateInfo.getInt("seq"); // 类型编码
                logger.info("seq:{},doctypename:{}",seq, docTypeName);

                // Entries are appended in the collection's order, and each one ends with a line
                // break.
                sb.append(getPromptByTemplate(supportMix, docTypeName, seq, clsDesc))
                        .append("\n");
            }

            return sb.toString();
        }

        private String getPromptByTemplate(boolean supportMix, String docTypeName, int seq, String clsDesc) {
            String promptStr = "";
            if(supportMix) {
                // 支持混合分类时的提示词格式
                promptStr = String.format("- %s（%s）：%s",docTypeName,"编号:L000"+seq,clsDesc);
            }else {
                // Example: seq 2 gives "2、文件类型2：name，类型编码：2，分类依据：desc", with the sequence number
                // used as the type code.
                promptStr = String.format("%d、文件类型%d：%s，类型编码：%d，分类依据：%s", seq,seq,docTypeName,seq,clsDesc);
            }
            return promptStr;
        }
    }
}
