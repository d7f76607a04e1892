/*
 * Turns extracted document content into large-model extraction sub-tasks and records each one. The
 * text path, saveAndCreateLLMTask, reads the task's plan to size chunks against the model context,
 * rebuilds layout blocks into text with line breaks, indentation, markdown tables and optional
 * heading labels, splits it through IeContentSplitter and starts one sub-task per chunk. The image
 * paths build a prompt and an image token budget, for one plan in createMultiLLMTask or several in
 * createMultiModeLLMTaskForMix, group the images by that budget and start one sub-task per group.
 * Every started sub-task gets a history row from saveLLM plus a sub-task history entry, and
 * afterwards the task entity is saved with the model number. In the image paths a failure marks
 * the task as an error through updateTaskFail.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.IeExtractTypeEnum;
import kd.ai.cvp.common.Enum.OcrLayoutTypeEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.ResolutionConstants;
import kd.ai.cvp.entity.ie.ComplexPageInfo;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.GeneralIEResult;
import kd.ai.cvp.entity.ie.LayoutLocation;
import kd.ai.cvp.entity.ie.LayoutPosition;
import kd.ai.cvp.entity.ie.PicAndPdfTextLineVO;
import kd.ai.cvp.entity.ie.TieExtractData;
import kd.ai.cvp.entity.ie.VLLMComplexRecResultVO;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.task.tie.history.TieSubtaskHistoryService;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Holds only static members; the one piece of shared state is the distributed cache below, which
 * the multi-plan path reads but nothing in this class writes.
 */
public class IeCommonUtils {
    private static final Log logger = LogFactory.getLog(IeCommonUtils.class);
    /**
     * Cache region read by buildVarParamsWithMultiplePlan, keyed by the classification file task's
     * primary key and holding JSON that maps plan numbers to plan id and name; if the entry is
     * absent that path fails with a business error.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai-cvp");

    /**
     * Entry point for text extraction: picks the layout source, cuts it into prompt-sized chunks
     * and starts one model sub-task per chunk, then saves targetObj with the model number and
     * withctieresult cleared. It throws KDBizException instead of starting anything when no chunk
     * is produced, and exceptions from plan loading or sub-task creation reach the caller.
     */
    public static void saveAndCreateLLMTask(TieExtractData tieExtractData, DynamicObject targetObj) {
        String billdoc = targetObj.getString("billdoc");
        // The extension after the last dot is lowercased and looked up in the comma list by
        // substring: "Contract.DOCX" gives "docx" and true, "scan.pdf" gives false, and an empty
        // billdoc gives false. Word-like input skips the coordinate-based layout rebuild.
        boolean isWord = StringUtils.isEmpty(billdoc) ? false : ("doc,docx,wps,xlsx,xls".contains(billdoc.substring(billdoc.lastIndexOf(".") + 1).toLowerCase()) ? true : false);

        // Must run before any layout work: it supplies blockLength and backtrackLength and throws
        // 403005 when the model context leaves no room for text.
        Map<String, Object> varParams = buildNormalLlmVarParams(targetObj);
        Object layoutData = tieExtractData.getLayoutData();

        // Both values are stored as Integer by buildNormalLlmVarParams, which these unboxing casts
        // rely on.
        int backtrackLength = (int)varParams.get("backtrackLength");
        int blockLength = (int)varParams.get("blockLength");
        List<String> inputTextList = new ArrayList<>();
        String markdownContent = "";
        String taskId = tieExtractData.getTaskId();
        //优先使用大模型版式数据
        if (tieExtractData.getLlmLayoutData() != null && !tieExtractData.getLlmLayoutData().isEmpty()) {
            logger.info("use vllm layoutdata...");
            // The model layout also replaces layoutData, so the history rows written by startTask
            // store the same layout that produced the chunks.
            layoutData = tieExtractData.getLlmLayoutData();
            inputTextList = getComplexInputV2(taskId, tieExtractData.getLlmLayoutData(), isWord, blockLength, backtrackLength);
        } else {
            // The unchecked cast is only checked against List; a wrong element type shows up when
            // the builder reads an element.
            inputTextList = getComplexInput((List<DocTotalRecLayoutDataVO>)layoutData, isWord, blockLength, backtrackLength, varParams);
        }

        // buildInput and buildInputV2 return null for empty layout data, so a null or empty chunk
        // list ends here with error 403003 before any sub-task exists.
        if (StringUtils.isEmpty(markdownContent)){
            if(inputTextList == null || inputTextList.isEmpty()){
                throw new KDBizException(new ErrorCode("403003", ResManager.loadKDString("复杂文档提取结果解析异常，请联系管理员检查。", "IeCommonUtils_0", "ai-cvp-common", new Object[0])), new Object[0]);
            }
        }

        if(!inputTextList.isEmpty()){
            // Sub-task indices are 1-based, so three chunks give subTaskIndex 1, 2 and 3; each
            // chunk gets a copy of varParams so that docWord, the index and the taskId added by
            // startTask stay out of the shared map and out of the next chunk.
            for (int i = 0; i < inputTextList.size(); i++) {
                String input = inputTextList.get(i);
                Map<String, Object> subTaskVarParams = new HashMap<>(varParams);
                subTaskVarParams.put("docWord", input);
                subTaskVarParams.put("subTaskIndex", i + 1);
                //信息提取主任务关联多个子任务
                startTask(targetObj, subTaskVarParams, layoutData, tieExtractData.getPageInfo(), input);
            }

            // Written once after every chunk has been started; if a startTask call throws, the
            // task keeps its old model number while the sub-tasks started before it keep their
            // saved history rows.
            String llmNumber = (String) varParams.get("llmNumber");
            targetObj.set("llmnumber", llmNumber);
            targetObj.set("withctieresult", false);
            SaveServiceHelper.save(new DynamicObject[]{targetObj});
            logger.info("更新 taskId={} 的信息提取历史的子任务列表", targetObj.get("taskid"));
        }else {
            throw new KDBizException(new ErrorCode("42000", ResManager.loadKDString("文件提取内容为空，请核实后再试。", "IeCommonUtils_1", "ai-cvp-common", new Object[0])), new Object[0]);
        }
    }

