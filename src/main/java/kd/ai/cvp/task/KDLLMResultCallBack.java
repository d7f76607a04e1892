/*
 * Processes the completion reply of an asynchronous large-model extraction task and writes the
 * parsed result back to the extraction records. callback finds the cvp_ie_llm_history record by
 * the reply's task id, loads its parent cvp_ie_history record, and hands the content to
 * doAfterHandler, which cleans and parses it and sends it down either the mixed multi-plan path or
 * the single-plan path. On the single-plan path each reply is first saved on its own record. The
 * callback that holds the merge lock once every subtask has succeeded then merges all subtask
 * results into integratedllmresult_tag. A first extraction whose plain fields came back empty can
 * start new model tasks through the remote service, keep the merged result in the distributed
 * cache for a day, and let the later replies complete it. Exceptions raised while callback runs
 * end in its catch block, which marks the loaded records as error.
 */
package kd.ai.cvp.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.IeExtractTypeEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.ResolutionConstants;
import kd.ai.cvp.entity.Choice;
import kd.ai.cvp.entity.KDLLMProjectResp;
import kd.ai.cvp.entity.ie.GeneralIEResult;
import kd.ai.cvp.entity.ie.IeLLMExtractResultVO;
import kd.ai.cvp.entity.ie.MultiplePlanResult;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.task.tie.history.TieSubtaskHistoryService;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.IeContentSplitter;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class KDLLMResultCallBack {
    private static Log log = LogFactory.getLog(KDLLMResultCallBack.class);

    /**
     * ai-cvp-common
     */
    private static final String APPID="ai-cvp-common";
    // 大模型提取结果为空
    private static final String LLM_RESULT_NOT_FOUND="not found";
    // 表格N
    private static final String TABLE_FORMAT="表格%s";
    /**
     * Milliseconds passed to tryLock in llmResultAfterHandle; 60 * 1000 is one minute. A callback
     * that cannot take the merge lock for its parent task within that time returns without
     * merging.
     */
    private static final long LOCKWAITTIME = 60 * 1000L;
    /**
     * Shared across nodes through the ai-cvp distributed cache. This class reads two kinds of
     * entries from it: the mixed-plan classification map, stored under the bare ie task id, and
     * the merged first-round result, stored under cvp_ie_integrated_result_ followed by the parent
     * history pk.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai-cvp");

    /**
     * 回调入口，解析回调结果并更新到对应单据中
     * @param kdllmProjectResp 回调请求参数
     */
    public static void callback(KDLLMProjectResp kdllmProjectResp){
        // Declared before the try so the catch block can mark whichever records were already
        // loaded. A null here means the failure came before that load, and the record is left
        // untouched.
        DynamicObject historyObj = null;
        DynamicObject llmHistoryObj = null;
        String ieTaskId = null;
        try {
            // A null reply is skipped without any lookup, logging or status change.
            if (kdllmProjectResp != null){
                String taskId = kdllmProjectResp.getId();
                String status = kdllmProjectResp.getStatus();
                String errorCode = kdllmProjectResp.getErrorCode();
                kdllmProjectResp.getStream();
                kdllmProjectResp.getObject();
                kdllmProjectResp.getModel();
                kdllmProjectResp.getUsage();
                String message = kdllmProjectResp.getMeesage();
                List<Choice> choices = kdllmProjectResp.getChoices();
                //根据taskId，查询大模型提取历史单据
                QFilter qFilter=new QFilter("llmtaskid","=",taskId);
                // The reply id is matched against llmtaskid, and only the listed properties are
                // loaded. The status and result fields that doAfterHandler writes later are among
                // them.
                llmHistoryObj = BusinessDataServiceHelper.loadSingle("cvp_ie_llm_history","id,ismultiple,llmresult_tag,layoutdata_tag,pageinfo_tag,reqparam_tag,requesttask,ieplan,firstextract,extractstatus,iehistory,llmtaskid,modifytime,llmresultreal_tag",new QFilter[]{qFilter});
                if(llmHistoryObj == null){
                    throw new KDBizException(ResManager.loadKDString("回调的大模型提取任务不存在，请检查。任务id:","KDLLMResultCallBack_14","ai-cvp-common")+taskId);
                }
                String iehistory = llmHistoryObj.getString("iehistory");
                // iehistory holds the parent pk as text. A non-numeric value throws
                // NumberFormatException before historyObj is set, so the catch block marks only
                // the model history as error.
                historyObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(iehistory),"cvp_ie_history");
                ieTaskId = historyObj.getString("taskid");
                // Only errorCode "0" counts as a completed call; an empty, null or other code goes
                // to the else branch. A "0" whose status is not success (case-insensitive) falls
                // through both branches and leaves every record unchanged.
                if (StringUtils.isNotEmpty(errorCode) && "0".equals(errorCode)){
                    if (StringUtils.isNotEmpty(status) && "success".equalsIgnoreCase(status)){
                        // Only the first choice is read. An empty choices list throws
                        // IndexOutOfBoundsException, which the catch block turns into an error
                        // status on both records.
                        String content = choices.get(0).getMessage().getContent();
                        doAfterHandler(content,llmHistoryObj,historyObj);

                        // 计次 - 为了不影响正常回调, 计次放到callback后面
                        if(!historyObj.getBoolean("isTest")) {
                            // 提取成功 - 调用计次
                            LicenseUtils.ensureCallNumToAlgoAsync(true, "AI_CVP_EXT",ieTaskId,SourceTypeEnum.INFOEXTRACT);
                            CommonUtil.doCallBack(historyObj);
                        }
                    }
                }else{
                    // Carries the remote errorCode and message into the catch block below, where
                    // they become the failure text.
                    throw new KDBizException(new ErrorCode(errorCode,message));
                }
            }
        }catch (Exception e){
            // Exceptions from the lookups, the parsing helpers and the merge all end here and are
            // not rethrown. The caller of callback therefore never sees the failure; it shows only
            // in the records and the log.
            log.error("回调结果失败,data信息：{}",JSON.toJSONString(kdllmProjectResp),e);
            if(historyObj != null) {
                if(!historyObj.getBoolean("istest")) {
                    if (StringUtils.isNotEmpty(ieTaskId)) {//有ieTaskId的才计次
                        LicenseUtils.ensureCallNumToAlgoAsync(false, "AI_CVP_EXT",ieTaskId,SourceTypeEnum.INFOEXTRACT);
                    }
                }
                //提取异常
                historyObj.set("extractstatus","error");
                String message = e.getMessage();
                // progressinfo keeps the first 200 characters. A 350-character message is cut to
                // characters 0 through 199, while a message of 200 or fewer characters is kept
                // whole.
                if (StringUtils.isNotEmpty(message) && message.length() > 200){
                    message = message.substring(0,200);
                }
                historyObj.set("progressinfo", StringUtils.isEmpty(message) ? ResManager.loadKDString("回调结果处理异常，请联系管理员检查问题。", "KDLLMResultCallBack_1", "ai-cvp-common") : message);
                // The business callback runs on the in-memory object, which already carries the
                // error status and text set above, before the record is saved.
                CommonUtil.doCallBack(historyObj);
                SaveServiceHelper.update(new DynamicObject[]{historyObj});
            }
            if(llmHistoryObj != null) {
                //提取异常
                llmHistoryObj.set("extractstatus","error");
                SaveServiceHelper.update(new DynamicObject[]{llmHistoryObj});
            }
        }
    }
    /**
     * Parsing gate for model text: empty text is rejected, CommonUtil.commonPreParse runs, table
     * values answered as not found are rewritten, and the text is parsed. The empty-text exception
     * is thrown inside the try and caught by the general catch. So every failure leaves with code
     * 403002 and either the not-json message or the generic processing message.
     */
    private static JSONObject beforeParse(String result) {
        try {
            if (!StringUtils.isNotEmpty(result)){
                throw new KDBizException(new ErrorCode("403002",ResManager.loadKDString("大模型返回结果为空，清理联系管理员处理。", "KDLLMResultCallBack_2", "ai-cvp-common")));
            }
            result = CommonUtil.commonPreParse(result);
            result = replaceNotFoundForTable(result);

            log.info("返回结果:{}",result);
            return JSON.parseObject(result);
        } catch (JSONException ex) {
            throw new KDBizException(new ErrorCode("403002",ResManager.loadKDString("大模型返回的结果不是需要的json结构，请联系管理员处理。", "KDLLMResultCallBack_3", "ai-cvp-common")));
        } catch (Exception e) {
            throw new KDBizException(new ErrorCode("403002",ResManager.loadKDString("大模型返回结果处理异常，请联系管理员处理。", "KDLLMResultCallBack_4", "ai-cvp-common")));
        }
    }
    private static String replaceNotFoundForTable(String result){
        // Matches a table key with digits, its closing quote and colon, then any run of characters
        // without [ or {, ending in not found. Because that run is greedy, one match stretches to
        // the last not found before the next [ or {.
        String regex = "表格[0-9]+\":[^\\[{]*not found";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(result);
        String str = "";
        String resStr = "";
        // Each match is swapped into the whole text with String.replace, so every not found inside
        // the matched span becomes [], and identical spans elsewhere in the text change too.
        // Example: "表格2": "not found" turns into "表格2": "[]", with the quotes kept.
        while (matcher.find()) {
            str = matcher.group();
            log.info("正则前置处理，匹配到：{}",str);
            if(str.contains(LLM_RESULT_NOT_FOUND)){
                resStr = str.replace(LLM_RESULT_NOT_FOUND,"[]");
                result = result.replace(str,resStr);
            }
        }
        return result;
    }

    /**
     * 针对特殊场景结果进行处理：去掉key的外层大括号及首尾空格
     * @param jsonResult
     * @return
     */
    private static JSONObject preHandleResult(JSONObject jsonResult) {
        // Null or empty input returns a new empty object, never null, so doAfterHandler can pass
        // the result on without a null check.
        JSONObject resultObj = new JSONObject();
        if (jsonResult != null && !jsonResult.isEmpty()) {
            resultObj = new JSONObject(jsonResult.size());
            for (Map.Entry<String, Object> entry : jsonResult.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Keys are trimmed and unwrapped by matchBraceAndBlankStrForKey. Two keys that
                // clean to the same text, such as " a" and "{a}", collapse into one entry, and the
                // later one in iteration order wins.
                String newKey = matchBraceAndBlankStrForKey(key);
                Object newValue = value;
                if (value instanceof JSONObject) {
                    newValue = preHandleResult((JSONObject)value);
                } else if (value instanceof JSONArray) {
                    // Arrays are rebuilt with their JSONObject elements cleaned recursively, and
                    // any other element is dropped. Example: ["x", {"{k}":1}] becomes [{"k":1}].
                    // Strings and numbers at object level pass through unchanged.
                    JSONArray jsonArray = new JSONArray(((JSONArray)value).size());
                    for (Object o : (JSONArray)value) {
                        if (o instanceof JSONObject) {
                            jsonArray.add(preHandleResult((JSONObject)o));
                        }
                    }
                    newValue = jsonArray;
                }
                resultObj.put(newKey, newValue);
            }
        }
        log.info("处理后的结果：{}",JSON.toJSONString(resultObj));
        return resultObj;
    }

    /**
     * 执行回调结果，根据大模型结果和是否第一次提取，处理/保存提取结果
     * @param result
     * @param llmHistoryObj
     * @param ieHistory
     */
    public static void doAfterHandler(String result,DynamicObject llmHistoryObj, DynamicObject ieHistory) {
        String llmTaskId = llmHistoryObj.getString("llmtaskid");
        boolean isMultiple = llmHistoryObj.getBoolean("ismultiple");
        log.info("【大模型提取回调 llmTaskId=[{}]】此次大模型提取流式返回结果已结束并成功，开始进行后处理。是否为多模型提取：{}，结果原始返回值为：{}",llmTaskId, isMultiple,result);
        // beforeParse throws on empty or unparseable content. The exception leaves doAfterHandler,
        // and callback records it as an error on both records.
        JSONObject jsonResult = beforeParse(result);
        jsonResult = preHandleResult(jsonResult);
        // ismultiple comes from the model history record. The mixed path expects the
        // classification map in the cache under the parent's taskid; the other path reads the plan
        // linked through ieplan.
        if (isMultiple) {
            //多模型提取结果处理
            mixMultipleLLMResultHandle(jsonResult,ieHistory,llmHistoryObj);
        } else {
            llmResultAfterHandle(jsonResult, ieHistory, llmHistoryObj);
        }

    }

    /**
     * 大模型提取结果处理（混贴多模型提取），提取字段/表格字段按照固定顺序提取
     * @param jsonResult 提取结果
     * @param ieHistory 任务
     * @param llmHistoryObj 提取历史
     */
    private static void mixMultipleLLMResultHandle(JSONObject jsonResult, DynamicObject ieHistory, DynamicObject llmHistoryObj) {
        String ieTaskId = ieHistory.getString("taskid");
        String llmTaskId = llmHistoryObj.getString("llmtaskid");
        //从缓存中获取方案信息
        String mixPlanClsResultMap = (String) cache.get(ieTaskId);
        JSONObject jsonObject = JSON.parseObject(mixPlanClsResultMap);
        // All referenced plans are loaded in one cached batch. The returned map is keyed by the
        // Long plan pk, so lookups below parse pkid first.
        Map<Object,DynamicObject>  ieMouldMap = getAllIeMouldPlan(jsonObject);
        List<MultiplePlanResult> lists = new ArrayList<>(16);
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            MultiplePlanResult multiplePlanResult = new MultiplePlanResult();
            String key = entry.getKey();
            Object value = entry.getValue();
            // value is cast to Map, and pkid and name are read before the skip checks. Every
            // cached entry therefore needs both, or toString throws, even for keys missing from
            // the reply.
            Object ieMouldPkId = ((Map)value).get("pkid");
            Object name = ((Map)value).get("name");
            multiplePlanResult.setIeMouldId(ieMouldPkId.toString());
            multiplePlanResult.setClsTypeName(name.toString());
            // Plans with no key in the reply, an empty array, or no llmentryentity rows add
            // nothing to lists. The stored result therefore lists only plans that produced data.
            if (jsonResult == null || !jsonResult.containsKey(key)) {
                continue;
            }
            //混贴结果
            JSONArray jsonArray = jsonResult.getJSONArray(key);
            if (null == jsonArray || jsonArray.isEmpty()) {
                continue;
            }
            // A pkid that loadFromCache did not return gives null here, and reading llmentryentity
            // from it then throws.
            DynamicObject iePlanObj = ieMouldMap.get(Long.parseLong(ieMouldPkId.toString()));
            DynamicObjectCollection llmObjCol = iePlanObj.getDynamicObjectCollection("llmentryentity");
            if (null == llmObjCol || llmObjCol.isEmpty()) {
                continue;
            }
            // An empty llmtabname marks a plain field; any non-empty name makes the row a column
            // of the table with that name. llmResultAfterHandle uses the same split.
            List<DynamicObject> llmCommonFieldsList = llmObjCol.stream().filter(obj -> StringUtils.isEmpty(obj.getString("llmtabname"))).collect(Collectors.toList());
            List<DynamicObject> llmTableFieldsList = llmObjCol.stream().filter(obj -> StringUtils.isNotEmpty(obj.getString("llmtabname"))).collect(Collectors.toList());
            List<IeLLMExtractResultVO> ieLLMExtractResultVOList = buildIeResultVO(llmCommonFieldsList,llmTableFieldsList,jsonArray);
            multiplePlanResult.setLlmDatas(ieLLMExtractResultVOList);
            lists.add(multiplePlanResult);
        }
        //更新大模型提取历史
        llmHistoryObj.set("llmresult_tag", JSON.toJSONString(lists));
        llmHistoryObj.set("extractstatus","success");
        //更新大模型提取历史实际结果
        llmHistoryObj.set("llmresultreal_tag",jsonResult!=null ? jsonResult.toJSONString():"");
        llmHistoryObj.set("modifytime", new Date());
        SaveServiceHelper.update(llmHistoryObj);
        //更新总的提取结果
        ieHistory.set("integratedllmresult_tag",JSONObject.toJSONString(lists));
        log.info("【大模型提取回调 llmTaskId=[{}]】更新最后结果",llmTaskId);
        /**
         * 更新总的提取历史提取状态
         */
        DynamicObject lastIeHistory = BusinessDataServiceHelper.loadSingle(ieHistory.getPkValue(), "cvp_ie_history");
        String extractStatus = lastIeHistory.getString("extractstatus");
        // success, error and cancel are final. A task already in one of them keeps its stored
        // fields, and this merged result is not saved on it.
        if(!Arrays.asList("success", "error", "cancel").contains(extractStatus)) {
            // Only a stored extract_suc moves the task to success with the completion text. Any
            // other non-final status keeps its value, yet billenddate and the merged result are
            // still saved.
            boolean ieResult = ("extract_suc").equals(extractStatus);
            ieHistory.set("billenddate", new Date());
            if (ieResult) {
                ieHistory.set("extractstatus","success");
                ieHistory.set("progressinfo", ResManager.loadKDString("提取完成","KDLLMResultCallBack_6","ai-cvp-common"));
            }
            SaveServiceHelper.update(new DynamicObject[] { ieHistory });
        }
        log.info("【大模型提取回调 ieHistoryPk=[{}]】任务提取状态:{}", ieHistory.getPkValue(), ieHistory.getString("extractstatus"));
    }

    /**
     * Converts one plan's result array into one IeLLMExtractResultVO per element. Plain fields are
     * looked up by llmextractfield and stored under llmextractnum. Table groups from
     * getTargetTables are matched to the normalized 表格N keys by position: the first group reads
     * 表格1, the second 表格2. When the plan has neither plain nor table fields, an empty list is
     * returned without reading the array.
     */
    private static List<IeLLMExtractResultVO> buildIeResultVO(List<DynamicObject> llmCommonFieldsList,List<DynamicObject> llmTableFieldsList,JSONArray jsonArray) {
        List<IeLLMExtractResultVO> llmResultList=new ArrayList<>(16);
        // 如果没有信息提取字段或表格字段，则直接返回空列表
        if(llmCommonFieldsList.isEmpty() && llmTableFieldsList.isEmpty()) {
            return llmResultList;
        }
        for (Object o : jsonArray) {
            IeLLMExtractResultVO ieLLMExtractResultVO = new IeLLMExtractResultVO();
            Map<String,List<GeneralIEResult.Dict>> map = new HashMap<>(16);
            Map<String,List<Map<String,GeneralIEResult.Dict>>> tableListMap = new HashMap<>(16);
            // Each element must be a JSONObject; any other element type throws ClassCastException
            // here.
            JSONObject o1 = (JSONObject)o;
            if(!llmCommonFieldsList.isEmpty()){
                for (DynamicObject obj : llmCommonFieldsList) {
                    String fName = obj.getString("llmextractfield");
                    String llmextractnum = obj.getString("llmextractnum");
                    List<GeneralIEResult.Dict> dicts = new ArrayList<>(16);
                    //结果中是否存在提取字段
                    if(o1.containsKey(fName)){
                        Object value = o1.get(fName);
                        GeneralIEResult.Dict dict = new GeneralIEResult.Dict();
                        // A not found answer becomes empty text, and any other value becomes its
                        // string form, e.g. 12.5 becomes "12.5". A field absent from the element
                        // gets no key at all.
                        dict.setText(LLM_RESULT_NOT_FOUND.equals(value) ? "" : value + "");
                        dicts.add(dict);
                    }
                    if(!dicts.isEmpty()){
                        map.put(llmextractnum,dicts);
                    }
                }
                ieLLMExtractResultVO.setLlmInfo(map);
            }

            // Computed for every element, even when the plan has no table fields.
            // getTableResultForMix returns an empty map when the element holds no arrays.
            Map<String, List<Map<String, Object>>> tableMap = getTableResultForMix(o1);
            //有表格字段时处理
            if(!llmTableFieldsList.isEmpty()){
                Map<String, List<DynamicObject>> tables = getTargetTables(llmTableFieldsList);
                int tableIndex = 1;
                for (Map.Entry<String, List<DynamicObject>> entry: tables.entrySet()) {
                    // Position decides the key: if the plan names tables A then B, A reads 表格1 and
                    // B reads 表格2, whatever their names.
                    String tableKey = String.format(TABLE_FORMAT, tableIndex++);
                    log.info("tableKey:{}",tableKey);
                    List<DynamicObject> value = entry.getValue();
                    Map<String,DynamicObject> fMap=new HashMap<>(value.size());
                    for (DynamicObject v : value) {
                        String llmextractfield = v.getString("llmextractfield");
                        fMap.put(llmextractfield,v);
                    }
                    DynamicObject firstEntryInfo = value.get(0);
                    // The output is keyed by the llmtabnum of the group's lowest-seq column, since
                    // getTargetTables sorts each group by seq.
                    String tableNum=firstEntryInfo.getString("llmtabnum");
                    List<Map<String,GeneralIEResult.Dict>> list=new ArrayList<>(16);
                    // 混贴 通过表格key 提取表格集合数据
                    if(tableMap!=null && !tableMap.isEmpty() && tableMap.containsKey(tableKey)){
                        List<Map<String, Object>> datas = tableMap.get(tableKey);
                        if(!datas.isEmpty()) {
                            log.info("datas：{}",JSON.toJSONString(datas));
                            for (Map<String, Object> data : datas) {
                                Map<String,GeneralIEResult.Dict> colMaps=new HashMap<>(10);
                                List<String> existKeys = new ArrayList<>(16);
                                // 判断某一行每列结果是否全为 not found
                                boolean isAllLineBlank = true;
                                for (Map.Entry<String, Object> dataEntry : data.entrySet()) {
                                    String fkey = dataEntry.getKey();
                                    Object fvalue = dataEntry.getValue();
                                    // Columns the plan does not define for this table are ignored
                                    // and do not affect the blank-row check.
                                    if(fMap.containsKey(fkey)){
                                        existKeys.add(fkey);
                                        DynamicObject fieldObj = fMap.get(fkey);
                                        String llmExtractNum = fieldObj.getString("llmextractnum");
                                        GeneralIEResult.Dict dict = new GeneralIEResult.Dict();
                                        // Example: the row {"名称":"not found","数量":"3"} stores 名称
                                        // as empty text and 数量 as "3". The row counts as non-blank
                                        // because of 数量.
                                        if (!LLM_RESULT_NOT_FOUND.equals(fvalue)) {
                                            isAllLineBlank = false;
                                        }
                                        dict.setText(LLM_RESULT_NOT_FOUND.equals(fvalue) ? "" : fvalue + "");
                                        colMaps.put(llmExtractNum, dict);
                                    }
                                }
                                // Rows whose known columns are all not found are dropped. A row
                                // with no known column at all also stays blank and is dropped.
                                if(!isAllLineBlank) {
                                    // Plan columns missing from the row are added with empty text,
                                    // so each kept row has one entry per plan column. Example:
                                    // with columns A, B and C, a row holding only A and B gains C
                                    // as "".
                                    Map<String, GeneralIEResult.Dict> missKeyMap = patchMissKey(fMap, existKeys);
                                    if (!missKeyMap.isEmpty()) {
                                        colMaps.putAll(missKeyMap);
                                    }
                                    list.add(colMaps);
                                }
                            }
                        }
                    }
                    log.info("list:{}",JSON.toJSONString(list));
                    // A table with no kept rows gets no key, which differs from a key with an
                    // empty list.
                    if (!list.isEmpty()) {
                        tableListMap.put(tableNum,list);
                    }
                }
                //设置表格字段提取结果
                ieLLMExtractResultVO.setLlmTableInfo(tableListMap);
            }
            //添加到集合
            llmResultList.add(ieLLMExtractResultVO);
        }
        return llmResultList;
    }

    /**
     * 解析混贴json结果，通过自定义key（基于事先传入大模型的字段后缀）修正 表格3 表格2 表格1 无序的情况下 进行结果提取 解决结果错乱问题
     * @param o1
     * @return
     */
    private static Map<String, List<Map<String, Object>>> getTableResultForMix(JSONObject o1) {
        Map<String, List<Map<String, Object>>> map = new HashMap<>(16);
        if (o1 == null || o1.isEmpty()) {
            return map;
        }
        // 原始表格字段对象
        JSONObject rawTableObj = new JSONObject();
        int seqForRaw = 0;
        // Only array values of the element count as tables. Its scalar values are plain fields and
        // are left out of this map.
        for (Map.Entry<String, Object> entry : o1.entrySet()) {
            String k = entry.getKey();
            Object v = entry.getValue();
            if (v instanceof JSONArray) {
                // A repeated key would be stored as __dupN__ plus the key, where N is the number
                // of arrays stored so far. normalizeTableObjectKeys strips that prefix before
                // reading the number.
                String storeKey = rawTableObj.containsKey(k) ? ("__dup" + seqForRaw + "__" + k) : k;
                rawTableObj.put(storeKey, v);
                seqForRaw++;
            }
        }
        if (rawTableObj.isEmpty()) {
            return map;
        }

        // Accepts 表格3 and 表格3字段 alike and captures 3. Keys such as 商品表格 do not match and receive
        // the lowest free number during normalization.
        Pattern tableKeyPattern = Pattern.compile("^表格(\\d+)(?:字段)?$");
        JSONObject normalizedTableObj = normalizeTableObjectKeys(rawTableObj, tableKeyPattern);
        for (Map.Entry<String, Object> entry : normalizedTableObj.entrySet()) {
            Object v = entry.getValue();
            if (v instanceof JSONArray) {
                // The array is used as a list of row maps whose keys are column names.
                map.put(entry.getKey(), (List<Map<String, Object>>) v);
            }
        }
        log.info("【混贴大模型提取回调】表格字段归一化结果: {}", JSON.toJSONString(map.keySet()));
        return map;
    }

    /**
     * Collects each array value whose key starts with 表格 under that key plus 字段, e.g. 表格1 becomes
     * 表格1字段. Unlike the other helpers, it returns null for null input.
     */
    private static Map<String,List<Map<String, Object>>> getTableResult(JSONObject o1){
        if(o1!=null){
            Map<String,List<Map<String, Object>>> map=new HashMap<>(16);
            for (Map.Entry<String, Object> entry : o1.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if(key.startsWith("表格") && (value instanceof JSONArray)){
                    map.put(key.concat("字段"),(List<Map<String, Object>>) value);
                }
            }
            return map;
        }
        return null;
    }

    /**
     * A null or empty classification map returns an empty map without touching the cache.
     * Otherwise every pkid is parsed to Long, and all plans come back from one loadFromCache call.
     */
    private static Map<Object,DynamicObject> getAllIeMouldPlan(JSONObject jsonObject) {
        Map<Object,DynamicObject> planMap = new HashMap<>(16);
        if (jsonObject == null || jsonObject.isEmpty()) {
            return planMap;
        }
        log.info("mix plan cache:{}",jsonObject.toJSONString());
        return BusinessDataServiceHelper.loadFromCache(jsonObject.entrySet().stream()
                .map(entry -> {
                    Object value = entry.getValue();
                    Object ieMouldPkId = ((Map)value).get("pkid");
                    return Long.parseLong(ieMouldPkId.toString());
                }).toArray(), "cvp_ie_mouldplan");
    }

    /**
     * 处理并整合大模型返回的结果，1. 通过提取结果判断是否要进行二次提取，满足条件则进行二次提取 2.处理二次提取返回结果，更新主表最后提取结果
     * @param jsonResult
     * @param ieHistory
     * @param llmHistoryObj
     */
    private static void llmResultAfterHandle(JSONObject jsonResult, DynamicObject ieHistory, DynamicObject llmHistoryObj) {

        // Brings both reply shapes to the 非表格字段 / 表格字段 form with normalized table keys before any
        // builder reads them.
        jsonResult = normalizeKdPromptResult(jsonResult);

        String llmTaskId = llmHistoryObj.getString("llmtaskid");
        // When this flag is set, per-reply tables are not built on a first extraction. The merge
        // step instead asks the model to combine the tables when there are several subtasks, or
        // builds them from this reply when there is only one.
        boolean isCombineTableByLlm = ieHistory.getBoolean("iemould.splitcombinebyllm");
        String llmServiceNumber = ieHistory.getString("iemould.llm");
        DynamicObject ieplan = llmHistoryObj.getDynamicObject("ieplan");
        // Reloads the plan with the field entries and the properties that tryReExtract needs:
        // reserve_tokens, llm, extract_way, multi_model and resolution.
        DynamicObject iePlanObj = BusinessDataServiceHelper.loadSingle(ieplan.getPkValue(), "cvp_ie_mouldplan", "id,number,businessconfig,usellmextract,reserve_tokens,llm,extract_way,multi_model,llmentryentity,llmentryentity.llmtabnum,llmentryentity.seq,llmentryentity.llmextractnum,llmentryentity.llmtabname,llmentryentity.llmextractfield,llmentryentity.llmfieldtype,llmentryentity.llmexdescription,llmentryentity.llmoutput,resolution");
        // A missing plan, or a plan without field entries, ends processing with nothing saved, so
        // the model history keeps its previous status.
        if(iePlanObj!=null){
            DynamicObjectCollection llmObjCol = iePlanObj.getDynamicObjectCollection("llmentryentity");
            boolean firstextract = llmHistoryObj.getBoolean("firstextract");
            log.info("【大模型提取回调 llmTaskId=[{}]】是否第一次提取：{}",llmTaskId,firstextract);
            if(llmObjCol!=null && !llmObjCol.isEmpty()){
                //大模型提取字段（非表格字段）
                List<DynamicObject> llmCommonFieldsList = llmObjCol.stream().filter(obj -> StringUtils.isEmpty(obj.getString("llmtabname"))).collect(Collectors.toList());
                //大模型提取表格字段
                List<DynamicObject> llmTableFieldsList = llmObjCol.stream().filter(obj -> StringUtils.isNotEmpty(obj.getString("llmtabname"))).collect(Collectors.toList());
                //大模型结果实体VO
                IeLLMExtractResultVO ieLLMExtractResultVO = new IeLLMExtractResultVO();
                //构建大模型提取非表格字段结果并设置
                if(!llmCommonFieldsList.isEmpty()){
                    Map<String,List<GeneralIEResult.Dict>> llmTieInfo = buildCommonFields(llmCommonFieldsList,jsonResult,firstextract);
                    if(!llmTieInfo.isEmpty()){
                        ieLLMExtractResultVO.setLlmInfo(llmTieInfo);
                    }
                }
                //构建大模型提取表格字段结果并设置
                if(firstextract && !llmTableFieldsList.isEmpty() && !isCombineTableByLlm){
                    Map<String,List<Map<String,GeneralIEResult.Dict>>> llmTieTableInfo = buildTableFields(llmTableFieldsList,jsonResult);
                    log.info("【大模型提取回调 llmTaskId=[{}]】 获取到的结果：{}",llmTaskId,JSON.toJSONString(llmTieTableInfo));
                    ieLLMExtractResultVO.setLlmTableInfo(llmTieTableInfo);
                }
                //更新大模型提取历史信息
                llmHistoryObj.set("llmresult_tag", JSON.toJSONString(ieLLMExtractResultVO));
                llmHistoryObj.set("extractstatus","success");
                //更新大模型提取历史实际结果
                if(jsonResult!=null){
                    llmHistoryObj.set("llmresultreal_tag",jsonResult.toJSONString());
                }
                llmHistoryObj.set("modifytime", new Date());
                SaveServiceHelper.update(llmHistoryObj);

                /**
                 * 更新总的提取结果，二次提取(可能混合表格)
                 */
                // Replies of one task are merged one at a time, and a task that is already final is
                // left alone, so two last replies arriving together finish the task once.
                try (DLock lock = DLock.create("cvp_ie_llm_result_" + ieHistory.getPkValue(), String.format("Locker:%s,LLM result merge", ieHistory.getPkValue()))) {
                    lock.fastMode();
                    if (!lock.tryLock(LOCKWAITTIME) || Arrays.asList("success", "error", "cancel").contains(
                            BusinessDataServiceHelper.loadSingle(ieHistory.getPkValue(), "cvp_ie_history", "extractstatus").getString("extractstatus"))) {
                        log.info("【大模型提取回调 llmTaskId=[{}]】任务已由其他回调完成或正在完成", llmTaskId);
                        return;
                    }
                    //获取信息提取子任务记录
                    DynamicObject ieHistorySubTask = BusinessDataServiceHelper.loadSingle(
                            ieHistory.getPkValue(),
                            "cvp_ie_history",
                            String.format("%s, %s.%s, %s.%s",
                                    "taskid",
                                    "entryentity_subtask",
                                    "sub_llmtaskid",
                                    "entryentity_subtask",
                                    "sub_docstr_tag"));

                    // Null when the parent has no subtasks or does not list this reply's task id,
                    // e.g. a reply whose id is no longer recorded on the parent. Processing then
                    // stops without touching the parent.
                    DynamicObject[] subLlmHistories = selectAllSubLlmTasks(ieHistorySubTask, llmTaskId);
                    if (subLlmHistories == null) {
                        return;
                    }
                    IeLLMExtractResultVO ieHistoryLlmResult = null;
                    String ieHistoryPK = getIeHistoryPK(ieHistory);
                    // Returns while any subtask history is not success, including running or
                    // error. Only the callback that finds every subtask done performs the merge.
                    if (!areAllSubLlmTasksSucceed(subLlmHistories)) {
                        return;
                    }
                    ieHistoryLlmResult = integrateSubLlmTasksResult(subLlmHistories, firstextract, isCombineTableByLlm, llmServiceNumber, llmTableFieldsList);
                    // With a single subtask, model combination is skipped. Tables are therefore
                    // built straight from this reply so they are kept when splitcombinebyllm is
                    // set.
                    if (isCombineTableByLlm && subLlmHistories.length == 1){
                        Map<String,List<Map<String,GeneralIEResult.Dict>>> llmTieTableInfo = buildTableFields(llmTableFieldsList,jsonResult);
                        ieHistoryLlmResult.setLlmTableInfo(llmTieTableInfo);
                    }
                    // A cached entry exists only when an earlier round started re-extraction; it
                    // holds that round's merged result.
                    String cachedResult = getIntegratedResultFromCache(ieHistoryPK);
                    if (StringUtils.isNotBlank(cachedResult)){
                        IeLLMExtractResultVO preResultVO = JSONObject.parseObject(cachedResult, IeLLMExtractResultVO.class);
                        // The earlier round's plain fields overwrite matching keys, and its tables
                        // replace the current ones, because re-extraction replies carry no tables.
                        integrateFinalResult(ieHistoryLlmResult, preResultVO);
                    }
                    boolean hasReExtract = false;
                    // Only a first extraction can start another round. Histories created by
                    // createLLMHistory have firstextract false, so a re-extraction reply never
                    // triggers a further one.
                    if(firstextract){
                        log.info("【大模型提取回调 llmTaskId=[{}]】第一次大模型提取，检查是否需要再次提取",llmTaskId);
                        iePlanObj.getInt("reserve_tokens");
                        hasReExtract = tryReExtract(llmCommonFieldsList, ieHistoryLlmResult.getLlmInfo(), ieHistory, ieHistorySubTask, iePlanObj);
                    }
                    if (hasReExtract){
                        // The merged result waits in the cache until the new round's replies read
                        // it back through getIntegratedResultFromCache; the task status stays as
                        // it is.
                        cacheIntegratedResult(ieHistoryPK, JSONObject.toJSONString(ieHistoryLlmResult));
                    }else {
                        // 无需再次提取，则更新总的提取结果
                        ieHistory.set("integratedllmresult_tag", JSONObject.toJSONString(ieHistoryLlmResult));
                        log.info("【大模型提取回调 llmTaskId=[{}]】更新最后结果",llmTaskId);
                        /**
                         * 更新总的提取历史提取状态
                         */
                        DynamicObject lastIeHistory = BusinessDataServiceHelper.loadSingle(ieHistory.getPkValue(), "cvp_ie_history");
                        String extractStatus = lastIeHistory.getString("extractstatus");
                        // Final statuses are left as they are, so a task that was cancelled or
                        // failed in the meantime is not reopened by a late reply.
                        if(!Arrays.asList("success", "error", "cancel").contains(extractStatus)) {
                            boolean ieResult = ("extract_suc").equals(extractStatus);
                            ieHistory.set("billenddate", new Date());
                            // A stored extract_suc becomes success and, unless the task is isTest,
                            // is counted and called back at once. Any other non-final status
                            // becomes llm_suc with its own progress text.
                            if (ieResult) {
                                ieHistory.set("extractstatus","success");
                                ieHistory.set("progressinfo", ResManager.loadKDString("提取完成","KDLLMResultCallBack_6","ai-cvp-common"));
                                SaveServiceHelper.update(new DynamicObject[] { ieHistory });
                                // 提取成功 - 直接计次
                                if (!ieHistory.getBoolean("isTest")) {
                                    LicenseUtils.ensureCallNumToAlgoAsync(true, "AI_CVP_EXT",lastIeHistory.getString("taskid"),SourceTypeEnum.INFOEXTRACT);
                                    // 最后一次才进行回调
                                    CommonUtil.doCallBack(ieHistory);
                                }
                            } else {
                                ieHistory.set("extractstatus","llm_suc");
                                ieHistory.set("progressinfo", ResManager.loadKDString("大模型提取完成","KDLLMResultCallBack_7","ai-cvp-common"));
                            }
                        }
                        log.info("【大模型提取回调 ieHistoryPk=[{}]】任务提取状态:{}", ieHistory.getPkValue(), ieHistory.getString("extractstatus"));
                        // The cached entry is removed once the result is final, so a later round
                        // of the same parent starts without it.
                        removeIntegratedResultFromCache(ieHistoryPK);
                    }
                    // Saved on both branches. After re-extraction, this persists the subtask rows
                    // that tryReExtract copied onto ieHistory; on the final branch it repeats the
                    // save done on success.
                    SaveServiceHelper.update(new DynamicObject[] { ieHistory });
                }
            }
        }
    }
    // 移除缓存
    private static void removeIntegratedResultFromCache(String taskId) {
        // The cvp_ie_integrated_result_ prefix is shared with cacheIntegratedResult and
        // getIntegratedResultFromCache. Example: parent pk 123 gives the key
        // cvp_ie_integrated_result_123.
        String cacheKey="cvp_ie_integrated_result_"+taskId;
        log.info("清理缓存key:{}",cacheKey);
        cache.remove(cacheKey);
    }
    // 缓存结果
    private static void cacheIntegratedResult(String id, String result) {
        // Overwrites any earlier entry for the same parent, so at most one pending merged result
        // exists per task.
        String cacheKey="cvp_ie_integrated_result_"+id;
        log.info("存入缓存key:{}",cacheKey);
        // 一天过期
        cache.put(cacheKey,result,60*60*24);
    }

    /**
     * 检查是否满足再次对未提取字段进行提取的条件；若满足，则重新发起大模型提取请求
     * @param llmCommonFieldsList 信息提取规则中的信息提取字段 - 除表格字段复合字段外（非表格信息提取）
     * @param resultMap   指定位置的非表格字段信息提取结果
     * @param ieHistoryObj 大任务
     * @param ieHistorySubTask 大模型提取子任务
     * @param ieMouldPlan 信息提取方案
     * @return true-需要二次提取，false-没触发二次提取
     */
    private static boolean tryReExtract(
            List<DynamicObject> llmCommonFieldsList,
            Map<String, List<GeneralIEResult.Dict>> resultMap,
            DynamicObject ieHistoryObj, DynamicObject ieHistorySubTask, DynamicObject ieMouldPlan) {
        // Re-requests the fields whose llmextractnum key is absent from resultMap or holds no
        // value (the first extraction keeps an empty list for a field it did not find). Their
        // keys are dropped, so the cached first result does not cover the new answers when the
        // two are merged. Returns true only after new tasks have been requested, which tells the
        // caller to cache the merged result.
        log.info("检查是否需要二次提取");
        if (llmCommonFieldsList == null || llmCommonFieldsList.isEmpty()) {
            return false;
        }
        // A reply without any plain-field section leaves this map empty, so every field stays
        // empty and no new round starts.
        if (resultMap == null || resultMap.isEmpty()) {
            return false;
        }
        // The requests below go to AICC. The in-house multimodal model answers through the local
        // task queue instead (CommonUtil.doReqLLM), so its tasks keep the first result.
        if ("kingdee_multi_llm".equalsIgnoreCase(ieHistoryObj.getString("llmnumber"))) {
            return false;
        }

        List<DynamicObject> needReExtractList = new ArrayList<>(16);
        for (DynamicObject obj : llmCommonFieldsList) {
            String fieldExNum = obj.getString("llmextractnum");
            List<GeneralIEResult.Dict> found = resultMap.get(fieldExNum);
            if (found == null || found.isEmpty()) {
                resultMap.remove(fieldExNum);
                needReExtractList.add(obj);
            }
        }
        if (needReExtractList.isEmpty()) {
            return false;
        }

        log.info("【大模型提取回调-二次提取】id为{}的IeHistory开始发起大模型二次提取请求", ieHistoryObj.getPkValue());
        String commonStr = CommonUtil.buildCommonParams(needReExtractList);
        DynamicObjectCollection subTasks = ieHistorySubTask.getDynamicObjectCollection("entryentity_subtask");
        // reserve_tokens is the output budget that is subtracted from the context length when the
        // prompt size is checked.
        int maxTokens = ieMouldPlan.getInt("reserve_tokens");
        String llmNumber = ieMouldPlan.getString("llm");
        // Under multi_model_extract the multi_model field replaces llm, as when the task was created.
        if ("multi_model_extract".equals(ieMouldPlan.getString("extract_way"))) {
            llmNumber = ieMouldPlan.getString("multi_model");
        }
        // A plan that names no model falls back to the default service number. No context length
        // is looked up for it, and fixed character limits apply instead.
        if (StringUtils.isBlank(llmNumber)) {
            llmNumber = "DOUBAO_PRO";
        }
        int contextLength = 0;
        if (!"DOUBAO_PRO".equals(llmNumber)) {
            contextLength = CommonUtil.getLLMInfo(llmNumber);
        }
        String tieType = ieHistoryObj.getString("tieType");
        if (StringUtils.isBlank(tieType)) {
            log.info("【大模型提取回调-二次提取】id为{}的IeHistory的提取类型为空，执行普通大模型重试流程。", ieHistoryObj.getPkValue());
        }
        // The image path is taken only when tieType equals the COMMON_SPLIT extract type as text.
        // A blank or any other tieType uses document text.
        boolean isMultiModalModel = Objects.equals(tieType, String.valueOf(IeExtractTypeEnum.COMMON_SPLIT.getExtractType()));
        if (isMultiModalModel){
            batchRequestForMultiLLMRetry(ieHistoryObj, ieHistorySubTask, subTasks, commonStr, maxTokens, llmNumber, contextLength, ieMouldPlan);
        } else {
            batchRequestForNormalLLMRetry(ieHistoryObj, ieHistorySubTask, subTasks, commonStr, maxTokens, llmNumber, contextLength);
        }
        // The subtask rows now carry the new task ids, so the merge for the new round waits for
        // their replies.
        SaveServiceHelper.update(ieHistorySubTask);
        DynamicObjectCollection newSubTasks = ieHistorySubTask.getDynamicObjectCollection("entryentity_subtask");
        ieHistoryObj.set("entryentity_subtask",newSubTasks);
        return true;
    }

    private static void batchRequestForMultiLLMRetry(DynamicObject ieHistoryObj,DynamicObject ieHistorySubTask,DynamicObjectCollection subTasks,
                                                     String commonStr, int maxTokens, String llmNumber, int contextLength, DynamicObject ieMouldPlan) {
        // All page images of the task are loaded once and mapped by image id text, so each subtask
        // can pick its own pages.
        String taskId = ieHistoryObj.getString("taskid");
        DynamicObjectCollection images = getImageInfosByTaskId(taskId);
        Map<String, ConversionAlgoInfo> imageMap = mapImageIdToImageInstance(taskId, images);
        for (DynamicObject subTask: subTasks) {
            String imageIdsStr = subTask.getString("sub_docstr_tag");
            String oldLlmTaskId = subTask.getString("sub_llmtaskid");
            log.info("【大模型提取回调-二次提取】信息提取历史子任务(llmTaskId = {})中，记录有图片id: {}", oldLlmTaskId, imageIdsStr);
            // sub_docstr_tag must look like $ImageIds:11,12; the text after the prefix is split on
            // commas into ["11","12"]. Any other value is logged, and that subtask is not
            // requested again.
            if (!imageIdsStr.startsWith("$ImageIds:")){
                log.error("【大模型提取回调-二次提取】信息提取历史子任务(id = {})中，图片IdKey前缀不为{}", oldLlmTaskId, "$ImageIds:");
                continue;
            }
            String imageIdsKey = imageIdsStr.substring("$ImageIds:".length());
            String[] imageIds = imageIdsKey.split(",");
            List<ConversionAlgoInfo> imageInfos = new ArrayList<>(imageIds.length);
            for (String imageId:imageIds){
                // Ids with no image record are dropped, and a subtask left with none is skipped.
                ConversionAlgoInfo conversionAlgoInfo = imageMap.get(imageId);
                if (conversionAlgoInfo != null){
                    imageInfos.add(conversionAlgoInfo);
                }
            }
            if (imageInfos.isEmpty()){
                log.error("【大模型提取回调-二次提取】信息提取历史子任务(llmTaskId = {})中，图片id内容为空", oldLlmTaskId);
                continue;
            }
            // 获取目标分辨率像素数
            long targetTotalPixels = 4_194_304; // 默认值
            if ("multi_model_extract".equals(ieMouldPlan.getString("extract_way")) && "kingdee_multi_llm".equalsIgnoreCase(ieMouldPlan.getString("multi_model"))) {
                String resolution = ieMouldPlan.getString("resolution");
                targetTotalPixels = ResolutionConstants.parseTotalPixels(resolution);
            }
            CommonUtil.transferUrl(imageInfos,false,targetTotalPixels);
            // One subtask can yield several requests when its images do not fit the budget of a
            // single prompt.
            List<Map<String,String>> modelMaps = buildMultiLLMModelMap(commonStr, imageInfos, llmNumber, contextLength, maxTokens);
            for (int i = 0; i < modelMaps.size(); i++) {
                Map<String, String> modelMap = modelMaps.get(i);
                log.info("【大模型提取回调-二次提取】开始创建二次提取任务");
                String newLlmTaskId = createLLMTask(modelMap,maxTokens);
                createLLMHistory(ieHistoryObj,newLlmTaskId);
                log.info("信息提取历史(id = {}})更新二次提取任务id: llmOldTaskId = {}, llmNewTaskId = {}", ieHistorySubTask.getPkValue(), oldLlmTaskId, newLlmTaskId);
                // The first request takes over the subtask's old task id. Each further request is
                // added as a new subtask row with the same image id text, so the merge waits for
                // all of them.
                if (i==0){
                    TieSubtaskHistoryService.updateSubTaskLlmTaskId(ieHistorySubTask, oldLlmTaskId, newLlmTaskId);
                }else {
                    TieSubtaskHistoryService.addIeSubTaskHistory(ieHistorySubTask, newLlmTaskId, imageIdsStr);
                }
            }
        }
    }

    private static List<Map<String, String>> buildMultiLLMModelMap(String commonStr, List<ConversionAlgoInfo> imageInfos, String llmNumber, int contextLength, int maxTokens) {
        // Built with an empty image list only to measure the fixed prompt text.
        String promptHead = String.format("我刚刚用提示词做了文本信息提取，但是有几个字段您没有提取出来或提取错误，请慎重思考，重新帮我按照规定格式按要求把以下几个字段提取出来，输出格式为标准json：\n%s\n输出要求：\n1.用标准的json输出\n2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n3.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n输出结果示例:\n\n```json{\n\"非表格字段\": {\n\"商品名称\": \"xxxxx\",\n\"甲方\": \"xx\"\n},\n}```\n拆分好的图片列表：\n%s", commonStr, "");
        // Character budget for the image list. Example: context 32,000, reserve 4,000 and a
        // 600-character head leave 27,400, and IeContentSplitter groups the images under that
        // budget.
        int imageTokenLen = contextLength - maxTokens - promptHead.length();
        List<List<ConversionAlgoInfo>> pictureInfoListCollection = IeContentSplitter.buildMultiLlmInputPictureList(imageInfos, imageTokenLen);
        List<Map<String,String>> modelMapList = new ArrayList<>(pictureInfoListCollection.size());
        for (int i = 0; i < pictureInfoListCollection.size(); i++) {
            List<ConversionAlgoInfo> pictureInfos = pictureInfoListCollection.get(i);
            // Each image is sent as an object with the single key imageBase64, holding whatever
            // previewPath contains after transferUrl.
            List<Map<String,String>> imageBase64List = new ArrayList<>(pictureInfos.size());
            for (ConversionAlgoInfo imageInfo : pictureInfos) {
                Map<String,String> imageBase64Map = new HashMap<>();
                imageBase64Map.put("imageBase64",imageInfo.getPreviewPath());
                imageBase64List.add(imageBase64Map);
            }
            String prompt = String.format("我刚刚用提示词做了文本信息提取，但是有几个字段您没有提取出来或提取错误，请慎重思考，重新帮我按照规定格式按要求把以下几个字段提取出来，输出格式为标准json：\n%s\n输出要求：\n1.用标准的json输出\n2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n3.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n输出结果示例:\n\n```json{\n\"非表格字段\": {\n\"商品名称\": \"xxxxx\",\n\"甲方\": \"xx\"\n},\n}```\n拆分好的图片列表：\n%s", commonStr, JSON.toJSONString(imageBase64List));
            Map<String,String> modelMap = new HashMap<>();
            modelMap.put("prompt",prompt);
            modelMap.put("service",llmNumber);
            modelMapList.add(modelMap);
        }
        return modelMapList;
    }

    private static Map<String, ConversionAlgoInfo> mapImageIdToImageInstance(String taskId, DynamicObjectCollection images) {
        // Builds one log line that lists all image ids, comma separated, with no trailing comma.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(String.format(ResManager.loadKDString("【大模型提取回调-二次提取】找到taskId为%s的图片提取结果，图片id: ", "KDLLMResultCallBack_16","ai-cvp-common"), taskId));
        HashMap<String, ConversionAlgoInfo> imageMap = new HashMap<>();
        for (int i = 0; i < images.size(); i++) {
            DynamicObject image = (DynamicObject)images.get(i);
            String imagePath = image.getString("imagepath");
            Integer imageWidth = image.getInt("imagewidth");
            Integer imageHeight = image.getInt("imageheight");
            Integer pageNum = image.getInt("pagenum");
            Long imageId = image.getLong("imageid");
            String sourcePath = image.getString("sourcepath");
            stringBuilder.append(imageId);
            if (i != (images.size() - 1)) {
                stringBuilder.append(", ");
            }
            ConversionAlgoInfo conversionAlgoInfo = new ConversionAlgoInfo(imageId, imagePath, imageWidth, imageHeight, pageNum);
            conversionAlgoInfo.setPreviewPath(sourcePath);
            // Keys are the id as text, so they match the split ids from sub_docstr_tag, and
            // sourcepath becomes the preview path. A repeated id keeps the last row.
            imageMap.put(String.valueOf(imageId), conversionAlgoInfo);
        }
        log.info(stringBuilder.toString());
        return imageMap;
    }

    private static DynamicObjectCollection getImageInfosByTaskId(String taskId) {
        log.info("【大模型提取回调-二次提取】开始查找taskId为{}的图片提取结果", taskId);
        QFilter qFilter = new QFilter("taskid", "=", taskId);
        String selectFields = String.format("%s, %s, %s, %s, %s, %s",
                "imagepath",
                "imagewidth",
                "imageheight",
                "pagenum",
                "imageid",
                "sourcepath");
        // An empty result gives an empty image map, and every image subtask is then skipped.
        DynamicObjectCollection images = QueryServiceHelper.query("cvp_tda_task_image", selectFields, new QFilter[]{qFilter});
        log.info("【大模型提取回调-二次提取】找到taskId为{}的图片提取结果，一共有{}张图片", taskId, images.size());
        return images;
    }

    private static void batchRequestForNormalLLMRetry(DynamicObject ieHistoryObj,DynamicObject ieHistorySubTask,DynamicObjectCollection subTasks,
                                                      String commonStr, int maxTokens, String llmNumber, int contextLength) {
        // One request per subtask, using that subtask's own document text. The new id replaces the
        // old one on the same row.
        for (DynamicObject subTask: subTasks) {
            String llmOldTaskId = subTask.getString("sub_llmtaskid");
            String docstr = subTask.getString("sub_docstr_tag");
            // 普通大模型
            Map<String, String> modelMap = buildNormalLLMModelMap(commonStr, docstr, llmNumber, contextLength, maxTokens);
            // An empty map comes from buildNormalLLMParam when the context length minus the
            // reserve is not positive. That subtask keeps its old id and its earlier result.
            if (modelMap.isEmpty()){
                continue;
            }
            log.info("开始创建二次提取任务");
            String llmNewTaskId = createLLMTask(modelMap,maxTokens);
            createLLMHistory(ieHistoryObj,llmNewTaskId);
            log.info("信息提取历史(id = {}})更新二次提取任务id: llmOldTaskId = {}, llmNewTaskId = {}", ieHistorySubTask.getPkValue(), llmOldTaskId, llmNewTaskId);
            TieSubtaskHistoryService.updateSubTaskLlmTaskId(ieHistorySubTask, llmOldTaskId, llmNewTaskId);
        }
    }

    private static Map<String, String> buildNormalLLMModelMap(String commonStr, String docstr, String llmNumber,
                                                              int contextLength, int maxTokens) {
        // The default service number picks a 32K or 128K variant by prompt size. Any other model
        // uses its looked-up context length.
        if ("DOUBAO_PRO".equals(llmNumber)) {
            return buildDouBaoProParam(commonStr, docstr, maxTokens);
        } else {
            return buildNormalLLMParam(commonStr, docstr, llmNumber, contextLength, maxTokens);
        }
    }

    /**
     * Chooses the variant by prompt length in characters, compared against 30,000 and 120,000
     * minus the reserve. Example with reserve 4,000: a 20,000-character prompt gets 32K and a
     * 50,000-character prompt gets 128K. A 130,000-character prompt is cut so the whole prompt is
     * 116,000 characters.
     */
    private static Map<String,String> buildDouBaoProParam(String commonStr, String docstr, int maxTokens){
        Map<String,String> map=new HashMap<>(2);
        String prompt=String.format("我刚刚用提示词做了文本信息提取，但是有几个字段您没有提取出来或提取错误，请慎重思考，重新帮我按照规定格式按要求把以下几个字段提取出来，输出格式为标准json：\n%s\n输出要求：\n1.用标准的json输出\n2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n3.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n输出结果示例:\n\n```json{\n\"非表格字段\": {\n\"商品名称\": \"xxxxx\",\n\"甲方\": \"xx\"\n},\n}```\n拆分好的文档片段：\n%s",commonStr,docstr);
        int length = prompt.length();
        if(length<=30000-maxTokens){
            map.put("service","DOUBAO_PRO_32K");
        }else if(length<120000-maxTokens){
            map.put("service","DOUBAO_PRO_128K");
        }else{
            log.info("长度超过120k,截取待提取内容");
            // The template with an empty document measures the fixed part. The document is then
            // cut to the space left after that part and the reserve.
            String format = String.format("我刚刚用提示词做了文本信息提取，但是有几个字段您没有提取出来或提取错误，请慎重思考，重新帮我按照规定格式按要求把以下几个字段提取出来，输出格式为标准json：\n%s\n输出要求：\n1.用标准的json输出\n2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n3.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n输出结果示例:\n\n```json{\n\"非表格字段\": {\n\"商品名称\": \"xxxxx\",\n\"甲方\": \"xx\"\n},\n}```\n拆分好的文档片段：\n%s",commonStr,"");
            docstr = docstr.substring(0,120000-format.length() - maxTokens);
            prompt=String.format("我刚刚用提示词做了文本信息提取，但是有几个字段您没有提取出来或提取错误，请慎重思考，重新帮我按照规定格式按要求把以下几个字段提取出来，输出格式为标准json：\n%s\n输出要求：\n1.用标准的json输出\n2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n3.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n输出结果示例:\n\n```json{\n\"非表格字段\": {\n\"商品名称\": \"xxxxx\",\n\"甲方\": \"xx\"\n},\n}```\n拆分好的文档片段：\n%s",commonStr,docstr);
            map.put("service","DOUBAO_PRO_128K");
        }
        map.put("prompt",prompt);
        return map;
    }
    private static Map<String,String> buildNormalLLMParam(String commonStr,String docstr, String llmNumber, int contextLength, int maxTokens){
        Map<String,String> map=new HashMap<>(2);
        String prompt=String.format("我刚刚用提示词做了文本信息提取，但是有几个字段您没有提取出来或提取错误，请慎重思考，重新帮我按照规定格式按要求把以下几个字段提取出来，输出格式为标准json：\n%s\n输出要求：\n1.用标准的json输出\n2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n3.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n输出结果示例:\n\n```json{\n\"非表格字段\": {\n\"商品名称\": \"xxxxx\",\n\"甲方\": \"xx\"\n},\n}```\n拆分好的文档片段：\n%s",commonStr,docstr);
        int length = prompt.length();
        // Room left for the prompt; zero or less returns an empty map, which the caller skips.
        int promptLen = contextLength - maxTokens;
        if(promptLen>0) {
            // Example: context 32,000 and reserve 4,000 leave 28,000. A 30,000-character prompt
            // has its document cut so the full prompt is 28,000 characters.
            if (length > promptLen) {//超过可用上下文长度
                log.info("长度超过模型可用上下文长度,截取待提取内容");
                String format = String.format("我刚刚用提示词做了文本信息提取，但是有几个字段您没有提取出来或提取错误，请慎重思考，重新帮我按照规定格式按要求把以下几个字段提取出来，输出格式为标准json：\n%s\n输出要求：\n1.用标准的json输出\n2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n3.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n输出结果示例:\n\n```json{\n\"非表格字段\": {\n\"商品名称\": \"xxxxx\",\n\"甲方\": \"xx\"\n},\n}```\n拆分好的文档片段：\n%s", commonStr, "");
                // When the fixed text alone fills the budget, no document fits. The exception ends
                // the round, and callback then marks the task as error.
                if(promptLen<=format.length()){
                    throw new KDBizException(new ErrorCode("ai.cvp.prompt_exceed_limits", ResManager.loadKDString("上下文长度过小，无法正常提取。", "KDLLMResultCallBack_9", "ai-cvp-common")));
                }
                docstr = docstr.substring(0, promptLen - format.length());
                prompt = String.format("我刚刚用提示词做了文本信息提取，但是有几个字段您没有提取出来或提取错误，请慎重思考，重新帮我按照规定格式按要求把以下几个字段提取出来，输出格式为标准json：\n%s\n输出要求：\n1.用标准的json输出\n2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n3.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n输出结果示例:\n\n```json{\n\"非表格字段\": {\n\"商品名称\": \"xxxxx\",\n\"甲方\": \"xx\"\n},\n}```\n拆分好的文档片段：\n%s", commonStr, docstr);
            }
            map.put("prompt", prompt);
            map.put("service", llmNumber);
        }
        return map;
    }

    /**
     * 创建大模型提取历史记录
     * @param ieHistory
     * @param llmTaskId
     */
    private static void createLLMHistory(DynamicObject ieHistory,String llmTaskId){
        // The new record's ieplan is taken from the parent's iemould, and the record gets a new pk
        // and a code-rule billno before saving.
        Object iePlanPkId = ieHistory.getDynamicObject("iemould").getPkValue();
        DynamicObject ieLLMhistoryObj = BusinessDataServiceHelper.newDynamicObject("cvp_ie_llm_history");
        ieLLMhistoryObj.set("ieplan",iePlanPkId);
        ieLLMhistoryObj.set("llmtaskid",llmTaskId);
        ieLLMhistoryObj.set("iehistory",ieHistory.getPkValue());
        ieLLMhistoryObj.set("id", DB.genLongId("cvp_ie_llm_history"));
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(ieLLMhistoryObj.getDataEntityType().getName(), ieLLMhistoryObj, null);
        ieLLMhistoryObj.set("billno",  CodeRuleServiceHelper.getNumber(codeRule, ieLLMhistoryObj));
        ieLLMhistoryObj.set("createtime",new Date());
        ieLLMhistoryObj.set("modifytime",ieLLMhistoryObj.getDate("createtime"));
        // The running status keeps areAllSubLlmTasksSucceed false until this task's reply arrives.
        // firstextract false stops that reply from starting another round.
        ieLLMhistoryObj.set("extractstatus","running");
        ieLLMhistoryObj.set("firstextract",false);
        SaveServiceHelper.save(new DynamicObject[]{ieLLMhistoryObj});
    }

    private static String createLLMTask(Map<String, String> modelMap, int maxTokens) {
        String prompt = modelMap.get("prompt");
        String serviceNumber = modelMap.get("service");
        // The request body comes from CommonUtil.buildReqParam with the prompt and reserve, plus
        // callback parameters from CommonUtil.buildCallBackParam.
        Map<String, Object> params = CommonUtil.buildReqParam(prompt, maxTokens);
        Map<String, String> callbackMap = CommonUtil.buildCallBackParam();
        Object[] objects={callbackMap, serviceNumber, JSON.toJSONString(params)};
        log.info("aicc再次调用参数：{}",JSON.toJSONString(objects));
        // Submits the task asynchronously. The returned id is stored as llmtaskid of the new
        // history, which callback uses to find the record when the reply arrives.
        Map<String, String> resultMap = (Map) DispatchServiceHelper.invokeBizService(
                "ai",
                "aicc",
                "AiccService",
                "asyncService",
                objects);
        if(resultMap!=null){
            // Only errorCode "0" yields the new task id. Any other code throws with the remote
            // code and message, and a null result throws 403001.
            if("0".equals(resultMap.get("errorCode"))){
                return resultMap.get("id");
            }else{
                String errorCode = resultMap.get("errorCode");
                String message = resultMap.get("message");
                log.error("error:{},message:{}",errorCode,message);
                throw new KDBizException(new ErrorCode(errorCode,message));
            }
        }else{
            log.error("调用aicc创建大模型再提取任务失败。");
            throw new KDBizException(new ErrorCode("403001",ResManager.loadKDString("大模型任务创建失败,请联系管理员检查。","KDLLMResultCallBack_17","ai-cvp-common")));
        }
    }

    /**
     * Applies the same size rules as buildDouBaoProParam, but with a caller-supplied template that
     * has two %s slots, one for the field text and one for the document.
     */
    private static Map<String,String> getLLMModelAndPrompt(String promptModel,String commonStr, String docstr, int maxTokens){
        Map<String,String> map=new HashMap<>(10);
        String prompt=String.format(promptModel,commonStr,docstr);
        int length = prompt.length();
        if(length<=30000-maxTokens){
            map.put("prompt",prompt);
            map.put("service","DOUBAO_PRO_32K");
        }else if(length<120000-maxTokens){
            map.put("prompt",prompt);
            map.put("service","DOUBAO_PRO_128K");
        }else{
            log.info("长度超过120k,截取待提取内容");
            String format = String.format(promptModel, commonStr, "");
            docstr = docstr.substring(0, 120000 - format.length() - maxTokens);
            prompt = String.format(promptModel, commonStr, docstr);
            map.put("prompt",prompt);
            map.put("service","DOUBAO_PRO_128K");
        }
        return map;
    }




    /**
     * 整合最终结果，将本次提取结果与上次提取结果整合
     * @param curResultVO
     * @param preResultVO
     */
    private static void integrateFinalResult(IeLLMExtractResultVO curResultVO, IeLLMExtractResultVO preResultVO) {
        if (curResultVO == null){
            return;
        }
        // A null current map is replaced by an empty one so the earlier values can still be added.
        Map<String, List<GeneralIEResult.Dict>> curLlmInfo = curResultVO.getLlmInfo();
        if (curLlmInfo == null){
            curLlmInfo = new HashMap<>(16);
        }
        if(preResultVO!=null){
            Map<String, List<GeneralIEResult.Dict>> preLlmInfo = preResultVO.getLlmInfo();
            log.info("执行结果整合，整合前（首次信息提取）字段数量：{}",preLlmInfo.size());
            // Earlier values win on shared keys. Example: current {A:[x], B:[y]} and earlier
            // {A:[z], C:[w]} give {A:[z], B:[y], C:[w]}.
            curLlmInfo.putAll(preLlmInfo);
            log.info("执行结果整合，整合后（两次信息提取合计）字段数量：{}",curLlmInfo.size());
            curResultVO.setLlmTableInfo(preResultVO.getLlmTableInfo());
        }else{
            // With no earlier result, the tables are cleared.
            curResultVO.setLlmTableInfo(new HashMap<>(1));
        }
        curResultVO.setLlmInfo(curLlmInfo);

    }

    /**
     * 获取缓存信息提取历史结果
     * @param id
     * @return
     */
    private static String getIntegratedResultFromCache(String id) {
        // A miss or an empty value returns "", so the caller's isNotBlank check skips the merge.
        String cacheKey="cvp_ie_integrated_result_"+id;
        String result = (String)cache.get("cvp_ie_integrated_result_" + id);
        log.info("获取缓存key:{}，缓存内容：{}",cacheKey,result);
        return StringUtils.isEmpty(result)?"":result;
    }

    /**
     * 整合子大模型任务结果，包含信息提取字段和表格子字段
     * @param subLlmHistories
     * @param firstextract
     * @param isCombineTableByLlm
     * @param serviceNumber
     * @param tableFields
     * @return
     */
    private static IeLLMExtractResultVO integrateSubLlmTasksResult(DynamicObject[] subLlmHistories, boolean firstextract, boolean isCombineTableByLlm, String serviceNumber, List<DynamicObject> tableFields) {
        // Plain fields are unioned across subtasks in first-seen order, with blank texts dropped
        // and exact duplicate texts skipped; e.g. A:["x"] then A:["x","y"] give A:["x","y"]. On a
        // first extraction, tables are concatenated per table number in the order the subtasks
        // were loaded, which is sorted by llmtaskid.
        IeLLMExtractResultVO ieHistoryLlmResult = new IeLLMExtractResultVO();
        Map<String,List<GeneralIEResult.Dict>> llmCommonInfoMap = new HashMap<>(16);
        Map<String,List<Map<String,GeneralIEResult.Dict>>> llmTableInfoMap = new HashMap<>(16);
        List<String> llmRealResultList = new ArrayList<>(1);
        for (DynamicObject subLlmHistory : subLlmHistories) {
            String llmResult = subLlmHistory.getString("llmresult_tag");
            IeLLMExtractResultVO resultVO = JSON.parseObject(llmResult, IeLLMExtractResultVO.class);
            Map<String,List<GeneralIEResult.Dict>> subLlmCommonInfoMap = resultVO.getLlmInfo();

            if (subLlmCommonInfoMap != null && !subLlmCommonInfoMap.isEmpty()) {
                for (Map.Entry<String, List<GeneralIEResult.Dict>> subLlmCommonInfo : subLlmCommonInfoMap.entrySet()) {
                    List<GeneralIEResult.Dict> newList = blankTextFilter(subLlmCommonInfo.getValue());
                    String cfKey = subLlmCommonInfo.getKey();
                    if (llmCommonInfoMap.containsKey(cfKey)){
                        List<GeneralIEResult.Dict> oldList = llmCommonInfoMap.get(cfKey);

                        for (GeneralIEResult.Dict newDict: newList){
                            // 判断结果中的value是否有重复，重复的不再添加
                            boolean isExist = false;
                            String curText = newDict.getText();
                            if (StringUtils.isBlank(curText)){
                                continue;
                            }
                            for (GeneralIEResult.Dict oldDict: oldList){
                                if (Objects.equals(curText, oldDict.getText())){
                                    // 重复值，跳过
                                    isExist = true;
                                    break;
                                }
                            }
                            if (!isExist){
                                oldList.add(newDict);
                            }
                        }
                    }else {
                        // The filtered list is stored even when it is empty. For example, a field
                        // answered only as not found ends with an empty list, which tryReExtract
                        // treats as missing.
                        llmCommonInfoMap.put(cfKey, newList);
                    }
                }
            }
            if(firstextract){//第一次提取，才有可能拼接生效
                Map<String,List<Map<String,GeneralIEResult.Dict>>> subLlmTableInfoMap = resultVO.getLlmTableInfo();
                if (subLlmTableInfoMap != null && !subLlmTableInfoMap.isEmpty()) {
                    for (Map.Entry<String, List<Map<String, GeneralIEResult.Dict>>> subLlmTableInfo : subLlmTableInfoMap.entrySet()) {
                        String tKey = subLlmTableInfo.getKey();
                        llmTableInfoMap.computeIfAbsent(tKey, k -> new ArrayList<>()).addAll(subLlmTableInfo.getValue());
                    }
                }
            }
            // Raw results are kept for model-based combination; empty ones are skipped.
            if(StringUtils.isNotEmpty(subLlmHistory.getString("llmresultreal_tag"))) {
                llmRealResultList.add(subLlmHistory.getString("llmresultreal_tag"));
            }

        }
        // Model combination runs only with more than one subtask. A null from formatTableInfo
        // falls back to the concatenated rows.
        if (isCombineTableByLlm && subLlmHistories.length>1){
            // 进行表格拼接
            Map<String, List<Map<String, GeneralIEResult.Dict>>> formatResult = formatTableInfo(llmRealResultList, serviceNumber, tableFields);
            if (formatResult == null){
                ieHistoryLlmResult.setLlmTableInfo(llmTableInfoMap);
            }else {
                ieHistoryLlmResult.setLlmTableInfo(formatResult);
            }
        } else {
            ieHistoryLlmResult.setLlmTableInfo(llmTableInfoMap);
        }
        ieHistoryLlmResult.setLlmInfo(llmCommonInfoMap);
        return ieHistoryLlmResult;
    }

    /**
     * Sends the table parts of all subtask replies to a synchronous model call, using the preset
     * prompt of the tie_combine_tableInfo config, and maps the answer back to plan tables. Null
     * means there was nothing to send, the call failed, or the answer failed to parse twice; the
     * caller then keeps the concatenated rows.
     */
    private static Map<String,List<Map<String,GeneralIEResult.Dict>>> formatTableInfo(List<String> llmRealResultList, String serviceNumber, List<DynamicObject> tableFields) {
        JSONArray jsonArray = new JSONArray(1);
        for (String llmResult:llmRealResultList){
            JSONObject llmJson = JSON.parseObject(llmResult);
            // Removes the plain-field section, whose key comes from the localized string, so that
            // only tables go to the model.
            llmJson.remove(ResManager.loadKDString("非表格字段","KDLLMResultCallBack_20","ai-cvp-common"));
            jsonArray.add(llmJson);
        }
        // Replies whose table cells are all not found are dropped; if none remain, no call is
        // made.
        JSONArray newArray = cleanNullDuplicationTable(jsonArray);
        if(newArray.size()==0){
            return null;
        }
        String tableStr = newArray.toJSONString();
        QFilter numberFilter = new QFilter("number","=","tie_combine_tableInfo");
        DynamicObject promptObj = BusinessDataServiceHelper.loadSingle("cvp_llm_config", "id,presetprompt_tag", new QFilter[]{numberFilter});
        String prompt = "";
        // When the config record is missing, the prompt stays empty and is sent as such.
        if(promptObj != null){
            prompt=String.format("%s\n%s",promptObj.getString("presetprompt_tag"),tableStr);
        }
        Map<String, Object> params = CommonUtil.buildReqParam(prompt, -1,false);
        Map<String, String> contextMap = new HashMap<>(1);
        // Context passed to the remote service, naming the calling source for its logs.
        contextMap.put("sourceCode","visual_recognition_service");
        JSONObject visionSourceJson = new JSONObject();
        visionSourceJson.put("sourceApp","视觉识别服务");
        contextMap.put("aiccLogKey",visionSourceJson.toJSONString());
        Object[] objects={contextMap, serviceNumber, JSON.toJSONString(params)};

        Map<String,String> resultMap = (Map)DispatchServiceHelper.invokeBizService("ai","aicc","AiccService","syncService", objects);
        String result=resultMap.get("result");
        int retry=0;
        if(!resultMap.get("errorCode").equals("0") || !(StringUtils.isNotEmpty(result) || JSONPath.contains(result,"$.choices[0].message.content"))){
            return null;
        }
        try {
            //大模式结果中提取出json
            retry++;
            // The answer text is the first choice's message content. beforeParse then applies the
            // same cleanup as for normal replies.
            result =(String) JSONPath.read(result,"$.choices[0].message.content",String.class);
            //解析成功，转Map
            JSONObject resultJson = beforeParse(result);
            return tableJsonToMap(resultJson,tableFields);
        } catch (Exception e) {
            //json格式异常，再试一次
            log.info("大模型整合表格内容解析格式异常，开始重试");
            // After a parse failure the identical call is made once more; a second failure returns
            // null.
            if(retry<=1){
                Map<String,String> resultMap2 = (Map)DispatchServiceHelper.invokeBizService("ai","aicc","AiccService","syncService", objects);
                String result2=resultMap2.get("result");
                if(!resultMap2.get("errorCode").equals("0") || !(StringUtils.isNotEmpty(result2) || JSONPath.contains(result2,"$.choices[0].message.content"))){
                    log.info("大模型整合表格内容解析格式异常，重试失败，取原来整合前结果");
                    return null;
                }
                //大模式结果中提取出json
                result2 =(String) JSONPath.read(result2,"$.choices[0].message.content",String.class);
                try {//解析成功，转Map

                    JSONObject resultJson = beforeParse(result2);
                    return tableJsonToMap(resultJson,tableFields);

                } catch (Exception ex) {
                    log.info("大模型整合表格内容解析格式异常，重试失败，取原来整合前结果");
                    return null;
                }

            }
            return null;
        }
    }

    /**
     * 清理空表信息
     * @param jsonArrayStr
     * @return
     */
    public static JSONArray cleanNullDuplicationTable(JSONArray jsonArrayStr){
        // Keeps each reply that has at least one real table cell, in the original order.
        JSONArray dst = new JSONArray();
        for(int i=0; i<jsonArrayStr.size(); i++) {
            JSONObject row = jsonArrayStr.getJSONObject(i);
            if(!isAllNotFound(row)) {
                dst.add(row);
            }
        }
        return dst;
    }

    /**
     * Looks at object values only, then at their array values, then at each cell of each row; the
     * first cell that is not not found returns false. An object without that nesting returns true,
     * so {"表格字段":{"表格1":[{"a":"not found"}]}} and {} both count as all not found.
     */
    private static boolean isAllNotFound(JSONObject obj) {
        for(String key : obj.keySet()) {
            Object val = obj.get(key);
            if(val instanceof JSONObject) {
                JSONObject table = (JSONObject)val;
                for(String tableKey : table.keySet()) {
                    Object arrayObj = table.get(tableKey);
                    if(arrayObj instanceof JSONArray) {
                        JSONArray lines = (JSONArray)arrayObj;
                        for(int j=0; j<lines.size(); j++) {
                            JSONObject line = lines.getJSONObject(j);
                            for(String k : line.keySet()) {
                                if(!LLM_RESULT_NOT_FOUND.equals(line.getString(k))) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * 表格json转Map
     * @param resultJson
     * @param tableFields
     * @return
     */
    private static Map<String,List<Map<String,GeneralIEResult.Dict>>> tableJsonToMap(JSONObject resultJson,  List<DynamicObject> tableFields){
        Map<String,List<Map<String,GeneralIEResult.Dict>>> llmTableInfoMap = new HashMap<>(16);
        // Copies the buildTableFields output into a new map keyed by llmtabnum.
        Map<String,List<Map<String,GeneralIEResult.Dict>>> llmTieTableInfo = buildTableFields(tableFields,resultJson);
        if(llmTieTableInfo!=null && !llmTieTableInfo.isEmpty()){
            for (Map.Entry<String, List<Map<String, GeneralIEResult.Dict>>> subLlmTableInfo : llmTieTableInfo.entrySet()) {
                String tKey = subLlmTableInfo.getKey();
                llmTableInfoMap.computeIfAbsent(tKey, k -> new ArrayList<>()).addAll(subLlmTableInfo.getValue());
            }
        }
        return llmTableInfoMap;
    }

    /**
     * 过滤空白结果
     * @param originList
     * @return
     */
    private static List<GeneralIEResult.Dict> blankTextFilter(List<GeneralIEResult.Dict> originList) {
        // Null or empty input gives a new empty list, never null.
        if (originList == null || originList.isEmpty()) {
            return new ArrayList<>();
        }
        List<GeneralIEResult.Dict> result = new ArrayList<>(originList.size());
        for (GeneralIEResult.Dict dict : originList) {
            if (StringUtils.isNotBlank(dict.getText())) {
                result.add(dict);
            }
        }
        return result;
    }

    /**
     * 判断子大模型任务是否全部成功
     * @param subLlmHistories
     * @return
     */
    private static boolean areAllSubLlmTasksSucceed(DynamicObject[] subLlmHistories) {
        // An empty array counts as not done, so a parent whose subtasks have no history records is
        // never merged.
        if (subLlmHistories == null || subLlmHistories.length <= 0) {
            return false;
        }
        for (DynamicObject subLlmHistory : subLlmHistories) {
            if (!Objects.equals(subLlmHistory.getString("extractstatus"),"success")){
                return false;
            }
        }
        return true;
    }

    /**
     * 获取信息提取历史id
     * @param ieHistory
     * @return
     */
    private static String getIeHistoryPK(DynamicObject ieHistory) {
        // The pk in text form, e.g. Long 123 gives "123". It names the cache entries for this
        // parent.
        String ieHistoryPK = ieHistory.getPkValue().toString();
        if (StringUtils.isBlank(ieHistoryPK)){
            throw new KDBizException(new ErrorCode("403002", ResManager.loadKDString("信息提取历史 主键id为空。", "KDLLMResultCallBack_12", "ai-cvp-common")));
        }
        return ieHistoryPK;
    }

    /**
     * 查询信息提取任务下所有的大模型任务
     * @param ieHistorySubTask 子任务
     * @param llmTaskId 任务id
     * @return 所有的大模型任务
     */
    private static DynamicObject[] selectAllSubLlmTasks(DynamicObject ieHistorySubTask,String llmTaskId) {
        DynamicObjectCollection subTasks = ieHistorySubTask.getDynamicObjectCollection("entryentity_subtask");
        if (subTasks == null || subTasks.isEmpty()){
            log.error("当前信息提取任务[taskId = {}]下没有子任务，不再执行后续逻辑。", ieHistorySubTask.getString("taskid"));
            return null;
        }

        // validateSubLlmTaskId throws 403002 for a blank id, so a single blank subtask id stops
        // the whole merge with an error.
        List<String> subtaskLlmTaskIds = subTasks.stream().map(obj -> obj.getString("sub_llmtaskid")).filter(KDLLMResultCallBack::validateSubLlmTaskId).collect(Collectors.toList());
        log.info("当前信息提取任务[taskId = {}]下的所有子任务为{}", ieHistorySubTask.getString("taskid"),subtaskLlmTaskIds);
        if (!subtaskLlmTaskIds.contains(llmTaskId)){
            log.error("当前信息提取任务[taskId = {}]下不存在[llmTaskId = {}]的子任务，不再执行后续逻辑。", ieHistorySubTask.getString("taskid"), llmTaskId);
            return null;
        }
        QFilter qFilter=new QFilter("llmtaskid","in",subtaskLlmTaskIds );
        // Histories are ordered by llmtaskid. An id without a history record is simply absent, and
        // only the loaded records are checked for success.
        return BusinessDataServiceHelper.load("cvp_ie_llm_history",
                String.format("%s,%s,%s,%s","llmtaskid","extractstatus","llmresult_tag","llmresultreal_tag"),
                new QFilter[]{qFilter},
                "llmtaskid");
    }

    /**
     * Used as a stream filter only for its exception; when it returns, it returns true.
     */
    private static boolean validateSubLlmTaskId(String subtaskLlmTaskId) {
        if (StringUtils.isBlank(subtaskLlmTaskId)){
            throw new KDBizException(new ErrorCode("403002",ResManager.loadKDString("信息提取历史 大模型提取子任务id为空。", "KDLLMResultCallBack_13", "ai-cvp-common")));
        }
        return true;
    }

    /**
     * Builds table rows from the 表格字段 object of a normalized reply, matching table groups to 表格1,
     * 表格2 and so on by position. Rows are handled as in buildIeResultVO: unknown columns are
     * ignored, all-not-found rows are dropped, and missing plan columns are filled with empty
     * text.
     */
    private static Map<String, List<Map<String, GeneralIEResult.Dict>>> buildTableFields(List<DynamicObject> llmTableFieldsList, JSONObject jsonResult) {
        Map<String,List<Map<String,GeneralIEResult.Dict>>> map = new HashMap<>(10);
        if (llmTableFieldsList==null || llmTableFieldsList.isEmpty()){
            return map;
        }
        if(jsonResult == null){
            return map;
        }
        Map<String, List<DynamicObject>> tables = getTargetTables(llmTableFieldsList);
        log.info("提取到的json:{}",jsonResult.toJSONString());
        JSONObject resultObj = jsonResult.getJSONObject("表格字段");
        log.info("提取到的表格名称:{}",resultObj!=null ? JSON.toJSONString(resultObj.keySet()):"");
        int tableIndex = 1;
        for (Map.Entry<String, List<DynamicObject>> entry: tables.entrySet()) {
            String tableKey = String.format(TABLE_FORMAT, tableIndex++);
            log.info("tableKey:{}",tableKey);
            List<DynamicObject> value = entry.getValue();
            Map<String,DynamicObject> fMap=new HashMap<>(value.size());
            for (DynamicObject v : value) {
                String llmextractfield = v.getString("llmextractfield");
                fMap.put(llmextractfield,v);
            }
            DynamicObject firstEntryInfo = value.get(0);
            String tableNum=firstEntryInfo.getString("llmtabnum");
            List<Map<String,GeneralIEResult.Dict>> list=new ArrayList<>(16);
            if(resultObj!=null && resultObj.containsKey(tableKey)){
                Object dataObj = resultObj.get(tableKey);
                List<Map<String, Object>> datas = new ArrayList<>(16);
                // A value that is not a list is treated as an empty table. One example is the
                // quoted text [] that replaceNotFoundForTable leaves for a quoted not found.
                if(dataObj instanceof List){
                    datas = (List<Map<String, Object>>)dataObj;
                }
                if(!datas.isEmpty()){
                    log.info("datas：{}",JSON.toJSONString(datas));
                    for (Map<String, Object> data : datas) {
                        Map<String,GeneralIEResult.Dict> colMaps=new HashMap<>(10);
                        List<String> existKeys = new ArrayList<>(16);
                        // 判断某一行每列结果是否全为 not found
                        boolean isAllLineBlank = true;
                        for (Map.Entry<String, Object> dataEntry : data.entrySet()) {
                            String fkey = dataEntry.getKey();
                            Object fvalue = dataEntry.getValue();
                            if(fMap.containsKey(fkey)){
                                existKeys.add(fkey);
                                DynamicObject fieldObj = fMap.get(fkey);
                                String llmExtractNum = fieldObj.getString("llmextractnum");
                                GeneralIEResult.Dict dict = new GeneralIEResult.Dict();
                                if (!LLM_RESULT_NOT_FOUND.equals(fvalue)) {
                                    isAllLineBlank = false;
                                }
                                dict.setText(LLM_RESULT_NOT_FOUND.equals(fvalue) ? "" : fvalue + "");
                                colMaps.put(llmExtractNum, dict);
                            }
                        }
                        if(!isAllLineBlank) {
                            Map<String, GeneralIEResult.Dict> missKeyMap = patchMissKey(fMap, existKeys);
                            if (!missKeyMap.isEmpty()) {
                                colMaps.putAll(missKeyMap);
                            }
                            list.add(colMaps);
                        }
                    }
                }
            }
            log.info("list:{}",JSON.toJSONString(list));
            if (!list.isEmpty()) {
                map.put(tableNum,list);
            }
        }
        return map;
    }

    /**
     * Accepts two reply shapes. A reply with 非表格字段 or 表格字段 keeps its shape, and only its table
     * keys are normalized. Otherwise the first top-level array is read as a list of rows: arrays
     * inside rows become tables and other values become plain fields. Example:
     * {"r":[{"金额":"1","表格1":[…]}]} becomes {"非表格字段":{"金额":"1"},"表格字段":{"表格1":[…]}}.
     */
    private static JSONObject normalizeKdPromptResult(JSONObject jsonResult) {
        if (jsonResult == null || jsonResult.isEmpty()) {
            return jsonResult;
        }

        Pattern tableKeyPattern = Pattern.compile("^表格(\\d+)(?:字段)?$");

        // 已是平台标准结构：仅对表格字段 key 做归一化
        if (jsonResult.containsKey("非表格字段") || jsonResult.containsKey("表格字段")) {
            Object tableValObj = jsonResult.get("表格字段");
            // A 表格字段 value that is not an object is left as it is.
            if (tableValObj instanceof JSONObject) {
                JSONObject normalizedTableObj = normalizeTableObjectKeys((JSONObject) tableValObj, tableKeyPattern);
                jsonResult.put("表格字段", normalizedTableObj);
            }
            return jsonResult;
        }

        // 自研多模态提示词框架结构：兼容处理
        // - 取第一个数组值，值为数组的归为 "表格字段"，其他归为 "非表格字段"
        JSONArray planArr = null;
        // Only the first array-valued entry is used; other top-level entries are dropped from the
        // converted result.
        for (Map.Entry<String, Object> entry : jsonResult.entrySet()) {
            Object v = entry.getValue();
            if (v instanceof JSONArray) {
                planArr = (JSONArray) v;
                break;
            }
        }
        // No array, or an empty one, returns the reply unchanged, and buildCommonFields then finds
        // no 非表格字段 section.
        if (planArr == null || planArr.isEmpty()) {
            return jsonResult;
        }

        JSONObject commonObj = new JSONObject();
        // 表格字段不按 schema 的 tabName 归组，而是直接按表格的序号（表格1/表格2/...）归一化
        JSONObject rawTableObj = new JSONObject();
        int seqForRaw = 0;

        for (int i = 0; i < planArr.size(); i++) {
            Object item = planArr.get(i);
            if (!(item instanceof JSONObject)) {
                continue;
            }
            JSONObject row = (JSONObject) item;
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                if (v instanceof JSONArray) {
                    // 先收集原始表格，重名时加前缀区分，后续统一归一化序号
                    String storeKey = rawTableObj.containsKey(k) ? ("__dup" + seqForRaw + "__" + k) : k;
                    rawTableObj.put(storeKey, v);
                    seqForRaw++;
                } else {
                    // Plain values from later rows overwrite those of earlier rows with the same
                    // key.
                    commonObj.put(k, v);
                }
            }
        }

        JSONObject tableObj = normalizeTableObjectKeys(rawTableObj, tableKeyPattern);

        JSONObject converted = new JSONObject();
        converted.put("非表格字段", commonObj);
        converted.put("表格字段", tableObj);
        log.info("【大模型提取回调】检测到自研多模态提示词框架输出结构，已归一化为标准结构: {}", converted.toJSONString());
        return converted;
    }

    /**
     * 将"表格*"对象归一化为"表格{exNum}"（exNum 为模型返回的序号）：
     * - 兼容 表格N字段 等 key 不一致的情况
     * - 解决返回乱序或存在重复/遗漏的表格序号导致的“顺序填充”错位
     * - 若存在重复序号：对重复的表格重新分配序号
     */
    private static JSONObject normalizeTableObjectKeys(JSONObject rawTableObj, Pattern tableKeyPattern) {
        // The result is a new object. Non-array values are copied under their own key.
        JSONObject normalizedTableObj = new JSONObject();
        if (rawTableObj == null || rawTableObj.isEmpty()) {
            return normalizedTableObj;
        }

        // 已占用的序号
        Set<Integer> usedIndexes = new TreeSet<>();
        // 无法解析序号的表格（例如 - 商品表格/商品表格111）：放到后面按可用序号依次分配
        List<Map.Entry<String, Object>> unnamedTables = new ArrayList<>();

        // 第一遍：尝试抽取序号，并写入 normalizedTableObj
        for (Map.Entry<String, Object> entry : rawTableObj.entrySet()) {
            String k = entry.getKey();
            Object v = entry.getValue();
            if (!(v instanceof JSONArray)) {
                normalizedTableObj.put(k, v);
                continue;
            }
            // Strips a __dupN__ prefix so the repeated table is recognized by its number and then
            // handled as a duplicate.
            String matchKey = k.startsWith("__dup") ? k.replaceFirst("^__dup\\d+__", "") : k;
            Matcher matcher = tableKeyPattern.matcher(matchKey);
            if (matcher.matches()) {
                // Integer.parseInt throws NumberFormatException for a number beyond int range, and
                // processing then ends as an error.
                int idx = Integer.parseInt(matcher.group(1));
                String normalizedKey = String.format(TABLE_FORMAT, idx);
                // A repeated number is moved to the second pass instead of overwriting the table
                // already stored.
                if (usedIndexes.contains(idx)) {
                    // 序号重复：稍后重新分配序号
                    unnamedTables.add(entry);
                    log.warn("【大模型提取回调】表格字段归一化: 检测到重复编号 key=[{}]，将按出现顺序重新分配序号", k);
                    continue;
                }
                normalizedTableObj.put(normalizedKey, v);
                usedIndexes.add(idx);
                if (!normalizedKey.equals(k)) {
                    log.info("【大模型提取回调】表格字段归一化: 原key=[{}] -> 归一化key=[{}]", k, normalizedKey);
                }
            } else {
                unnamedTables.add(entry);
            }
        }

        // 第二遍：为未提供标准序号的表格按可用序号依次补齐
        int nextIdx = 1;
        for (Map.Entry<String, Object> entry : unnamedTables) {
            while (usedIndexes.contains(nextIdx)) {
                nextIdx++;
            }
            String normalizedKey = String.format(TABLE_FORMAT, nextIdx);
            normalizedTableObj.put(normalizedKey, entry.getValue());
            usedIndexes.add(nextIdx);
            log.info("【大模型提取回调】表格字段归一化: 原key=[{}] -> 归一化key=[{}]", entry.getKey(), normalizedKey);
            nextIdx++;
        }
        return normalizedTableObj;
    }

    /**
     * Returns an empty-text entry, keyed by llmextractnum, for each plan column whose
     * llmextractfield is not in existKeys. The map is empty when all columns are present.
     */
    private static Map<String, GeneralIEResult.Dict> patchMissKey(Map<String, DynamicObject> fMap, List<String> existKeys) {
        Map<String, GeneralIEResult.Dict> map = new HashMap<>(10);
        Set<String> keys = fMap.keySet();
        List<String> keyList = new ArrayList<>(keys);
        keyList.removeAll(existKeys);
        if(!keyList.isEmpty()){
            for (String key : keyList) {
                DynamicObject fieldObj = fMap.get(key);
                String llmExtractNum = fieldObj.getString("llmextractnum");
                GeneralIEResult.Dict dict = new GeneralIEResult.Dict();
                dict.setText("");
                map.put(llmExtractNum, dict);
            }
        }
        return map;
    }

    /**
     * Groups table columns by llmtabname with outer whitespace and all spaces removed, so "商品 表"
     * and "商品表" form one table. Groups keep the order in which each name first appears in the
     * list, and columns inside a group are sorted by seq. That group order is what maps groups to
     * 表格1, 表格2 and so on.
     */
    private static Map<String, List<DynamicObject>> getTargetTables(List<DynamicObject> llmTableFieldsList) {
        return llmTableFieldsList.stream()
                .collect(Collectors.groupingBy(
                        entry -> entry.getString("llmtabname").trim().replace(" ", ""),
                        LinkedHashMap::new,
                        Collectors.toList()))
                .entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        entry -> entry.getValue().stream()
                                .sorted((o1, o2) -> {
                                    int seq1 = o1.getInt("seq");
                                    int seq2 = o2.getInt("seq");
                                    return Integer.compare(seq1, seq2);
                                })
                                .collect(Collectors.toList()),
                        (v1, v2) -> v1,
                        LinkedHashMap::new));
    }

    /**
     * 构建信息提取字段列表（除表格字段）
     * @param llmCommonFieldsList 信息提取规则中的信息提取字段 - 除表格字段复合字段外（非表格信息提取）
     * @param jsonResult 大模型提取结果，json对象
     * @param firstExtract 是否第一次提取
     * @return 非表格字段提取结果
     */
    private static Map<String,List<GeneralIEResult.Dict>> buildCommonFields(List<DynamicObject> llmCommonFieldsList, JSONObject jsonResult, boolean firstExtract) {
        Map<String,List<GeneralIEResult.Dict>> map = new HashMap<>(10);
        if(llmCommonFieldsList == null || llmCommonFieldsList.isEmpty()){
            return map;
        }
        if(jsonResult == null){
            return map;
        }else{
            // The section is re-parsed from its text only to test for emptiness; a missing or
            // empty section gives an empty map.
            if(jsonResult.get("非表格字段")==null || JSON.parseObject(jsonResult.get("非表格字段").toString()).isEmpty()){
                return map;
            }
        }
        // 提取结果的第一次处理结果（根据信息提取方案指定的字段提取结果，key为方案指定的字段名称，value为提取值）
        Map<String, Object> resultMap = (Map) jsonResult.get("非表格字段");
        for (DynamicObject obj : llmCommonFieldsList) {
            //大模型提取字段名称
            String fName = obj.getString("llmextractfield");
            String llmextractnum = obj.getString("llmextractnum");
            List<GeneralIEResult.Dict> dicts = new ArrayList<>(16);
            //结果中是否存在提取字段
            if(resultMap.containsKey(fName)){
                Object value = resultMap.get(fName);
                // 不能直接使用字段名称，使用自定义标识
                GeneralIEResult.Dict dict = new GeneralIEResult.Dict();
                // A not found answer is stored as empty text. integrateSubLlmTasksResult later
                // drops it as blank, so the field ends with an empty list and counts as missing
                // for tryReExtract.
                dict.setText(LLM_RESULT_NOT_FOUND.equals(value) ? "" : value + "");
                dicts.add(dict);
            }
            // On a first extraction, a field absent from the reply still gets an empty list so it
            // is counted as missing. On later rounds, absent fields are left out.
            if(!firstExtract && dicts.isEmpty()){
                continue;
            }
            // fName - 自定义标识
            map.put(llmextractnum, dicts);

        }
        return map;
    }
    /**
     * 前置处理：去掉key的首尾空格，若被大括号包裹则去掉外层大括号
     * @param str 待匹配key
     * @return 处理后的key
     */
    private static String matchBraceAndBlankStrForKey(String str) {
        // Null or empty input returns "".
        if (StringUtils.isNotEmpty(str)) {
            str = str.trim();
            // Only the first and last characters are checked: " {金额} " becomes 金额, while "{a}{b}"
            // becomes a}{b.
            String braceRegex = "^\\{.*\\}$";
            Pattern braceRegexPattern = Pattern.compile(braceRegex);
            Matcher matcher = braceRegexPattern.matcher(str);
            String newKey = "";
            if (matcher.find()) {
                String match = matcher.group();
                log.info("正则调整提取key，匹配到：{}", match);
                newKey = match.substring(1, match.length()-1);
            } else {
                newKey = str;
            }
            return newKey;
        }
        return "";
    }
}
