package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import kd.ai.cvp.common.Enum.MultiLLMTypeEnum;
import kd.ai.cvp.entity.KDLLMTask;
import kd.ai.cvp.entity.ie.MultiDetailEnum;
import kd.ai.cvp.entity.ie.MultiImageUrlVO;
import kd.ai.cvp.entity.ie.MultiModelParamVO;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.task.KDLLMService;
import kd.ai.cvp.task.TaskQueueService;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class CommonUtil {

	private final static Log logger = LogFactory.getLog(CommonUtil.class);

	/**
	 * 异步调用LLM服务
	 *
	 * @param serviceNumber 模型名称
	 * @param taskId        任务id
	 * @param params        入参
	 * @return 结果
	 */
	private static Map<String, String> doReqLLM(String serviceNumber, long taskId, Map<String, Object> params) {
		Map<String, String> resultMap = null;
		// kingdee_multi_llm goes to the local task queue, always as an "ie" task, instead of the
		// AICC async call with a callback.
		if ("kingdee_multi_llm".equalsIgnoreCase(serviceNumber)) {
			resultMap = createLLMTask(params, taskId, "ie");
		} else {
			// 1. 构建回调函数相关
			Map<String, String> callbackMap = buildCallBackParam();
			// 2. 调用LLM
			Object[] objects = new Object[]{callbackMap, serviceNumber, JSON.toJSONString(params)};
			String paramsStr = JSON.toJSONString(objects);
			// Only the first 1000 characters are logged, to keep large request bodies out of the
			// log.
			logger.info("aicc调用参数：{},参数长度：{}", StringUtils.isNotEmpty(paramsStr) ? paramsStr.substring(0, Math.min(1000, paramsStr.length())) : "",
					StringUtils.isNotEmpty(paramsStr) ? paramsStr.length() : 0);
			String cloudId = "ai";
			String appId = "aicc";
			String serviceName = "AiccService";
			String methodName = "asyncService";
			resultMap = (Map<String, String>) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName,
					methodName, objects);
		}
		return resultMap;
	}

    /**
     * 创建并提交kdllm任务
     * @param params
     * @param taskId
     * @param taskType
     * @return
     */
	public static Map<String, String> createLLMTask(final Map<String, Object> params, final long taskId, String taskType){
		// 必要参数为空,报错
		if(params == null || params.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("必要参数为空,请求失败。", "CommonUtil_301", "ai-cvp-common", new Object[0]));
		}
		logger.info("begin save kdllm task ;taskid:{}",new Object[]{taskId});
		// 保存task
		Map<String, Object> map = params;
		Object stream = map.get("stream");
		Map<String, String> errorMap = new HashMap<>(16);

		// The task row is saved before submission, so a failed submission still leaves a stored
		// task in status "create".
		DynamicObject obj = saveTask(params,taskType,taskId);
		long kdllmTaskId = obj.getLong("id");
		Date createtime = obj.getDate("createtime");
		// Success is assumed first; the failure branch below overwrites the code and removes the
		// id.
		errorMap.put("errorCode","0");
		errorMap.put("id",String.valueOf(kdllmTaskId));

		// 提交
		KDLLMTask kdllmTask = new KDLLMTask();
		kdllmTask.setId(kdllmTaskId);
		kdllmTask.setCreateTime(createtime);
		// params must contain a "stream" key; a missing key throws a NullPointerException here,
		// after the task row is already saved.
		kdllmTask.setStream(Boolean.parseBoolean(stream.toString()));
		KDLLMService kdllmService = new KDLLMService(kdllmTask);

		TaskQueueService.initialize(5, 1000);
		TaskQueueService instance = TaskQueueService.getInstance();
		instance.start();
		boolean createTaskFlag = false;
		try {
			// A false result or an interruption leaves createTaskFlag false, which turns the reply
			// into error 500 without an id.
			createTaskFlag = instance.submitTask(kdllmService,1L, TimeUnit.HOURS);
		} catch (InterruptedException e) {
			logger.error("创建任务异常",e);
		}

		if(!createTaskFlag){
			errorMap.put("errorCode","500");
			errorMap.put("message", ResManager.loadKDString("创建任务失败，请联系管理员。", "CommonUtil_302", "ai-cvp-common", new Object[0]));
			errorMap.remove("id");
		}
		return errorMap;
	}

	private static DynamicObject saveTask(Map<String,Object> params,String taskType,long taskId){
		DynamicObject kdllmObj = BusinessDataServiceHelper.newDynamicObject("cvp_ie_kdllm_task");
		// The id is set before the code rule is resolved, so the object is complete when the bill
		// number is generated.
		long id = DB.genLongId("cvp_ie_kdllm_task");
		kdllmObj.set("id", id);
		final CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(kdllmObj.getDataEntityType().getName(), kdllmObj, null);
		kdllmObj.set("billno",CodeRuleServiceHelper.getNumber(codeRule, kdllmObj));
		// Any taskType other than "ie" is recorded against the classification history form.
		kdllmObj.set("formid","ie".equalsIgnoreCase(taskType)?"cvp_ie_history":"cvp_cls_history");
		kdllmObj.set("taskid",taskId);
		kdllmObj.set("billstatus","A");
		Date date = new Date();
		kdllmObj.set("createtime",date);
		kdllmObj.set("modifytime",date);
		kdllmObj.set("auditdate",date);
		kdllmObj.set("creator", RequestContext.get().getCurrUserId());
		kdllmObj.set("taskstatus","create");
		kdllmObj.set("tasktype", taskType);
		kdllmObj.set("requestbody_tag", JSON.toJSONString(params));
		kdllmObj.set("callbackstatus",false);
		SaveServiceHelper.save(new DynamicObject[]{kdllmObj});
		return kdllmObj;
	}

	/**
     * 构建多模态模型参数
     * @param prompt prompt文本
     * @param imageObjs 图片信息
     * @param imageTokenLen 图片可使用token数
     * @param maxTokens 最大输出数
     * @param streamResp 是否流式返回
     * @param serviceNumber pmm编码
     * @return 多模态模型参数
     */
    public static Map<String, Object> buildMultiParam(String prompt, Object imageObjs, int imageTokenLen, int maxTokens, boolean streamResp, String serviceNumber) {
        // A non-positive image budget is rejected even when no images are passed.
        if(prompt == null || imageTokenLen <= 0){
            throw new KDBizException(ResManager.loadKDString("必要参数为空，请核实后再试。", "CommonUtil_191", "ai-cvp-common", new Object[0]));
        }
        Map<String,Object> map = new HashMap<>(10);
        map.put("stream",streamResp);
        if ("kingdee_multi_llm".equalsIgnoreCase(serviceNumber)) {
	        // kingdee_multi_llm always runs without streaming, whatever streamResp says.
	        map.put("stream", false);
	        map.put("model", getCvpKDVLLLMModelValue());
	        map.put("temperature", 0.0);
        }
        List<Map<String,Object>> maps = new ArrayList<>(2);
        Map<String,Object> systemMap = new HashMap<>(2);
        systemMap.put("role","system");
        systemMap.put("content","You are a helpful assistant.");
        maps.add(systemMap);
        Map<String,Object> userMap = new HashMap<>(10);
        userMap.put("role","user");
        List<MultiModelParamVO> multiModelParamVOS = new ArrayList<>(16);
        MultiModelParamVO textVo = new MultiModelParamVO();
        textVo.setType(MultiLLMTypeEnum.TEXT.getType());
        textVo.setText(prompt);
        multiModelParamVOS.add(textVo);

        if(imageObjs != null){
            // The caller must pass a List of ConversionAlgoInfo; any other type fails at the cast
            // or during iteration.
            List<ConversionAlgoInfo> images = (List<ConversionAlgoInfo>) imageObjs;
            //按图片页码排序
            images = images.stream().sorted(Comparator.comparingInt(ConversionAlgoInfo::getPageNum)).collect(Collectors.toList());
            int len = imageTokenLen;
            int concatCount = 0;
            boolean isKDLLM = "kingdee_multi_llm".equalsIgnoreCase(serviceNumber);
            for(ConversionAlgoInfo image : images){
                int imageToken = image.getTokens();
                if (!isKDLLM) {
	                MultiDetailEnum detailType = MultiDetailEnum.getCurrentMultiDetail();
	                // For models other than kingdee_multi_llm, each image is charged at most the
	                // current detail level's minimum. With 1200 tokens and a minimum of 800, 800
	                // is charged.
	                imageToken   = CommonUtil.getMinToken(imageToken, detailType);
                }
                len = len - imageToken;
                // Stops at the first image that does not fit, so later smaller images are never
                // tried. With a budget of 1000 and costs 400, 500, 300, the first two are added
                // and the loop ends at -200.
                if(len < 0){
                    break;
                }
                concatCount++;
                String previewPath =  image.getPreviewPath();
                MultiModelParamVO multiModelParamVO = new MultiModelParamVO();
                multiModelParamVO.setType(MultiLLMTypeEnum.IMAGE_URL.getType());
                MultiImageUrlVO multiImageUrlVO = new MultiImageUrlVO();
                multiImageUrlVO.setUrl(previewPath);
                if (!isKDLLM) {
	                MultiDetailEnum detailType = MultiDetailEnum.getCurrentMultiDetail();
	                multiImageUrlVO.setDetail(detailType.getDetail());
                }
                multiModelParamVO.setImage_url(multiImageUrlVO);
                multiModelParamVOS.add(multiModelParamVO);
            }
            // After a break, len already includes the image that did not fit, so the logged used
            // value counts it too: 1200 in the example above.
            logger.info("【多模态图片拼接】总数:{},拼接:{},预算:{},已用:{}",images.size(),concatCount,imageTokenLen,imageTokenLen - len);
        }
        userMap.put("content",multiModelParamVOS);
        maps.add(userMap);
        map.put("messages",maps);
        map.put("max_tokens", maxTokens);

        // Usage reporting is only requested when streaming, since only the streamed reply needs it
        // asked for.
        boolean isStream = (boolean)map.get("stream");
        if (isStream){
            JSONObject tokenUsage = new JSONObject();
            tokenUsage.put("include_usage",true);
            map.put("stream_options",tokenUsage);
        }
        return map;
    }

    /**
     * 比较图片使用token大小,获取图片可用token
     * @param imageToken
     * @param detailType
     * @return
     */
    public static int getMinToken(int imageToken, MultiDetailEnum detailType) {
        return Math.min(imageToken, detailType.getMinPicTokenLen());
    }

    /**
     * 获取大模型服务信息
     * @param llmNumber 大模型标识
     * @return
     */
    public static int getLLMInfo(String llmNumber) {
        logger.info("算法服务{},查询服务信息",llmNumber);

        if(StringUtils.isEmpty(llmNumber)){
            throw new KDBizException(new ErrorCode("42000", ResManager.loadKDString("未知大模型，请联系管理员检查。", "CommonUtil_301", "ai-cvp-common", new Object[0])));
        }
        String cloudId = "ai";
        String appId = "aicc";
        String serviceName = "AiccService";
        String methodName = "getService";
        Map<String, Object> service = (Map<String, Object>) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, new Object[]{llmNumber});
        if (service != null) {
            Object contexttokenObj = service.get("contexttoken");
            Object customtokenObj = service.get("customtoken");
            Object sName = service.get("name");
            // A contexttoken that is a substring of "-1,0" (such as -1 or 0) together with a
            // customtoken of "0" counts as unconfigured; a missing contexttoken is rejected as
            // well.
            if(contexttokenObj == null || ("-1,0".contains(contexttokenObj.toString()) && customtokenObj.equals("0"))){
                throw new KDBizException(new ErrorCode("ai.algo.1001", ResManager.loadKDString(String.format("模型%s未配置上下文长度，请配置后再试。", sName), "CommonUtil_76", "ai-cvp-common", new Object[0])));
            }
            if (StringUtils.isNotEmpty(contexttokenObj.toString())) {
                // A contexttoken of -1 or 0 means the custom token count applies instead of the
                // service's own context length.
                if("-1,0".contains(contexttokenObj.toString())){
                    return Integer.parseInt(customtokenObj.toString());
                }
                return Integer.parseInt(contexttokenObj.toString());
            }
        }
        // Reached when the service lookup returns null or contexttoken is an empty string.
        throw new KDBizException(new ErrorCode("ai.algo.1002",ResManager.loadKDString(String.format("模型编码为%s的模型不存在，请核实后再试。", llmNumber), "CommonUtil_1001", "ai-cvp-common", new Object[0])));
    }

    /**
     * 获取不同的大模型及对应prompt
     * @param docDescription 文档描述
     * @param fieldParam     待提取字段列表
     * @param docWord        文档内容
     * @param serviceNumber  服务编码
     * @param maxTokens      最大输出token数
     * @param contextLength  上下文长度
     * @return
     */
    private static Map<String, String> getLLMModelAndPrompt(String docDescription, String fieldParam, String docWord, String serviceNumber, int maxTokens, int contextLength) {
        String tieLLMPrompt = "你的任务是从给定的拆分好的文档片段中提取和总结信息。这个文档描述的内容是：%s。请帮我从片段中提取如下几个非表格字段和表格字段，表格字段以格式化表格的形式的json输出（按照下方输出示例中的示例输出），需注意表格字段的key和value也是按照一一对应的样式输出，非表格字段以标准json形式输出。字段的要求、类型、描述、和输出结果的要求如下：\n%s\n输出要求：\n" +
                "1.用标准的json输出\n" +
                "2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n" +
                "3.json里表格1字段中的key分别为上方{表格1-字段1名称}、{表格1-字段2名称}....{表格1-字段n名称}，表格2字段中的key分别为上方{表格2-字段1名称}、{表格2-字段2名称}....{表格2-字段n名称}，以此类推。\n" +
                "4.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n" +
                "5.要提取的表格行比较多的情况下请全部输出，不要只输出部分行。\n" +
                "6.输出结果示例（示例中“非表格字段”、“表格字段”、“表格1字段”等分类标识需连带一起输出）:\n" +
                "```json{\n" +
                "\"非表格字段\": {\n" +
                "\"商品名称\": \"xxxxx\",\n" +
                "\"甲方\": \"xx\"\n" +
                "},\n" +
                "\"表格字段\": {\n" +
                "\"表格1字段\": [{\n" +
                "\"姓名\": \"张三\",\n" +
                "\"语文成绩\": 88,\n" +
                "\"数学成绩\": 77\n" +
                "},\n" +
                "{\n" +
                "\"姓名\": \"李四\",\n" +
                "\"语文成绩\": 98,\n" +
                "\"数学成绩\": 67\n" +
                "}\n" +
                "],\n" +
                "\"表格2字段\": [{\n" +
                "\"序号\": \"01\",\n" +
                "\"商品名称\": \"咖啡\",\n" +
                "\"价格\": 77\n" +
                "},\n" +
                "{\n" +
                "\"序号\": \"02\",\n" +
                "\"商品名称\": \"牛奶\",\n" +
                "\"价格\": 67\n" +
                "}\n" +
                "]\n" +
                "}\n" +
                "}```\n" +
                "拆分好的文档片段：\n" +
                "%s";

        // Placeholder order is description, fields, then document text; any literal percent sign
        // added to the template must be written as %%.
        String prompt = String.format(tieLLMPrompt, docDescription, fieldParam, docWord);
        Map<String, String> map;
        // A positive context length selects the generic model path with room left for output;
        // otherwise the Doubao size tiers decide.
        if(contextLength > 0){
            int promptLen = contextLength - maxTokens;
            map = buildOtherLLMParam(prompt, tieLLMPrompt, docDescription, fieldParam, docWord, promptLen);
            map.put("service",serviceNumber);
        } else {
            map = buildDouBaoProParam(prompt, tieLLMPrompt, docDescription, fieldParam, docWord,maxTokens);
        }
        return map;
    }

    private static Map<String, String> buildOtherLLMParam(String prompt, String tieLLMPrompt, String docDescription, String fieldParam, String docWord, int promptLen) {
        //除豆包之外其他大模型
        int length = prompt.length();
        Map<String,String> map = new HashMap<>(10);
        // When maxTokens uses up the whole context, no prompt key is returned, only the service.
        if(promptLen > 0){
            if(length > promptLen){
                logger.info("长度超过模型可用上下文长度,截取待提取内容");
                // Formatting with an empty document gives the fixed template overhead in
                // characters.
                String format = String.format(tieLLMPrompt, docDescription, fieldParam, "");
                if (promptLen <= format.length()) {
                    throw new KDBizException(new ErrorCode("ai.cvp.prompt_exceed_limits", ResManager.loadKDString("上下文长度过小，无法正常提取。", "CommonUtil_007", "ai-cvp-common", new Object[0])));
                }
                // Lengths are counted in characters, not tokens. With promptLen 8000 and an
                // overhead of 2000, the document is cut to 6000 characters.
                docWord = docWord.substring(0, promptLen - format.length());
                prompt = String.format(tieLLMPrompt, docDescription, fieldParam, docWord);
            }
            map.put("prompt",prompt);
        }
        return map;
    }
    private static Map<String, String> buildDouBaoProParam(String prompt, String tieLLMPrompt, String docDescription, String fieldParam, String docWord,int  maxTokens) {
        //3w以内 DOUBAO_PRO_32K，12w以内 DOUBAO_PRO_128K，超出则截取
        int length = prompt.length();
        Map<String,String> map = new HashMap<>(10);
        // With maxTokens 4000, prompts up to 26000 characters use the 32K model and prompts under
        // 116000 use the 128K model. Longer prompts are cut to about 116000 characters in total.
        if(length <= (30000 - maxTokens)){
            map.put("prompt",prompt);
            map.put("service","DOUBAO_PRO_32K");
        } else if( length < (120000 - maxTokens)){
            map.put("prompt",prompt);
            map.put("service","DOUBAO_PRO_128K");
        } else {
            logger.info("长度超过120k,截取待提取内容");
            String format = String.format(tieLLMPrompt, docDescription, fieldParam, "");
            docWord = docWord.substring(0, 120000 - format.length() - maxTokens);
            prompt = String.format(tieLLMPrompt, docDescription, fieldParam, docWord);
            map.put("prompt",prompt);
            map.put("service","DOUBAO_PRO_128K");
        }
        return map;
    }
}