    /**
     * Derives the text budget from the task's plan: the context length (from CommonUtil for any
     * other model, a fixed 120000 for the default number) minus reserve_tokens and the prompt
     * length gives textLength, and the 500-character overlap is taken off to get blockLength.
     * Example: context 32000, reserve 4000 and a 1500-character prompt give textLength 26500 and
     * blockLength 26000.
     */
    private static Map<String, Object> buildNormalLlmVarParams(DynamicObject targetObj) {
        Map<String, Object> varParams = new HashMap<>(8);
        // iemould must be set on the task; a null reference throws NullPointerException before the
        // plan is loaded.
        DynamicObject iemould = targetObj.getDynamicObject("iemould");
        Object pkValue = iemould.getPkValue();
        //加载大模型相关字段
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle(pkValue, "cvp_ie_mouldplan", "id,number,llm,docdescrip,reserve_tokens,llmentryentity,llmentryentity.llmtabnum,llmentryentity.llmextractnum,llmentryentity.llmtabname,llmentryentity.llmextractfield,llmentryentity.llmfieldtype,llmentryentity.llmexdescription,llmentryentity.llmoutput,extract_way,multi_model");
        String docDescription = planObj.getString("docdescrip");
        String fieldParam = CommonUtil.getFieldParam(planObj);//将各个字段信息拼接字符串
        int reserveTokens = planObj.getInt("reserve_tokens");

        // When extract_way is multi_model_extract the multi_model field overrides llm; an empty
        // result falls back to the default model number, which also selects the fixed-context
        // branch below.
        String llmNumber = planObj.getString("llm");
        if(StringUtils.isNotEmpty(planObj.getString("extract_way")) && planObj.getString("extract_way").equals("multi_model_extract"))
            llmNumber = planObj.getString("multi_model");
        if(StringUtils.isEmpty(llmNumber))
            llmNumber = "DOUBAO_PRO";
        //大模型的提示词前缀
        String promptHead = String.format("你的任务是从给定的拆分好的文档片段中提取和总结信息。这个文档描述的内容是：%s。请帮我从片段中提取如下几个非表格字段和表格字段，表格字段以格式化表格的形式的json输出（按照下方输出示例中的示例输出），需注意表格字段的key和value也是按照一一对应的样式输出，非表格字段以标准json形式输出。字段的要求、类型、描述、和输出结果的要求如下：\n%s\n输出要求：\n1.用标准的json输出\n2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n3.json里表格1字段中的key分别为上方{表格1-字段1名称}、{表格1-字段2名称}....{表格1-字段n名称}，表格2字段中的key分别为上方{表格2-字段1名称}、{表格2-字段2名称}....{表格2-字段n名称}，以此类推。\n4.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n5.要提取的表格行比较多的情况下请全部输出，不要只输出部分行。\n6.输出结果示例（示例中“非表格字段”、“表格字段”、“表格1字段”等分类标识需连带一起输出）:\n```json{\n\"非表格字段\": {\n\"商品名称\": \"xxxxx\",\n\"甲方\": \"xx\"\n},\n\"表格字段\": {\n\"表格1字段\": [{\n\"姓名\": \"张三\",\n\"语文成绩\": 88,\n\"数学成绩\": 77\n},\n{\n\"姓名\": \"李四\",\n\"语文成绩\": 98,\n\"数学成绩\": 67\n}\n],\n\"表格2字段\": [{\n\"序号\": \"01\",\n\"商品名称\": \"咖啡\",\n\"价格\": 77\n},\n{\n\"序号\": \"02\",\n\"商品名称\": \"牛奶\",\n\"价格\": 67\n}\n]\n}\n}```\n拆分好的文档片段：\n%s",
                docDescription, fieldParam, "");
        // The prompt was formatted with an empty document part, so only the fixed instructions,
        // the description and the field list are subtracted; the chunk text has to fit in what
        // remains.
        int textLength = 0;
        //根据不同的大模型预留不同的字符数
        if (!"DOUBAO_PRO".equals(llmNumber)) {
            int contextLength = CommonUtil.getLLMInfo(llmNumber);
            varParams.put("contextLength", contextLength);
            // contextLength is stored for the sub-task; the default model stores 0 there while its
            // budget is computed against 120000.
            textLength = contextLength - reserveTokens - promptHead.length();
        } else {// 豆包使用固定上下文长度
            varParams.put("contextLength", 0);
            textLength = 120000 - reserveTokens - promptHead.length();
        }

        // Subtracted from textLength so that blockLength plus the 500-character overlap equals
        // textLength.
        int backtrackLength = 500;//回溯长度固定为500字

        int blockLength = textLength - backtrackLength;
        //长度检查
        validateContextLengthLimit(blockLength);

        // Stored as Integer for the casts in saveAndCreateLLMTask; max_tokens carries the same
        // reserve_tokens value that was kept out of the text budget.
        varParams.put("backtrackLength", backtrackLength);
        varParams.put("blockLength", blockLength);
        varParams.put("llmNumber", llmNumber);
        varParams.put("docDescription", docDescription);
        varParams.put("fieldParam", fieldParam);
        varParams.put("max_tokens", reserveTokens);

        logger.info("普通大模型参数表varParams：{}", varParams);
        return varParams;
    }

    //文档信息提取
    private static List<String> getComplexInputV2(String taskId, List<VLLMComplexRecResultVO> layoutData, boolean isWord, int blockLength, int backtrackLength) {
        // Word-like files use block text only; other files go through the position-aware rebuild.
        if (isWord) {
            return getInputWithNoSiteAndPageV2(taskId, layoutData, blockLength, backtrackLength);
        } else {
            return buildInputV2(layoutData, blockLength, backtrackLength);
        }
    }

    //复杂文档信息提取组装
    private static List<String> getComplexInput(List<DocTotalRecLayoutDataVO> layoutData, boolean isWord, int blockLength, int backtrackLength, Map<String, Object> varParams) {
        // Same split for the regular layout list; varParams travels along only so the builders can
        // check the heading-label option.
        if (isWord) {
            return getInputWithNoSiteAndPage(layoutData, blockLength, backtrackLength, varParams);
        } else {
            return buildInput(layoutData, blockLength, backtrackLength, varParams);
        }
    }

    /**
     * Starts one model sub-task for one chunk: the task id is added to the per-chunk map,
     * CommonUtil.createLLMTaskV2 is called with the plain LLM extract type, and the returned
     * taskId and llmParams go to saveLLM and to the sub-task history together with the chunk text.
     */
    private static void startTask(DynamicObject targetObj, Map<String, Object> varParams, Object layoutData, List<ComplexPageInfo> pageInfos, String input) {
        String taskid = targetObj.getString("taskid");
        logger.info("任务id:{}", taskid);
        String llmTaskId = "";
        String reqParam = "";
        // A null or empty map is passed on without the task id.
        if (varParams != null && !varParams.isEmpty()) {
            varParams.put("taskId", taskid);
        }
        //发起大模型任务
        Map<String, String> llmResultMap = CommonUtil.createLLMTaskV2(varParams, IeExtractTypeEnum.LLM_EXTRACT.getExtractType() + "");
        // An empty result map leaves both values empty, and the history row and sub-task entry are
        // still written with an empty model task id.
        if (!llmResultMap.isEmpty()) {
            llmTaskId = llmResultMap.get("taskId");
            reqParam = llmResultMap.get("llmParams");
        }
        saveLLM(targetObj, llmTaskId, reqParam, layoutData, pageInfos);
        TieSubtaskHistoryService.addIeSubTaskHistory(targetObj, llmTaskId, input);
        logger.info("为 taskId={} 的信息提取历史添加子任务llmTaskId={}", targetObj.get("taskid"), llmTaskId);

    }

    /**
     * Writes one running cvp_ie_llm_history row per model sub-task, linked to the task through
     * iehistory and holding the serialized layout, page info and request parameters. The id and
     * the other fields are set before the code rule is looked up with the object itself to produce
     * billno.
     */
    public static void saveLLM(DynamicObject targetObj, String llmTaskId, String llmParams, Object layoutData, List<ComplexPageInfo> pageInfos) {
        DynamicObject ieLLMhistoryObj = BusinessDataServiceHelper.newDynamicObject("cvp_ie_llm_history");
        // The image paths pass empty lists here, which are stored as "[]".
        ieLLMhistoryObj.set("layoutdata_tag", JSON.toJSONString(layoutData));
        ieLLMhistoryObj.set("pageinfo_tag", JSON.toJSONString(pageInfos));
        ieLLMhistoryObj.set("reqparam_tag", llmParams);
        boolean ismultiple = targetObj.getBoolean("ismultiple");
        ieLLMhistoryObj.set("ismultiple", ismultiple);
        // Only single-plan tasks are linked to a plan; for multi-plan tasks iemould is not read at
        // all.
        if (!ismultiple) {
            ieLLMhistoryObj.set("ieplan", targetObj.getDynamicObject("iemould").getPkValue());
        }
        ieLLMhistoryObj.set("llmtaskid", llmTaskId);//大模型id
        ieLLMhistoryObj.set("iehistory", targetObj.getPkValue());
        ieLLMhistoryObj.set("id", DB.genLongId("cvp_ie_llm_history"));
        //生成单据编号
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(ieLLMhistoryObj.getDataEntityType().getName(), ieLLMhistoryObj, null);
        ieLLMhistoryObj.set("billno", CodeRuleServiceHelper.getNumber(codeRule, ieLLMhistoryObj));
        ieLLMhistoryObj.set("createtime", new Date());
        // Copies the stored value instead of taking a new Date, so both timestamps are equal.
        ieLLMhistoryObj.set("modifytime", ieLLMhistoryObj.getDate("createtime"));
        ieLLMhistoryObj.set("extractstatus", "running");
        ieLLMhistoryObj.set("firstextract", true);
        SaveServiceHelper.save(new DynamicObject[]{ieLLMhistoryObj});
    }

