package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.ai.cvp.common.Enum.IeExtractTypeEnum;
import kd.ai.cvp.common.Enum.OcrLayoutTypeEnum;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.IeCellEntity;
import kd.ai.cvp.entity.ie.PicAndPdfCellVO;
import kd.ai.cvp.entity.ie.PicAndPdfTableVO;
import kd.ai.cvp.entity.ie.VLLMComplexRecResultVO;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class CommonUtil {

    private static final Log logger = LogFactory.getLog(CommonUtil.class);

    public static Map<String, String>  buildCallCBackParamForClassify(boolean retWithStream) {
        Map<String, String> map = new HashMap<>();
        map.put("priority", "0");
        // The stream flag is passed as "true" or "false". The notify_ms entries route the reply to
        // llmResponseHandlerForCls.
        map.put("stream", String.valueOf(retWithStream));
        map.put("notify_ms_cloudid", "ai");
        map.put("notify_ms_appid", "cvp");
        map.put("notify_ms_service_name", "OcrClassifierService");
        map.put("notify_ms_method_name", "llmResponseHandlerForCls");
        map.put("sourceCode","visual_recognition_service");
        JSONObject visionSourceJson = new JSONObject();
        visionSourceJson.put("sourceApp","视觉识别服务");
        map.put("aiccLogKey",visionSourceJson.toJSONString());
        map.put("sourceCode","visual_recognition_service");
        return map;
    }

    /**
     * A null or empty reply is returned unchanged.
     */
    public static String commonPreParse(String result) {
        if(StringUtils.isEmpty(result)) {
            return result;
        }
        result = validAndRemoveThinking(result);
        // The opening fence is cut first (7 is the length of "```json"), so that the lastIndexOf
        // below lands on the closing fence and not on the opening one.
        if(result.contains("```json")) {
            int tagIndex = result.indexOf("```json");
            result = result.substring(tagIndex + 7);
        }
        if(result.contains("```")) {
            int endTagIndex = result.lastIndexOf("```");
            result = result.substring(0,endTagIndex);
        }
        if (result.contains("\\")) {
            // A lone backslash that does not start a valid JSON escape and is not itself escaped
            // becomes "|", so a JSON parser accepts the text. For example, a Windows path C:\x
            // turns into C:|x, while \n and \\ are left as they are.
            String regex = "(?<!\\\\)\\\\(?![\"/\\\\bfnrtu])";
            result = result.replaceAll(regex, "|");
        }
        // After the fences are removed, any text outside the outermost braces is cut, keeping only
        // the first "{" through the last "}".
        if (result.contains("{") && !result.startsWith("{")) {
            result = result.substring(result.indexOf("{"));
        }
        if (result.contains("}") && !result.endsWith("}")) {
            result = result.substring(0,result.lastIndexOf("}") + 1);
        }
        return result;
    }

    private static String validAndRemoveThinking(String result) {
        String thinkEndStr = "</think>";
        if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(result) && result.contains(thinkEndStr)) {
            // 8 is the length of "</think>". Only the text after the last closing tag is kept, so
            // all reasoning blocks are dropped.
            result = result.substring(result.lastIndexOf(thinkEndStr)+8);
        }
        String thinkEndStrV2 = "<think>";
        if(StringUtils.isNotEmpty(result) && result.contains(thinkEndStrV2)) {
            // 7 is the length of "<think>". If an opening tag was never closed, only what follows
            // its last occurrence remains.
            result = result.substring(result.lastIndexOf(thinkEndStrV2)+7);
        }
        return result;
    }

    public static String buildMarkDownText(DocTotalRecLayoutDataVO layout) {
        if(layout != null) {
            // Figure layouts are rendered by buildFigureInfo. Any other layout contributes its
            // text plus a newline, or "" when it is null or has no text.
            if(OcrLayoutTypeEnum.FIGURE.getType().equals(layout.getLayoutType())) {
                return buildFigureInfo(layout);
            }
            String layoutText = layout.getText();
            if(StringUtils.isNotEmpty(layoutText)) {
                return layoutText.concat("\n");
            }
        }
        return "";
    }

    public static String buildMarkDownTab(boolean isBegin,DocTotalRecLayoutDataVO layout) {
        StringBuilder sb = new StringBuilder();
        if(!isBegin) {
            sb.append("\n");
        }
        // The layout and its table must be non-null.
        PicAndPdfTableVO table = layout.getTable();
        List<PicAndPdfCellVO> cells = table.getCells();
        int colNumber = table.getColNumber();
        int rowNumber = table.getRowNumber();
        // Merged cells are expanded so that every grid position they cover carries their text.
        // When cells overlap, a later cell overwrites an earlier one. The lookups below use new
        // key objects, so IeCellEntity must compare by row and column.
        Map<IeCellEntity,String> cellEntityMap = new HashMap<>(10);
        for (PicAndPdfCellVO cell : cells) {
            int startRow = cell.getStartRow();
            int endRow = cell.getEndRow();
            int startCol = cell.getStartCol();
            int endCol = cell.getEndCol();
            String text = cell.getCombinedText();
            cellEntityMap.putAll(createCellsByCell(startRow,endRow,startCol,endCol,text));
        }
        // Grid positions are 1-based to match the cell ranges. Positions that no cell covers are
        // printed empty.
        for (int j = 0; j < rowNumber; j++) {
            for (int i = 0; i < colNumber; i++) {
                IeCellEntity ieCellEntity = new IeCellEntity();
                ieCellEntity.setCellRow(j + 1);
                ieCellEntity.setCellCol(i + 1);
                if(!cellEntityMap.containsKey(ieCellEntity)) {
                    cellEntityMap.put(ieCellEntity, "");
                }
                String text = cellEntityMap.get(ieCellEntity);
                // A "|" in a cell would split the Markdown column, so it is replaced.
                if(StringUtils.isNotEmpty(text) && text.contains("|")) {
                    text = text.replace("|","、");
                }
                sb.append("| ").append(text);
            }
            sb.append(" | ").append("\n");
            // Markdown needs a separator row directly after the header row, and this table treats
            // its first row as the header.
            if(j == 0) {
                for (int k = 0; k < colNumber; k++) {
                    sb.append("| ").append("---");
                }
                sb.append(" | ").append("\n");
            }
        }
        return sb.append("\n").toString();
    }

    public static String buildMarkDownTabV2(boolean isBegin, VLLMComplexRecResultVO.PageData layout) {
        StringBuilder sb = new StringBuilder();
        if(!isBegin) {
            sb.append("\n");
        }
        String table = layout.getLayoutText();
        if(StringUtils.isNotEmpty(table)) {
            table = table.replace("<table>","").replace("</table>","");
            // This splitting only recognises bare "<tr>" and "<td>" tags without attributes. Any
            // text before the first "<tr>" becomes a row of its own.
            String[] split = table.split("<tr>");
            boolean isFirstLine = true;
            for (String line : split) {
                line = line.replace("</tr>","");
                String[] cols = line.split("<td>");
                for (String col : cols) {
                    String text = col.replace("</td>","");
                    if (StringUtils.isNotEmpty(text) && text.contains("|")) {
                        text = text.replace("|", "、");
                    }
                    sb.append("| ").append(text);
                }
                sb.append(" | ").append("\n");
                if (isFirstLine) {
                    isFirstLine = false;
                    // The separator width comes from the column count of the first row.
                    for (int k = 0; k < cols.length; k++) {
                        sb.append("| ").append("---");
                    }
                    sb.append(" | ").append("\n");
                }
            }
        }
        return sb.append("\n").toString();
    }

    private static Map<IeCellEntity,String> createCellsByCell(int startRow,int endRow,int startCol,int endCol,String text) {
        int deltRow = endRow - startRow;
        int deltCol = endCol - startCol;
        Map<IeCellEntity,String> map = new HashMap<>(10);
        // Both ranges are inclusive. For example, rows 2..3 and columns 1..2 give four entries. If
        // an end is below its start, the map is empty.
        for (int i = startRow; i < startRow + deltRow + 1; i++) {
            for (int j = startCol; j < startCol + deltCol + 1; j++) {
                IeCellEntity ieCellEntity = new IeCellEntity();
                ieCellEntity.setCellRow(i);
                ieCellEntity.setCellCol(j);
                map.put(ieCellEntity,text);
            }
        }
        return map;
    }

    public static String getFieldParam(DynamicObject planObj) {
        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection llmObjCol = planObj.getDynamicObjectCollection("llmentryentity");
        if(llmObjCol == null || llmObjCol.isEmpty()) {
            return sb.toString();
        }
        // Rows without a table name form the common field section. Rows that have one are grouped
        // per table below.
        List<DynamicObject> llmCommonFieldsList = llmObjCol.stream().filter(obj -> StringUtils.isEmpty(obj.getString("llmtabname"))).collect(Collectors.toList());
        if(!llmCommonFieldsList.isEmpty()) {
            sb.append(buildCommonParams(llmCommonFieldsList)).append("\n");
        }
        List<String> tabNameList = llmObjCol.stream().filter(obj -> StringUtils.isNotEmpty(obj.getString("llmtabname"))).map(obj -> obj.getString("llmtabname")).collect(Collectors.toList());
        Map<String,List<DynamicObject>> tabFieldMap = new HashMap<>(tabNameList.size());
        String tableFormat = "表格 %s 字段";
        List<String> listTab = new ArrayList<>(0);
        int tableIndex = 1;
        // Each distinct table name gets one label, numbered in order of first appearance: "表格 1
        // 字段", "表格 2 字段", and so on. Repeated names are skipped.
        for (String tabName : tabNameList) {
            if(listTab.contains(tabName)) {
                continue;
            }
            List<DynamicObject> tabList = llmObjCol.stream().filter(obj -> StringUtils.isNotEmpty(obj.getString("llmtabname")) && obj.getString("llmtabname").equals(tabName)).collect(Collectors.toList());
            String tableName = String.format(tableFormat, tableIndex);
            tabFieldMap.put(tableName,tabList);
            listTab.add(tabName);
            tableIndex++;
        }
        // Because tabFieldMap is a HashMap, tables are written in hash order, which need not
        // follow their numbering.
        if(!tabFieldMap.isEmpty()) {
            sb.append(buildTabParams(tabFieldMap)).append("\n");
        }
        return sb.toString();
    }

    private static String buildTabParams(Map<String, List<DynamicObject>> tabFieldMap) {
        String tabMustInput = "%s-字段%s名称：{%s}。字段类型：{%s}、";
        String tabOptInputDesc = "%s-字段%s描述与提取要求：{%s}、";
        String tabOptInputOutput = "%s-字段%s输出结果要求：{%s}、";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<DynamicObject>> entry : tabFieldMap.entrySet()) {
            List<DynamicObject> fieldsList = entry.getValue();
            String tabName = entry.getKey();
            for (int i = 0; i < fieldsList.size(); i++) {
                DynamicObject obj = fieldsList.get(i);
                int index = i + 1;
                String llmextractfield = obj.getString("llmextractfield");
                // Every field row must reference a field type, otherwise this call fails.
                String typeNameByType = obj.getDynamicObject("llmfieldtype").getString("name");
                String mustInputStr = String.format(tabMustInput, tabName, index, llmextractfield, typeNameByType);
                sb.append(mustInputStr);

                String llmexdescription = obj.getString("llmexdescription");
                String llmoutput = obj.getString("llmoutput");
                // The description and output requirements are added only when they contain
                // non-whitespace text.
                if (StringUtils.isNotEmpty(llmexdescription) && StringUtils.isNotEmpty(llmexdescription.trim())) {
                    String descStr = String.format(tabOptInputDesc, tabName, index, llmexdescription);
                    sb.append(descStr);
                }
                if (StringUtils.isNotEmpty(llmoutput) && StringUtils.isNotEmpty(llmoutput.trim())) {
                    String outputStr = String.format(tabOptInputOutput, tabName, index, llmoutput);
                    sb.append(outputStr);
                }
                sb.append("\n");
            }
        }
        // Removes the newline after the last field, so the caller's own appended newline does not
        // leave a blank line.
        if(StringUtils.isNotEmpty(sb.toString())) {
            return sb.substring(0,sb.lastIndexOf("\n"));
        }
        return "";
    }

    public static Map<String, String> createLLMTaskV2(Map<String, Object> varParams, String tieType) {
        Map<String,String> map = new HashMap<>(2);
        if(varParams != null && !varParams.isEmpty()) {
            Object docWordObj = varParams.get("docWord");
            String fieldParam = (String) varParams.get("fieldParam");
            String docDescription = (String) varParams.get("docDescription");
            Object images = varParams.get("images");
            String llmNumber = (String) varParams.get("llmNumber");
            Object taskIdObj = varParams.get("taskId");
            // When no model is given, the default is DOUBAO_PRO. serviceNumber then stays empty
            // and is later taken from the "service" returned with the model and prompt.
            if(StringUtils.isEmpty(llmNumber)) {
                logger.info("空大模型编码，使用默认豆包模型");
                llmNumber = "DOUBAO_PRO";
            }
            long taskId = 0;
            if (taskIdObj != null) {
                taskId = Long.parseLong(taskIdObj.toString());
            }
            int maxTokens = 16384;
            if(varParams.containsKey("max_tokens")) {
                maxTokens = Integer.parseInt(varParams.get("max_tokens").toString());
                logger.info("【创建LLM任务V2】max_tokens使用传入值：" + maxTokens);
            } else {
                logger.info("【创建LLM任务V2】传入值不存在max_tokens，故max_tokens使用默认值：" + maxTokens);
            }
            int contextLength = 0;
            // An explicit contextLength takes precedence. Otherwise it is looked up only for
            // non-default models, and it stays 0 for the default.
            if(varParams.containsKey("contextLength")) {
                contextLength = Integer.parseInt(varParams.get("contextLength").toString());
            } else if(!"DOUBAO_PRO".equals(llmNumber)) {
               contextLength = getLLMInfo(llmNumber);
            }
            String serviceNumber = "";
            if(!"DOUBAO_PRO".equals(llmNumber)) {
                serviceNumber = llmNumber;
            }
            Map<String,String> modelMap = new HashMap<>(16);
            int imageTokenLen = 0;
           // tieType must be a numeric string, otherwise parseInt throws.
           if(IeExtractTypeEnum.byVLLM(Integer.parseInt(tieType))) {
               // Only the presence of the key matters, not its value. When the key is present,
               // multiplePrompt must also be present.
               boolean isMultiple = varParams.containsKey("isMultiple");
               String prompt = "";
                if(isMultiple) {
                    prompt = varParams.get("multiplePrompt").toString();
                } else {
                    prompt = String.format("你的任务是从图片中提取和总结信息。这个文档描述的内容是：%s。请帮我从片段中提取如下几个非表格字段和表格字段，表格字段以格式化表格的形式的json输出（按照下方输出示例中的示例输出），需注意表格字段的key和value也是按照一一对应的样式输出，非表格字段以标准json形式输出。字段的要求、类型、描述、和输出结果的要求如下：\n%s\n" +
                            "输出要求：\n" +
                            "1.用标准的json输出\n" +
                            "2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n" +
                            "3.json里表格1字段中的key分别为上方{表格1-字段1名称}、{表格1-字段2名称}....{表格1-字段n名称}，表格2字段中的key分别为上方{表格2-字段1名称}、{表格2-字段2名称}....{表格2-字段n名称}，以此类推。\n" +
                            "4.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n" +
                            "5.要提取的表格行比较多的情况下请全部输出，不要只输出部分行。\n" +
                            "6.输出结果示例（示例中“非表格字段”、“表格字段”、“表格1字段”等分类标识需连带一起输出）:\n" +
                            "```json" +
                            "{\n" +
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
                            "}" +
                            "```\n", docDescription, fieldParam);
                }
                modelMap.put("prompt",prompt);
                modelMap.put("service",llmNumber);
                if(varParams.containsKey("imageTokenLen")) {
                    imageTokenLen = Integer.parseInt(varParams.get("imageTokenLen").toString());
                }else if(contextLength > 0) {
                    // Without an explicit budget, the image share is what remains of the context
                    // after the output allowance and the prompt. The prompt's character count
                    // stands in for its token count. For example, 32768 - 16384 - 2000 = 14384.
                    imageTokenLen = contextLength - maxTokens - prompt.length();
                }
            } else {
                modelMap = getLLMModelAndPrompt(docDescription, fieldParam,(String) docWordObj,serviceNumber, maxTokens,contextLength);
            }
            if(!modelMap.isEmpty()) {
                String prompt = modelMap.get("prompt");
                String serviceNum = modelMap.get("service");
                if(StringUtils.isEmpty(serviceNumber)) {
                    serviceNumber = serviceNum;
                }
                Map<String, Object> params;
                if(IeExtractTypeEnum.byVLLM(Integer.parseInt(tieType))) {
                    params = CommonUtil.buildMultiParam(prompt, images, imageTokenLen, maxTokens, true,serviceNumber);
                } else {
                    params = CommonUtil.buildReqParam(prompt, maxTokens);
                }
                Map<String, String> resultMap = doReqLLM(serviceNumber, taskId, params);
                if (resultMap != null) {
                    // Success requires errorCode "0". The task id and the serialized request are
                    // then returned so the caller can keep them with the task.
                    if("0".equals(resultMap.get("errorCode"))) {
                        map.put("taskId",resultMap.get("id"));
                        map.put("llmParams",JSON.toJSONString(params));
                        return map;
                    }else {
                        String errorCode = resultMap.get("errorCode");
                        String message = resultMap.get("message");
                        logger.error("error:{},message:{}",errorCode,message);
                        throw new KDBizException(new ErrorCode(errorCode,message));
                    }
                }
            }
        }
        // This is reached when varParams is empty, when no model or prompt was produced, or when
        // the request returned nothing.
        throw new KDBizException(new ErrorCode("403001", ResManager.loadKDString("大模型任务创建失败。","CommonUtil_195","ai-cvp-common",new Object[0])));
    }

}