    /**
     * 验证可用上下文长度是否足够
     *
     * @param availableContextLength  可用上下文长度
     */
    public static void validateContextLengthLimit(int availableContextLength) {
        // Zero counts as too small, so a budget must be at least 1: blockLength 0 or -200 throws
        // 403005.
        if (availableContextLength <= 0) {
            throw new KDBizException(new ErrorCode("403005", ResManager.loadKDString("【信息提取异常】文本内容可用的大模型上下文长度不足，无法执行信息提取。", "IeCommonUtils_2", "ai-cvp-common", new Object[0])), new Object[0]);
        }
    }

    //复杂版式拆分，不需要页码描述
    private static List<String> getInputWithNoSiteAndPageV2(String taskId, List<VLLMComplexRecResultVO> llmLayoutData, int blockLength, int backtrackLength) {
        // Collects block text page by page without positions, page breaks or heading labels, then
        // hands the list to the splitter.
        List<String> originTextList = new ArrayList<>();
        if (llmLayoutData != null && !llmLayoutData.isEmpty()) {
            for (int i = 0; i < llmLayoutData.size(); i++) {
                VLLMComplexRecResultVO vLLMComplexResultVO = llmLayoutData.get(i);
                List<VLLMComplexRecResultVO.PageData> pageData = vLLMComplexResultVO.getPageData();
                for (VLLMComplexRecResultVO.PageData page : pageData) {
                    String layoutType = page.getLayoutType();
                    if (StringUtils.isNotEmpty(layoutType)) {
                        //获得内容以验证是否为空，不为空继续执行，为空则跳过
                        String content = CommonUtil.getContentByLayoutType(taskId, layoutType, page);
                        // getContentByLayoutType only decides whether the block is kept; the text
                        // added is the block's layoutText, not the returned content, and blocks
                        // with an empty layout type are dropped as well.
                        if (StringUtils.isNotEmpty(content)) {
                            String text = page.getLayoutText();
                            originTextList.add(text);
                        }
                    }
                }
            }
        }
        return IeContentSplitter.buildNormalLlmInputTextList(originTextList, blockLength, backtrackLength);
    }

    //复杂版式拆分
    private static List<String> buildInputV2(List<VLLMComplexRecResultVO> layoutData, int blockLength, int backtrackLength) {
        // Returns null rather than an empty list, which saveAndCreateLLMTask turns into error
        // 403003.
        if (layoutData == null || layoutData.isEmpty()) {
            return null;
        }
        // pageNum starts at 1, so page 1 adds no break and the first block of any later page opens
        // with a newline.
        int pageNum = 1;
        // Position of the previous block; the checks below treat a pair whose y values are 0 as
        // having no previous block, and the resets use fresh coordinates in that role.
        GeneralIEResult.Coordinate lastTop = new GeneralIEResult.Coordinate();
        GeneralIEResult.Coordinate lastBot = new GeneralIEResult.Coordinate();
        boolean isBegin = true;

        List<String> originTextList = new ArrayList<>(layoutData.size());
        for (VLLMComplexRecResultVO layoutPage : layoutData) {
            int currentPageNum = layoutPage.getPageNum();
            for (VLLMComplexRecResultVO.PageData layout : layoutPage.getPageData()) {
                StringBuilder sb = new StringBuilder();
                String layoutType = layout.getLayoutType();
                String text = layout.getLayoutText();

                LayoutPosition layoutLocation = layout.getLayoutPosition();
                // Top-left takes ymax and bottom-left takes ymin; both share xmin, which drives
                // the indentation below.
                GeneralIEResult.Coordinate left_top = new GeneralIEResult.Coordinate(layoutLocation.getXmin(), layoutLocation.getYmax());
                GeneralIEResult.Coordinate left_bottom = new GeneralIEResult.Coordinate(layoutLocation.getXmin(), layoutLocation.getYmin());
                // A page change clears the previous position and opens the block with a newline.
                if (currentPageNum != pageNum) {
                    lastBot = new GeneralIEResult.Coordinate();
                    lastTop = new GeneralIEResult.Coordinate();
                    pageNum = currentPageNum;
                    //换页直接换行
                    sb.append("\n");
                }
                // A text block starts a new line when isNextLine places it below the previous one,
                // when it has no vertical position, or when a previous block exists but its
                // position was reset. This loop never stores a block's position in lastTop and
                // lastBot, so after the first block the last condition holds and each text block
                // begins on its own line.
                if (!OcrLayoutTypeEnum.TABLE.getType().equals(layoutType)) {
                    //换行逻辑，或者垂直坐标无法确定
                    if ((lastBot.getY() != 0 && lastTop.getY() != 0 && isNextLine(lastTop, lastBot, left_top, left_bottom))
                            || (left_bottom.getY() == 0 && left_top.getY() == 0) || (!isBegin && lastBot.getY() == 0 && lastTop.getY() == 0)) {
                        lastBot = new GeneralIEResult.Coordinate();
                        lastTop = new GeneralIEResult.Coordinate();
                        sb.append("\n");
                    }
                    // One space per 30 units of horizontal gap from the previous left edge,
                    // rounded down: x 250 against 100 gives 150 / 30 = 5 spaces, while a gap under
                    // 30 or a negative gap adds none.
                    int spaceSize = (left_bottom.getX() - lastBot.getX()) / 30;
                    //补写空格(左)
                    if (spaceSize > 0) {
                        sb.append(getSpaceStr(spaceSize));
                    }
                    sb.append(text);

                } else {
                    //表格，构建markdown表格
                    lastBot = new GeneralIEResult.Coordinate();
                    // Tables also clear the previous position, so the block after a table is not
                    // compared with text above it; isBegin tells the table builder whether this is
                    // the first block.
                    lastTop = new GeneralIEResult.Coordinate();
                    sb.append(CommonUtil.buildMarkDownTabV2(isBegin, layout));
                }
                // One entry per block in page order, with its leading newline and spaces included;
                // the splitter receives the entries in this order.
                originTextList.add(sb.toString());
                isBegin = false;
            }
        }
        return IeContentSplitter.buildNormalLlmInputTextList(originTextList, blockLength, backtrackLength);
    }

    //文档拆分的，不用页眉页脚，优化标题的各级描述
    private static List<String> getInputWithNoSiteAndPage(List<DocTotalRecLayoutDataVO> layoutData, int blockLength, int backtrackLength, Map<String, Object> varParams) {
        // Collects block text for word-like files. When extractContractTitle is Boolean true in
        // varParams, each heading entry becomes a label chain of the headings above it plus its
        // own text; otherwise each block's raw text is added unchanged.
        List<String> originTextList = new ArrayList<>();
        // Heading state carries across the whole list: a new h1 clears h2 and h3, a new h2 clears
        // h3, and other blocks leave all three as they are.
        String currentH1 = "";
        String currentH2 = "";
        String currentH3 = "";
        if (layoutData != null && !layoutData.isEmpty()) {
            for (int i = 0; i < layoutData.size(); i++) {
                DocTotalRecLayoutDataVO docTotalRecLayoutDataVO = layoutData.get(i);
                String layoutType = docTotalRecLayoutDataVO.getLayoutType();
                String text = docTotalRecLayoutDataVO.getText();
                String processedText = "";
                // Only Boolean true matches; a string "true" or a missing value takes the raw-text
                // branch.
                if (varParams.get("extractContractTitle")!=null && varParams.get("extractContractTitle").equals(true)) {
                    // This branch requires a non-null layout type on every block, since switching
                    // on null throws NullPointerException.
                    switch (layoutType) {
                        case "h1":
                            currentH1 = text;
                            currentH2 = "";
                            currentH3 = "";
                            processedText = ResManager.loadKDString("所属一级标题：", "IeCommonUtils_3", "ai-cvp-common", new Object[0]) + currentH1;
                            break;
                        case "h2":
                            currentH2 = text;
                            currentH3 = "";
                            if (!currentH1.isEmpty()) {
                                processedText = ResManager.loadKDString("所属一级标题：", "IeCommonUtils_3", "ai-cvp-common", new Object[0]) + currentH1 + ResManager.loadKDString("所属二级标题：", "IeCommonUtils_4", "ai-cvp-common", new Object[0]) + currentH2;
                            } else {
                                processedText = ResManager.loadKDString("所属二级标题：", "IeCommonUtils_4", "ai-cvp-common", new Object[0]) + currentH2;
                            }
                            break;
                        // The h3 chain uses whichever higher levels are set: after h1 "Terms" and
                        // h3 "Fees" with no h2 in between, the entry is the level-one label,
                        // "Terms", the level-three label and "Fees" joined without separators.
                        case "h3":
                            currentH3 = text;
                            if (!currentH1.isEmpty() && !currentH2.isEmpty()) {
                                processedText = ResManager.loadKDString("所属一级标题：", "IeCommonUtils_3", "ai-cvp-common", new Object[0]) + currentH1 + ResManager.loadKDString("所属二级标题：", "IeCommonUtils_4", "ai-cvp-common", new Object[0]) + currentH2 + ResManager.loadKDString("所属三级标题：", "IeCommonUtils_5", "ai-cvp-common", new Object[0]) + currentH3;
                            } else if (!currentH1.isEmpty()) {
                                processedText = ResManager.loadKDString("所属一级标题：", "IeCommonUtils_3", "ai-cvp-common", new Object[0]) + currentH1 + ResManager.loadKDString("所属三级标题：", "IeCommonUtils_5", "ai-cvp-common", new Object[0]) + currentH3;
                            } else if (!currentH2.isEmpty()) {
                                processedText = ResManager.loadKDString("所属二级标题：", "IeCommonUtils_4", "ai-cvp-common", new Object[0]) + currentH2 + ResManager.loadKDString("所属三级标题：", "IeCommonUtils_5", "ai-cvp-common", new Object[0]) + currentH3;
                            } else {
                                processedText = ResManager.loadKDString("所属三级标题：", "IeCommonUtils_5", "ai-cvp-common", new Object[0]) + currentH3;
                            }
                            break;
                        // Body blocks pass through unchanged; they are not prefixed with the
                        // current headings.
                        default:
                            processedText = text;
                            break;
                    }
                    originTextList.add(processedText);
                } else {
                    originTextList.add(text);
                }
            }
        }
        return IeContentSplitter.buildNormalLlmInputTextList(originTextList, blockLength, backtrackLength);
    }

    //文档拆分的，也兼容图片
    private static List<String> buildInput(List<DocTotalRecLayoutDataVO> layoutData, int blockLength, int backtrackLength, Map<String, Object> varParams) {
        // Returns null for empty input, which saveAndCreateLLMTask turns into error 403003.
        if (layoutData == null || layoutData.isEmpty()) {
            return null;
        }
        // Same rebuild as buildInputV2, except that text lines inside a block are placed by their
        // own positions and the last line's position becomes the previous position for the next
        // block.
        int pageNum = 1;
        GeneralIEResult.Coordinate lastTop = new GeneralIEResult.Coordinate();
        GeneralIEResult.Coordinate lastBot = new GeneralIEResult.Coordinate();
        boolean isBegin = true;
        List<String> originTextList = new ArrayList<>(layoutData.size());
        String currentH1 = "";
        String currentH2 = "";
        String currentH3 = "";
        for (DocTotalRecLayoutDataVO layout : layoutData) {
            StringBuilder sb = new StringBuilder();
            String layoutType = layout.getLayoutType();
            String text = layout.getText();
            List<PicAndPdfTextLineVO> textLines = layout.getTextLines();
            LayoutLocation layoutLocation = layout.getLayoutLocation();
            GeneralIEResult.Coordinate left_top = layoutLocation.getLeft_top();
            layoutLocation.getRight_top();
            GeneralIEResult.Coordinate left_bottom = layoutLocation.getLeft_bottom();
            layoutLocation.getRight_bottom();
            // Page numbers come from each block; only a change away from the current page adds a
            // break.
            int currentPageNum = layout.getPageNum();

            if (currentPageNum != pageNum) {
                lastBot = new GeneralIEResult.Coordinate();
                lastTop = new GeneralIEResult.Coordinate();
                pageNum = currentPageNum;
                //换页直接换行
                sb.append("\n");
            }
            // Same newline rule as buildInputV2, but here lastTop and lastBot hold the last text
            // line of the previous block, so the position comparison can apply across blocks.
            if (!OcrLayoutTypeEnum.TABLE.getType().equals(layoutType)) {
                //换行逻辑
                if ((lastBot.getY() != 0 && lastTop.getY() != 0 && isNextLine(lastTop, lastBot, left_top, left_bottom))
                        || (left_bottom.getY() == 0 && left_top.getY() == 0) || (!isBegin && lastBot.getY() == 0 && lastTop.getY() == 0)) {
                    lastBot = new GeneralIEResult.Coordinate();
                    lastTop = new GeneralIEResult.Coordinate();
                    sb.append("\n");
                }
                int spaceSize = (left_bottom.getX() - lastBot.getX()) / 30;
                //补写空格(左)
                if (spaceSize > 0) {
                    sb.append(getSpaceStr(spaceSize));
                }
                // With text lines, each line is appended in order and a newline goes between lines
                // that isNextLine places below the last one; without text lines the whole block
                // text is used and the previous position stays unchanged.
                if (textLines != null && !textLines.isEmpty()) {
                    boolean isFirstTextLine = true;
                    for (PicAndPdfTextLineVO textLine : textLines) {
                        GeneralIEResult.Coordinate textLineCurrentBot = textLine.getLocation().getLeft_bottom();
                        GeneralIEResult.Coordinate textLineCurrentTop = textLine.getLocation().getLeft_top();
                        // The first line of a block is not checked here because the block-level
                        // check above already decided its break; the y checks skip lines when no
                        // previous position exists.
                        if (lastTop.getY() != 0 && lastBot.getY() != 0 && !isFirstTextLine) {
                            if (isNextLine(lastTop, lastBot, textLineCurrentTop, textLineCurrentBot)) {
                                sb.append("\n");
                            }
                        }
                        sb.append(textLine.getWords());
                        // Advancing the previous position per line lets both the next line and the
                        // next block compare against the latest line.
                        lastTop = textLineCurrentTop;
                        lastBot = textLineCurrentBot;
                        isFirstTextLine = false;
                    }
                } else {
                    sb.append(text);
                }

            } else {
                //表格，构建markdown表格
                lastBot = new GeneralIEResult.Coordinate();
                lastTop = new GeneralIEResult.Coordinate();
                // buildMarkDownTab receives the whole block, while the V2 variant takes a
                // PageData.
                sb.append(CommonUtil.buildMarkDownTab(isBegin, layout));
            }
            // Heading labels here use the rebuilt block string, so a heading can carry the leading
            // newline or spaces added above; the heading-state rules match
            // getInputWithNoSiteAndPage.
            String processedText = "";
            if (varParams.get("extractContractTitle") != null && varParams.get("extractContractTitle").equals(true)) {
                switch (layoutType) {
                    case "h1":
                        currentH1 = sb.toString();
                        currentH2 = "";
                        currentH3 = "";
                        processedText = ResManager.loadKDString("所属一级标题：", "IeCommonUtils_3", "ai-cvp-common", new Object[0]) + currentH1;
                        break;
                    case "h2":
                        currentH2 = sb.toString();
                        currentH3 = "";
                        if (!currentH1.isEmpty()) {
                            processedText = ResManager.loadKDString("所属一级标题：", "IeCommonUtils_3", "ai-cvp-common", new Object[0]) + currentH1 + ResManager.loadKDString("所属二级标题：", "IeCommonUtils_4", "ai-cvp-common", new Object[0]) + currentH2;
                        } else {
                            processedText = ResManager.loadKDString("所属二级标题：", "IeCommonUtils_4", "ai-cvp-common", new Object[0]) + currentH2;
                        }
                        break;
                    case "h3":
                        currentH3 = sb.toString();
                        if (!currentH1.isEmpty() && !currentH2.isEmpty()) {
                            processedText = ResManager.loadKDString("所属一级标题：", "IeCommonUtils_3", "ai-cvp-common", new Object[0]) + currentH1 + ResManager.loadKDString("所属二级标题：", "IeCommonUtils_4", "ai-cvp-common", new Object[0]) + currentH2 + ResManager.loadKDString("所属三级标题：", "IeCommonUtils_5", "ai-cvp-common", new Object[0]) + currentH3;
                        } else if (!currentH1.isEmpty()) {
                            processedText = ResManager.loadKDString("所属一级标题：", "IeCommonUtils_3", "ai-cvp-common", new Object[0]) + currentH1 + ResManager.loadKDString("所属三级标题：", "IeCommonUtils_5", "ai-cvp-common", new Object[0]) + currentH3;
                        } else if (!currentH2.isEmpty()) {
                            processedText = ResManager.loadKDString("所属二级标题：", "IeCommonUtils_4", "ai-cvp-common", new Object[0]) + currentH2 + ResManager.loadKDString("所属三级标题：", "IeCommonUtils_5", "ai-cvp-common", new Object[0]) + currentH3;
                        } else {
                            processedText = ResManager.loadKDString("所属三级标题：", "IeCommonUtils_5", "ai-cvp-common", new Object[0]) + currentH3;
                        }
                        break;
                    default:
                        processedText = sb.toString();
                        break;
                }
                originTextList.add(processedText);
            } else {
                originTextList.add(sb.toString());
            }

            // isBegin turns false after the first block, whether it was a table or text.
            isBegin = false;
        }
        return IeContentSplitter.buildNormalLlmInputTextList(originTextList, blockLength, backtrackLength);
    }

    /**
     * 判断是否换行
     *
     * @param lastTop    上一行左上坐标
     * @param lastBot    上一行左下坐标
     * @param currentTop 当前左上坐标
     * @param currentBot 当前左下坐标
     * @return 当前顶部不高于上一行底部时为换行
     */
    private static boolean isNextLine(GeneralIEResult.Coordinate lastTop, GeneralIEResult.Coordinate lastBot, GeneralIEResult.Coordinate currentTop, GeneralIEResult.Coordinate currentBot) {
        // Only the current top and the previous bottom are compared: with the previous bottom at y
        // 120, a current top at 130 counts as a new line, one at 110 does not, and equal values
        // count as a new line.
        return currentTop.getY() >= lastBot.getY();
    }

    /**
     * 构建空格字符串
     *
     * @param spaceSize 空格数
     * @return 空格字符串
     */
    private static String getSpaceStr(int spaceSize) {
        // Gives an empty string for 0 or a negative count; both callers only pass a positive
        // count.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < spaceSize; i++) {
            sb.append(" ");
        }
        return sb.toString();
    }

    //多模态大模型正式提取，多个方案
    public static long createMultiModeLLMTaskForMix(DynamicObject ieTaskObj, List<ConversionAlgoInfo> tieImages, DynamicObject clsFileTaskObj) {
        // Image extraction across several plans: builds one combined prompt from all of the task's
        // plans, prepares the images at the target resolution, groups them by the image token
        // budget and starts one sub-task per group. Unlike createMultiLLMTask it always uses the
        // KDLLM grouping, lets exceptions reach the caller, and returns the model task id of the
        // last started group as a long.
        String taskId = ieTaskObj.getString("taskid");
        String extractType = ieTaskObj.getString("tieType");
        Map<String, Object> varParams = buildVarParamsWithMultiplePlan(ieTaskObj, clsFileTaskObj);
        // 提取目标分辨率用于图片下载和编码
        long targetTotalPixels = varParams.containsKey("targetTotalPixels")
            ? (Long) varParams.get("targetTotalPixels")
            : 4194304L;
        // Images are fetched and encoded for the target pixel total; the boolean flag is passed
        // straight to CommonUtil.transferUrl, true here and false in the single-plan path.
        List<ConversionAlgoInfo> imageInfoList = CommonUtil.transferUrl(tieImages, true, targetTotalPixels);
        //组装大模型输入
        int imageTokenLen = (int) varParams.get("imageTokenLen");
        List<List<ConversionAlgoInfo>> pictureInfoListCollection = IeContentSplitter.buildMultiLlmInputPictureListForKDLLM(imageInfoList, imageTokenLen);
        // Only the id of the last created sub-task is returned. If no sub-task was started, it
        // stays empty and the task fails below.
        String llmTaskId = "";
        // Groups are numbered from 1, and each gets its own copy of the parameters with its image
        // list and the task id.
        if (!(pictureInfoListCollection == null || pictureInfoListCollection.isEmpty())) {
            for (int i = 0; i < pictureInfoListCollection.size(); i++) {
                List<ConversionAlgoInfo> pictureInfoList = pictureInfoListCollection.get(i);
                Map<String, Object> subTaskVarParams = new HashMap<>(varParams);
                subTaskVarParams.put("images", pictureInfoList);
                subTaskVarParams.put("subTaskIndex", i + 1);
                subTaskVarParams.put("taskId", taskId);
                Map<String, String> llmResultMap = CommonUtil.createLLMTaskV2(subTaskVarParams, extractType);
                String subLlmTaskId = "";
                String llmParams = "";
                // Only a non-empty result updates llmTaskId, so a later group that returns nothing
                // does not erase the id of an earlier started one.
                if (!llmResultMap.isEmpty()) {
                    subLlmTaskId = llmResultMap.get("taskId");
                    llmTaskId = subLlmTaskId;
                    llmParams = llmResultMap.get("llmParams");
                }
                // Image sub-tasks store empty lists as layout and page info; their history key
                // lists the group's image ids instead of chunk text.
                saveLLM(ieTaskObj, subLlmTaskId, llmParams, new ArrayList<>(1), new ArrayList<>(1));
                String imageIdKey = imageIdKeyBuilder(pictureInfoList);
                TieSubtaskHistoryService.addIeSubTaskHistory(ieTaskObj, subLlmTaskId, imageIdKey);
            }
        }
        // No model task was started, so no result will come: the task fails, and the caller marks
        // the file as failed.
        if (StringUtils.isEmpty(llmTaskId)) {
            String errorMsg = ResManager.loadKDString("发起多模态大模型失败，请联系管理员检查。", "TiePullResultService_11", "ai-cvp-common", new Object[0]);
            updateTaskFail(ieTaskObj, errorMsg);
            throw new KDBizException(errorMsg);
        }
        //更新历史简单记录
        String llmNumber = varParams.get("llmNumber").toString();
        updateTieHistory(ieTaskObj, llmNumber);
        //返回最后发起的任务id
        return Long.parseLong(llmTaskId);
    }

    // 多模态大模型正式提取
    public static void createMultiLLMTask(DynamicObject ieTaskObj, List<ConversionAlgoInfo> tieImages) {
        // Single-plan image extraction. It runs only when tieType is non-empty and found inside
        // the text "4,5", such as "4" or "5"; other types return without doing anything.
        // Exceptions from the main body are caught: the task is marked failed and, for non-test
        // tasks, the call count is adjusted and the callback sent, so callers do not see them.
        String taskId = ieTaskObj.getString("taskid");
        try {
            String extractType = ieTaskObj.getString("tieType");
            if (StringUtils.isNotEmpty(extractType) && "4,5".contains(extractType)) {
                logger.info("准备发起多模态大模型任务，任务id:{}", taskId);
                Map<String, Object> varParams = buildVarParamsWithSinglePlan(ieTaskObj);
                // 提取目标分辨率用于图片下载和编码
                long targetTotalPixels = varParams.containsKey("targetTotalPixels")
                    ? (Long) varParams.get("targetTotalPixels")
                    : 4194304L;
                List<ConversionAlgoInfo> imageInfos = CommonUtil.transferUrl(tieImages, false, targetTotalPixels);
                //组装大模型输入
                int imageTokenLen = (int) varParams.get("imageTokenLen");
                // The flag picks the grouping routine; both routines take the same image list and
                // token budget.
                boolean useKDLLM = (boolean) varParams.get("useKDLLM");
                List<List<ConversionAlgoInfo>> pictureInfoListCollection;
                if (useKDLLM)
                    pictureInfoListCollection = IeContentSplitter.buildMultiLlmInputPictureListForKDLLM(imageInfos, imageTokenLen);
                else
                    pictureInfoListCollection = IeContentSplitter.buildMultiLlmInputPictureList(imageInfos, imageTokenLen);
                // No groups means no sub-task and no error; the model number is still written to
                // the task below.
                if (pictureInfoListCollection != null && !pictureInfoListCollection.isEmpty()) {
                    logger.info("图片分组完成,总图片数:{},分组数:{}", imageInfos.size(), pictureInfoListCollection.size());
                    for (int i = 0; i < pictureInfoListCollection.size(); i++) {
                        List<ConversionAlgoInfo> pictureInfoList = pictureInfoListCollection.get(i);
                        Map<String, Object> subTaskVarParams = new HashMap<>(varParams);
                        subTaskVarParams.put("images", pictureInfoList);
                        subTaskVarParams.put("subTaskIndex", i + 1);
                        subTaskVarParams.put("taskId", taskId);
                        Map<String, String> llmResultMap = CommonUtil.createLLMTaskV2(subTaskVarParams, extractType);
                        // An empty result map still leads to a history row and a sub-task entry
                        // with an empty model task id.
                        String llmTaskId = "";
                        String llmParams = "";
                        if (!llmResultMap.isEmpty()) {
                            llmTaskId = llmResultMap.get("taskId");
                            llmParams = llmResultMap.get("llmParams");
                        }
                        saveLLM(ieTaskObj, llmTaskId, llmParams, new ArrayList<>(1), new ArrayList<>(1));
                        String imageIdKey = imageIdKeyBuilder(pictureInfoList);
                        TieSubtaskHistoryService.addIeSubTaskHistory(ieTaskObj, llmTaskId, imageIdKey);
                    }
                }
                //更新历史简单记录
                String llmNumber = varParams.get("llmNumber").toString();
                updateTieHistory(ieTaskObj, llmNumber);
            }
        } catch (Exception e) {
            // Errors from parameter building, image transfer and sub-task creation all arrive
            // here; sub-tasks started before the error keep their history rows.
            logger.error("发起多模态大模型失败", e);
            updateTaskFail(ieTaskObj, ResManager.loadKDString("发起多模态大模型失败，请联系管理员检查。", "TiePullResultService_11", "ai-cvp-common", new Object[0]));
            //多模态调用失败，更新状态，调用次数调整，提取回调
            if (!ieTaskObj.getBoolean("istest")) {
                // Test tasks skip both the call-count adjustment and the callback.
                LicenseUtils.ensureCallNumToAlgoAsync(false, "AI_CVP_EXT", taskId, SourceTypeEnum.INFOEXTRACT);
                CommonUtil.doCallBack(ieTaskObj);
            }
        }
    }

    // 多方案多模态
    private static Map<String, Object> buildVarParamsWithMultiplePlan(DynamicObject taskObj, DynamicObject clsFileTaskObj) {
        // Builds one prompt for every plan in the task's multipleplan entries. Each plan's part
        // starts with its name and number from the cached map when a match exists, followed by its
        // field list; the largest reserve_tokens becomes max_tokens and, with the prompt length,
        // is subtracted from the KDLLM context length to give imageTokenLen.
        DynamicObjectCollection multipleplan = taskObj.getDynamicObjectCollection("multipleplan");
        List<Long> planIds = new ArrayList<>(16);
        for (DynamicObject iePlan : multipleplan) {
            DynamicObject fbasedataid = iePlan.getDynamicObject("fbasedataid");
            Object pkValue = fbasedataid.getPkValue();
            // Plan primary keys must be Long for this cast to succeed.
            planIds.add((Long) pkValue);
        }
        // No plans, a missing or empty cache entry, or an empty combined field text each end in a
        // 42000 business error before any model call.
        if (planIds.isEmpty())
            throw new KDBizException(new ErrorCode("42000", "业务异常，请联系管理员检查。"), new Object[0]);

        Object pkValue = clsFileTaskObj.getPkValue();
        // Values are compared with the plan key's string form below, so each cached pkid must be
        // that exact string.
        String extractMap = (String) cache.get(pkValue.toString());
        Map<String, Map<String, String>> numberAndNameMap = null;
        if (StringUtils.isNotEmpty(extractMap)) {
            numberAndNameMap = JSON.parseObject(extractMap, Map.class);
        }
        if (numberAndNameMap == null || numberAndNameMap.isEmpty())
            throw new KDBizException(new ErrorCode("42000", "未找到分类提取模板，请联系管理员检查。"), new Object[0]);

        //循环遍历所有的提取方案，构建信息说明
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("cvp_ie_mouldplan");
        DynamicObject[] iePlanObj = BusinessDataServiceHelper.load(planIds.toArray(), type);
        StringBuilder sb = new StringBuilder();
        // Starting at 4096 keeps max_tokens at 4096 or more: plans reserving 2000 and 6000 give
        // 6000, while plans reserving 1000 and 3000 give 4096.
        int maxReserveTokens = 4096;//默认预留字符数
        if (iePlanObj != null) {
            for (DynamicObject planObj : iePlanObj) {
                // The header comes from the first cache entry whose pkid matches: name "Invoice"
                // under number "INV01" gives "Invoice（编码:INV01）：" on its own line, and a plan with
                // no match gets its field list without a header.
                for (Map.Entry<String, Map<String, String>> entry : numberAndNameMap.entrySet()) {
                    String key = entry.getKey();
                    Map<String, String> value = entry.getValue();
                    if (value.get("pkid").equals(planObj.getPkValue().toString())) {
                        String name = value.get("name");
                        String beginStr = String.format("%s（编码:%s）：", name, key);
                        sb.append(beginStr).append("\n");
                        break;
                    }
                }
                sb.append(getFiledParamForKDLLMExtract(planObj));
                int reserveTokens = planObj.getInt("reserve_tokens");
                if (reserveTokens > maxReserveTokens)
                    maxReserveTokens = reserveTokens;
            }
        }
        if (StringUtils.isEmpty(sb.toString()))
            throw new KDBizException(new ErrorCode("42000", "业务异常，请联系管理员检查。"), new Object[0]);

        Map<String, Object> varParams = new HashMap<>(16);
        varParams.put("llmNumber", "kingdee_multi_llm");
        varParams.put("fieldParam", sb.toString());//构建各方案的参数
        varParams.put("max_tokens", maxReserveTokens);
        //方案为多模态的为自研大模型
        String kdMultipleIePrompt = getLLMConfigPrompt("tie_kd_multi_llm_prompt");
        String prompt = String.format(kdMultipleIePrompt, sb.toString());
        int contextLength = (int) CommonUtil.getCvpKDLLMContextLength();
        varParams.put("imageTokenLen", contextLength - maxReserveTokens - prompt.length());
        varParams.put("contextLength", contextLength);
        varParams.put("useKDLLM", true);
        // 多方案多模态，标记为多文档模式
        varParams.put("isMultiple", true);
        varParams.put("multiplePrompt", prompt);

        // 提取分辨率参数（使用第一个方案的分辨率）
        if (iePlanObj != null && iePlanObj.length > 0) {
            // The first plan in load order sets the resolution for every image of the task.
            String resolution = iePlanObj[0].getString("resolution");
            long targetTotalPixels = ResolutionConstants.parseTotalPixels(resolution);
            varParams.put("targetTotalPixels", targetTotalPixels);
        }

        return varParams;
    }

    /**
     * Lists a plan's fields for the KDLLM prompt: fields with an empty llmtabname come first, then
     * one block per table. Tables keep the order in which each name first appears and later
     * repeats are skipped, so rows tagged "", "A", "B", "A" give one common field, table A with
     * rows 2 and 4, then table B with row 3.
     */
    private static String getFiledParamForKDLLMExtract(DynamicObject planObj) {
        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection llmObjCol = planObj.getDynamicObjectCollection("llmentryentity");
        if (llmObjCol != null && !llmObjCol.isEmpty()) {
            //获得所有的非表格字段
            List<DynamicObject> llmCommonFieldsList = llmObjCol.stream().filter(obj -> StringUtils.isEmpty(obj.getString("llmtabname"))).collect(Collectors.toList());
            if (!llmCommonFieldsList.isEmpty()) {
                sb.append(buildCommonParamsForKDLLMExtract(llmCommonFieldsList));
            }
            //获得方案中的所有表格名称
            List<String> tabNameList = llmObjCol.stream().filter(obj -> StringUtils.isNotEmpty(obj.getString("llmtabname"))).map(obj -> obj.getString("llmtabname")).collect(Collectors.toList());
            Map<String, List<DynamicObject>> tabFieldMap = new LinkedHashMap<>(tabNameList.size());
            for (String tabName : tabNameList) {
                if (tabFieldMap.containsKey(tabName))
                    continue;
                List<DynamicObject> tabList = llmObjCol.stream().filter(obj -> StringUtils.isNotEmpty(obj.getString("llmtabname")) && obj.getString("llmtabname").equals(tabName)).collect(Collectors.toList());
                tabFieldMap.put(tabName, tabList);
            }
            if (!tabFieldMap.isEmpty()) {
                sb.append(buildTabParamsForKDLLMExtract(tabFieldMap));
            }
        }
        return sb.toString();
    }

    // 构建各个表格的字段说明
    private static String buildTabParamsForKDLLMExtract(Map<String, List<DynamicObject>> tabFieldMap) {
        StringBuilder sb = new StringBuilder();
        int tableIndex = 1;
        for (Map.Entry<String, List<DynamicObject>> entry : tabFieldMap.entrySet()) {
            List<DynamicObject> fieldsList = entry.getValue();
            // Tables are labelled 表格1, 表格2 and so on in map order; the stored table name itself is
            // not printed.
            String tabName = String.format("表格%d", tableIndex++);
            String tableBegin = String.format("- %s：", tabName);
            sb.append(tableBegin).append("\n");
            //遍历各个表格中的字段
            for (int i = 0; i < fieldsList.size(); i++) {
                DynamicObject obj = fieldsList.get(i);
                String llmextractfield = obj.getString("llmextractfield");
                // Every field row needs llmfieldtype set, or getString on the null reference
                // throws NullPointerException.
                String typeNameByType = obj.getDynamicObject("llmfieldtype").getString("name");
                String llmexdescription = obj.getString("llmexdescription");
                String llmoutput = obj.getString("llmoutput");
                // Each line is trimmed by getParam and indented four spaces under its table
                // heading.
                String tf = String.format("- %s：%s | %s | %s", llmextractfield, typeNameByType, llmexdescription, llmoutput);
                tf = getParam(tf);
                sb.append("    ").append(tf).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Strips trailing "|" characters one at a time by recursion: "x | y | out||" becomes "x | y |
     * out", while a string ending in "| " with a space is left unchanged.
     */
    private static String getParam(String str) {
        if (StringUtils.isNotEmpty(str) && str.endsWith("|")) {
            str = str.substring(0, str.lastIndexOf("|"));
            if (str.endsWith("|")) {
                str = getParam(str);
            }
        }
        return str;
    }

    //构建字段的名称、字段的类型、字段的提取描述、识别后打印格式
    private static String buildCommonParamsForKDLLMExtract(List<DynamicObject> llmCommonFieldsList) {
        // One line per field as "- name：type | description | output", with an empty description or
        // output written as an empty string: a field with no output gives "- Amount：number | total
        // due | ".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < llmCommonFieldsList.size(); i++) {
            DynamicObject obj = llmCommonFieldsList.get(i);
            String llmextractfield = obj.getString("llmextractfield");//字段的名称
            String typeNameByType = obj.getDynamicObject("llmfieldtype").getString("name");//归类型的名称
            String llmexdescription = obj.getString("llmexdescription");//字段的提取描述
            String llmoutput = obj.getString("llmoutput");// 识别后的打印格式，即输出结果要求
            String f = String.format("- %s：%s | %s | %s", llmextractfield, typeNameByType, StringUtils.isEmpty(llmexdescription) ? "" : llmexdescription, StringUtils.isEmpty(llmoutput) ? "" : llmoutput);
            sb.append(f).append("\n");
        }
        return sb.toString();
    }

    //组装大模型参数（同一个方案的）
    private static Map<String, Object> buildVarParamsWithSinglePlan(DynamicObject taskObj) {
        // Loads the task's single plan, resolves the model number from llm or, for
        // multi_model_extract plans, multi_model, with no default, and builds the base parameters
        // in buildParamMap. Two plan settings then add to them: a target pixel total for
        // multi_model_extract plans on the KDLLM number, and for the kd_self prompt frame a
        // configured prompt that replaces fieldParam and the image budget.
        DynamicObject iemould = taskObj.getDynamicObject("iemould");
        Object pkValue = iemould.getPkValue();
        //加载大模型相关字段
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle(pkValue, "cvp_ie_mouldplan", "id,number,llm,docdescrip,reserve_tokens,llmentryentity,llmentryentity.llmtabnum,llmentryentity.llmextractnum,llmentryentity.llmtabname,llmentryentity.llmextractfield,llmentryentity.llmfieldtype,llmentryentity.llmexdescription,llmentryentity.llmoutput,extract_way,multi_model,resolution,multi_prompt_frame,name");
        String docdescrip = planObj.getString("docdescrip");
        String llmNumber = planObj.getString("llm");
        if(StringUtils.isNotEmpty(planObj.getString("extract_way")) && planObj.getString("extract_way").equals("multi_model_extract"))
            llmNumber = planObj.getString("multi_model");
        int reserveTokens = planObj.getInt("reserve_tokens");
        String fieldParam = CommonUtil.getFieldParam(planObj);//将各个字段信息拼接字符串
        Map<String, Object> varParams = buildParamMap(llmNumber, docdescrip, fieldParam, reserveTokens);

        //自研多模态：从方案读取分辨率参数
        if ("multi_model_extract".equals(planObj.getString("extract_way"))
            && "kingdee_multi_llm".equalsIgnoreCase(llmNumber)) {
            // Resolution is read only in this combination; other plans leave the pixel total to
            // the fallback in the callers.
            String resolution = planObj.getString("resolution");
            long targetTotalPixels = ResolutionConstants.parseTotalPixels(resolution);
            varParams.put("targetTotalPixels", targetTotalPixels);
            logger.info("方案分辨率:{}, 目标像素总量:{}", resolution, targetTotalPixels);
        }

        //方案为多模态且使用自研提示词框架
        if ("multi_model_extract".equals(planObj.getString("extract_way")) && "kd_self".equals(planObj.getString("multi_prompt_frame"))) {
            // The kd_self frame overrides buildParamMap whatever the model number: fieldParam
            // becomes the headed field list, imageTokenLen is recomputed from the KDLLM context
            // length and reserve_tokens, and useKDLLM turns true so the KDLLM grouping is used.
            StringBuilder sb = new StringBuilder();
            // Name "Lease", number "P01" and description "rental contract" give "Lease（提取对象编号:P01
            // 提取对象描述：rental contract）：" followed by the platform line separator.
            String beginStr = String.format("%s（提取对象编号:%s  提取对象描述：%s）：", planObj.getString("name"), planObj.getString("number"), docdescrip);
            sb.append(beginStr).append(System.lineSeparator());
            sb.append(getFiledParamForKDLLMExtract(planObj));
            //自研多模态方案的提示词模板
            String kdMultiPrompt = getLLMConfigPrompt("tie_kd_multi_llm_prompt");
            String prompt = String.format(kdMultiPrompt, sb.toString());
            int contextLength = (int) CommonUtil.getCvpKDLLMContextLength();
            varParams.put("fieldParam", sb.toString());//构建各方案的参数，给大模型
            varParams.put("isMultiple", true);
            varParams.put("multiplePrompt", prompt);
            varParams.put("imageTokenLen", contextLength - reserveTokens - prompt.length()); // 计算可用图像token
            varParams.put("contextLength", contextLength);
            varParams.put("useKDLLM", true);
            logger.info("使用自研多模态提示词框架(tie_kd_multi_llm_prompt)，prompt长度:{}", prompt.length());
        }
        return varParams;
    }

    /**
     * Joins the group's image ids in order: ids 11 and 12 give "$ImageIds:11,12", and an empty
     * group gives "$ImageIds:".
     */
    private static String imageIdKeyBuilder(List<ConversionAlgoInfo> imageInfos) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("$ImageIds:");
        for (int i = 0; i < imageInfos.size(); i++) {
            ConversionAlgoInfo imageInfo = imageInfos.get(i);
            stringBuilder.append(imageInfo.getImageId());
            if (i != imageInfos.size() - 1)
                stringBuilder.append(",");
        }
        return stringBuilder.toString();
    }

    /**
     * 更新信息提取历史简单信息
     *
     * @param taskObj   信息提取任务实体
     * @param llmNumber 大模型编号
     */
    private static void updateTieHistory(DynamicObject taskObj, String llmNumber) {
        // Records the model number and clears withctieresult, the same fields the text path sets
        // once its sub-tasks are started.
        taskObj.set("llmnumber", llmNumber);
        taskObj.set("withctieresult", false);
        SaveServiceHelper.save(new DynamicObject[]{taskObj});
    }

    // 更新任务失败信息
    public static void updateTaskFail(DynamicObject taskObj, String errorMsg) {
        // Marks the task failed with the message as progress info, stamps the end time in epoch
        // milliseconds and empties the extraction result before writing the entity through
        // SaveServiceHelper.update.
        taskObj.set("progressinfo", errorMsg);
        taskObj.set("extractstatus", "error");
        taskObj.set("billenddate", System.currentTimeMillis());
        taskObj.set("billieresult", "");
        SaveServiceHelper.update(taskObj);
    }

    /**
     * 构建大模型参数map
     *
     * @param llmNumber   模型编码
     * @param docdescrip  文档描述
     * @param fieldParam  字段参数
     * @param reserveTokens 预留token数
     * @return 大模型参数map
     */
    private static Map<String, Object> buildParamMap(String llmNumber, String docdescrip, String fieldParam, int reserveTokens){
        // Base parameters for single-plan image extraction. The KDLLM number uses the configured
        // KDLLM context length, any other number except the default uses CommonUtil.getLLMInfo and
        // must pass validateContextLengthLimit, and the default number gets 0 for both values.
        // Example: context 32000, reserve 4096 and a 2000-character prompt give imageTokenLen
        // 25904.
        Map<String, Object> varParams = new HashMap<>(16);

        varParams.put("llmNumber", llmNumber);
        varParams.put("docDescription", docdescrip);
        varParams.put("fieldParam", fieldParam);
        varParams.put("max_tokens", reserveTokens);
        String prompt = String.format("你的任务是从图片中提取和总结信息。这个文档描述的内容是：%s。请帮我从片段中提取如下几个非表格字段和表格字段，表格字段以格式化表格的形式的json输出（按照下方输出示例中的示例输出），需注意表格字段的key和value也是按照一一对应的样式输出，非表格字段以标准json形式输出。字段的要求、类型、描述、和输出结果的要求如下：\n%s\n输出要求：\n1.用标准的json输出\n2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n3.json里表格1字段中的key分别为上方{表格1-字段1名称}、{表格1-字段2名称}....{表格1-字段n名称}，表格2字段中的key分别为上方{表格2-字段1名称}、{表格2-字段2名称}....{表格2-字段n名称}，以此类推。\n4.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n5.要提取的表格行比较多的情况下请全部输出，不要只输出部分行。\n6.输出结果示例（示例中“非表格字段”、“表格字段”、“表格1字段”等分类标识需连带一起输出）:\n```json{\n\"非表格字段\": {\n\"商品名称\": \"xxxxx\",\n\"甲方\": \"xx\"\n},\n\"表格字段\": {\n\"表格1字段\": [{\n\"姓名\": \"张三\",\n\"语文成绩\": 88,\n\"数学成绩\": 77\n},\n{\n\"姓名\": \"李四\",\n\"语文成绩\": 98,\n\"数学成绩\": 67\n}\n],\n\"表格2字段\": [{\n\"序号\": \"01\",\n\"商品名称\": \"咖啡\",\n\"价格\": 77\n},\n{\n\"序号\": \"02\",\n\"商品名称\": \"牛奶\",\n\"价格\": 67\n}\n]\n}\n}```\n",
                docdescrip, fieldParam);
        // Only the KDLLM branch sets this to true, so createMultiLLMTask uses the generic grouping
        // for every other model unless the kd_self frame later overrides it.
        varParams.put("useKDLLM", false);
        //自研多模态大模型
        if ("kingdee_multi_llm".equalsIgnoreCase(llmNumber)) {
            int contextLength = (int) CommonUtil.getCvpKDLLMContextLength();
            prompt = String.format("你的任务是从图片中提取和总结信息。这个文档描述的内容是：%s。请帮我从片段中提取如下几个非表格字段和表格字段，表格字段以格式化表格的形式的json输出（按照下方输出示例中的示例输出），需注意表格字段的key和value也是按照一一对应的样式输出，非表格字段以标准json形式输出。字段的要求、类型、描述、和输出结果的要求如下：\n%s\n输出要求：\n1.用标准的json输出\n2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n3.json里表格1字段中的key分别为上方{表格1-字段1名称}、{表格1-字段2名称}....{表格1-字段n名称}，表格2字段中的key分别为上方{表格2-字段1名称}、{表格2-字段2名称}....{表格2-字段n名称}，以此类推。\n4.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n5.要提取的表格行比较多的情况下请全部输出，不要只输出部分行。\n6.输出结果示例（示例中“非表格字段”、“表格字段”、“表格1字段”等分类标识需连带一起输出）:\n```json{\n\"非表格字段\": {\n\"商品名称\": \"xxxxx\",\n\"甲方\": \"xx\"\n},\n\"表格字段\": {\n\"表格1字段\": [{\n\"姓名\": \"张三\",\n\"语文成绩\": 88,\n\"数学成绩\": 77\n},\n{\n\"姓名\": \"李四\",\n\"语文成绩\": 98,\n\"数学成绩\": 67\n}\n],\n\"表格2字段\": [{\n\"序号\": \"01\",\n\"商品名称\": \"咖啡\",\n\"价格\": 77\n},\n{\n\"序号\": \"02\",\n\"商品名称\": \"牛奶\",\n\"价格\": 67\n}\n]\n}\n}```\n",
                docdescrip, fieldParam);
            varParams.put("imageTokenLen", contextLength - reserveTokens - prompt.length());
            varParams.put("contextLength", contextLength);
            varParams.put("useKDLLM", true);
        } else if (!"DOUBAO_PRO".equals(llmNumber)) {
            int contextLength = CommonUtil.getLLMInfo(llmNumber);
            int imageTokenLen = contextLength - reserveTokens - prompt.length(); // 计算可用图像token
            //验证提示词长度不能超过上下文长度
            validateContextLengthLimit(imageTokenLen);
            varParams.put("imageTokenLen", imageTokenLen);
            varParams.put("contextLength", contextLength);
        } else {
            // The default model is passed contextLength 0 and imageTokenLen 0 to the grouping and
            // the model call.
            varParams.put("contextLength", 0);
            varParams.put("imageTokenLen", 0);
        }
        logger.info("多模态大模型参数表varParams: {}", varParams);
        return varParams;
    }

    /**
     * 根据提示词编号获取提示词
     *
     * @param promptNumber 提示词编号
     * @return 提示词
     */
    public static String getLLMConfigPrompt(String promptNumber) {
        // Looks up a cvp_llm_config row by number and returns its preset prompt; a missing row or
        // an empty prompt throws 42000, so callers can format the result without a null check.
        QFilter numberFilter = new QFilter("number", "=", promptNumber);
        DynamicObject promptObj = BusinessDataServiceHelper.loadSingle("cvp_llm_config", "id,presetprompt_tag", new QFilter[]{numberFilter});
        String prompt = null;
        if (promptObj != null) {
            prompt = promptObj.getString("presetprompt_tag");
        }
        if (StringUtils.isEmpty(prompt)) {
            logger.error("提示词为空，请检查");
            throw new KDBizException(new ErrorCode("42000", "提示词为空，请联系管理员处理。"), new Object[0]);
        }
        return prompt;
    }
}
