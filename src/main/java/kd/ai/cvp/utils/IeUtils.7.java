package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.ai.cvp.common.Enum.IeExtractTypeEnum;
import kd.ai.cvp.common.Enum.IeSelectRangeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.ie.PageSelection;
import kd.ai.cvp.entity.ie.StartExtract;
import kd.ai.cvp.entity.tda.StartComparisonFile;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * @Description: 信息提取工具类
 */
public class IeUtils {

    private static Log logger = LogFactory.getLog(IeUtils.class);

    private static void getPages(Set<Integer> pagesSet, int filePages, boolean allFlag, int beginEndNum) {
        // Zero or negative page counts are rejected before anything is added to pagesSet.
        if (filePages < 1) {
            throw new KDBizException(ResManager.loadKDString("文档页码异常，请联系管理员处理。", "IeUtils_89", "ai-cvp-common", new Object[0]));
        }
        // With allFlag false and more than twice beginEndNum pages, only the first and last
        // beginEndNum pages are taken. For example, 12 pages and 5 give 1-5 and 8-12, while 10
        // pages and 5 give all ten. Because the test is strictly greater, the two ranges can never
        // overlap.
        if (filePages > beginEndNum * 2 && !allFlag) {
            setBeginAndEndPages(pagesSet, filePages, beginEndNum);
        } else {
            setAllPages(pagesSet, filePages);
        }
    }

    /**
     * 设置首尾页码
     *
     * @param pagesSet
     * @param filePages
     * @param beginEndNum
     */
    private static void setBeginAndEndPages(Set<Integer> pagesSet, int filePages, int beginEndNum) {
        // Page numbers are 1-based, so the tail loop adds begin+1 up to filePages. For example,
        // 12-5=7 adds pages 8 to 12.
        int begin = filePages - beginEndNum;
        for (int i = 0; i < beginEndNum; i++) {
            pagesSet.add(i + 1);
        }
        for (int i = begin; i < filePages; i++) {
            pagesSet.add(i + 1);
        }
    }

    /**
     * 设置所有页码
     *
     * @param pagesSet
     * @param filePages
     */
    private static void setAllPages(Set<Integer> pagesSet, int filePages) {
        for (int i = 0; i < filePages; i++) {
            pagesSet.add(i + 1);
        }
    }


    /**
     * 保存相关数据
     *
     * @param resultData
     * @param file
     * @param costTime
     * @param pageSelection
     * @param busObj
     * @param billInfoMap
     * @param planMap
     * @param invokeType
     */
    private static void saveDataByParam(AlgoResultData resultData, StartComparisonFile file, long costTime,
                                       PageSelection pageSelection, String busObj, Map<String, String> billInfoMap,
                                       Map<String, Object> planMap, String invokeType, int pageCount, Map<String, String> callBackInfo, boolean isTest,boolean reqVrsp) {
        String billId = "";
        String billNumber = "";
        String billName = "";
        // With an empty billInfoMap all bill fields stay empty strings. A non-empty map with a
        // missing key yields null instead.
        if (!billInfoMap.isEmpty()) {
            billId = billInfoMap.get("billId");//实体主键ID
            billNumber = billInfoMap.get("billNumber");//实体编号
            billName = billInfoMap.get("billName");//实体名称
        }
        Object planId = "";
        String planName = "";
        int ieExtractType = IeExtractTypeEnum.COMMON_EXTRACT.getExtractType();
        if (!planMap.isEmpty()) {
            planId = planMap.get("planId");//提取模板ID
            planName = planMap.get("name") + "";//提取模板名称
            // When planMap is not empty, it must hold an Integer under "ieExtractType". An empty
            // map keeps common extraction.
            ieExtractType = (int) planMap.get("ieExtractType");//信息提取类型
        }
        Object data = resultData.getData();
        Object taskId = null, createTime = null;
        // Without task data nothing is recorded, neither API usage nor history, and the call
        // fails.
        if (data != null) {
            JSONObject jsonObject = JSON.parseObject(String.valueOf(data));
            taskId = jsonObject.get("taskId");//任务ID
            createTime = jsonObject.get("createTime");//创建时间
            // Test runs write a history record but no API usage record.
            if(!isTest){//测试的不保存
                OcrControlUtils.saveApiInfo(invokeType, resultData.getErrorCode(), planId, planName, costTime, RequestContext.get(), busObj, taskId);
            }
            DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("cvp_ie_history");
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("cvp_ie_history");
            ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
            // The bill number is generated against the record before any of its fields are set,
            // using the current org id.
            String number = codeRuleService.getNumber(entityType.getName(), historyTask, String.valueOf(RequestContext.get().getOrgId()));
            historyTask.set("billno", number);//单据编号
            historyTask.set("billid", billId);//实体主键ID
            historyTask.set("busbillno", billNumber);//实体编号
            historyTask.set("busbillname", billName);//实体名称
            historyTask.set("creator", RequestContext.get().getCurrUserId());//创建人
            historyTask.set("billvalid", "1");//单据状态
            // createTime is read as epoch milliseconds. When it is absent, the current time is
            // used.
            historyTask.set("billcreatedate", createTime != null ? new Date((long) createTime) : new Date());//单据创建时间
            historyTask.set("billdoc", file.getFileName());//原始单据（文件名称）
            historyTask.set("billdocpath", file.getUrl());//原始单据（全路径）
            historyTask.set("extractstatus", "running");//信息提取状态
            historyTask.set("taskid", taskId);//任务ID
            historyTask.set("iemould", planId);//提取模版
            historyTask.set("businessobj", busObj);//业务对象
            historyTask.set("reqvrsp",reqVrsp);
            historyTask.set("totalpage", pageCount);
            historyTask.set("istest", isTest);
            historyTask.set("tietype", ieExtractType);
            String callbackInfoStr = "";
            // The callback is stored only when its JSON form is at most 2000 characters. Otherwise
            // an empty string is saved without any error.
            if (callBackInfo != null && StringUtils.isNotEmpty(callBackInfo.toString()) && JSON.toJSONString(callBackInfo).length()<=2000) {
                callbackInfoStr = JSON.toJSONString(callBackInfo);
            }
            historyTask.set("callback", callbackInfoStr);
            int type = pageSelection.getType();//提取范围类型
            String freeSelection = pageSelection.getFreeSelection();//自定义提取范围内容
            String pageStr = "";//提取范围
            // A range type matching none of the three cases leaves extractpages empty.
            if (type == IeSelectRangeEnum.CUSTOMIZE.getSelectType()) {
                pageStr = freeSelection;
            } else if (type == IeSelectRangeEnum.ALL.getSelectType()) {
                pageStr = IeSelectRangeEnum.ALL.getDescription();
            } else if (type == IeSelectRangeEnum.FIVE_BEGIN_FIVE_END.getSelectType()) {
                pageStr = IeSelectRangeEnum.FIVE_BEGIN_FIVE_END.getDescription();
            }
            historyTask.set("extractpages", pageStr);
            // Template tags are stored only when planId is present and not an empty string.
            if(planId!=null&&!planId.toString().equals("")){
                DynamicObject ieMouldPlan = BusinessDataServiceHelper.loadSingle(planId, "cvp_ie_mouldplan");
                historyTask.set("iemould_llm_info_tag", SerializationUtils.toJsonString(setLLSeq(ieMouldPlan)));
            }
            SaveServiceHelper.save(new DynamicObject[]{historyTask});
        } else {
            throw new KDBizException(ResManager.loadKDString("信息提取异常，请联系管理员处理。", "IeUtils_80", "ai-cvp-common", new Object[0]));
        }
    }


    /**
     * 信息提取数据入库
     *
     * @param countKey
     * @param view
     * @param resultData
     * @param file
     * @param costTime
     * @param pageSelection
     * @param pageCount
     * @param planId
     * @param ieExtractTypeEnum
     * @param isTest
     */
    private static void saveData(String countKey, IFormView view, AlgoResultData resultData, StartComparisonFile file,
                                 long costTime, PageSelection pageSelection, int pageCount, String planId, IeExtractTypeEnum ieExtractTypeEnum, boolean isTest) {
        String billName = "";
        long billId = 0;
        String billNumber = "";
        DynamicObject busObj = null;
        String billKey = "";
        if(!isTest){//测试的，这些忽略
            // Outside test runs the form must carry a Long "billid" custom parameter, or the cast
            // fails.
            FormShowParameter showParameter = view.getFormShowParameter();
            String parentPageId = (String) showParameter.getCustomParam("pageId");
            billId = (long) showParameter.getCustomParam("billid");//实体主键ID
            billKey = (String) showParameter.getCustomParam("businessobject");//实体标识
            billNumber = (String) showParameter.getCustomParam("billNumber");//实体编号
            billName = (String) showParameter.getCustomParam("billName");//实体名称
            // 父界面存在时，从父界面单据取值
            if (!StringUtils.isEmpty(parentPageId) && view.getViewNoPlugin(parentPageId) != null) {
                IDataModel parentModel = view.getViewNoPlugin(parentPageId).getModel();
                DynamicObject parentObj = BusinessDataServiceHelper.loadSingle(parentModel.getDataEntity().getPkValue(), parentModel.getDataEntityType());
                billId = (long) parentObj.getPkValue();//实体主键ID
                billKey = parentObj.getDataEntityType().getName();//实体标识
                billNumber = CommonUtil.getBillNumber(parentObj);//实体编号
                billName = CommonUtil.getBillName(parentObj);//实体名称
            }
            // 从信息提取关联配置获取提取模版与业务对象关联关系
            QFilter filter = new QFilter("businessobj", "=", billKey);
            // A relation config for billKey is expected to exist. Its business object is what the
            // history record stores.
            DynamicObject relateConfigObj = BusinessDataServiceHelper.loadSingleFromCache("cvp_ie_relateconfig", new QFilter[]{filter});
            busObj = relateConfigObj.getDynamicObject("businessobj");//业务对象
        }
        // The template is loaded before the task data check, since its id and name are also used
        // for the API usage record.
        DynamicObject ieMouldPlan = BusinessDataServiceHelper.loadSingle(planId, "cvp_ie_mouldplan");
        Object data = resultData.getData();
        Object taskId = null, createTime = null;
        if (data != null) {
            JSONObject jsonObject = JSON.parseObject(String.valueOf(data));
            taskId = jsonObject.get("taskId");//任务ID
            createTime = jsonObject.get("createTime");//创建时间
            if(!isTest){//测试的不保存
                // This path always records API usage under invoke type "G".
                OcrControlUtils.saveApiInfo("G", resultData.getErrorCode(), ieMouldPlan.getPkValue(), ieMouldPlan.getString("name"), costTime, RequestContext.get(), billKey, taskId);
            }
            DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("cvp_ie_history");
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("cvp_ie_history");
            ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
            String number = codeRuleService.getNumber(entityType.getName(), historyTask, String.valueOf(RequestContext.get().getOrgId()));
            historyTask.set("billno", number);//单据编号
            historyTask.set("creator", RequestContext.get().getCurrUserId());//创建人
            historyTask.set("billvalid", "1");//单据状态
            historyTask.set("billcreatedate", createTime != null ? new Date((long) createTime) : new Date());//单据创建时间
            historyTask.set("billdoc", file.getFileName());//原始单据（文件名称）
            historyTask.set("billdocpath", file.getUrl());//原始单据（全路径）
            historyTask.set("extractstatus", "running");//信息提取状态
            historyTask.set("taskid", taskId);//任务ID
            historyTask.set("iemould", ieMouldPlan.getPkValue());//提取模版
            historyTask.set("iemould_llm_info_tag", SerializationUtils.toJsonString(setLLSeq(ieMouldPlan)));
            // Test records carry no business bill fields.
            if(!isTest){//测试的，这些忽略
                historyTask.set("billid", billId);//实体主键ID
                historyTask.set("busbillno", billNumber);//实体编号
                historyTask.set("busbillname", billName);//实体名称
                historyTask.set("businessobj", busObj);//业务对象
            }
            historyTask.set("totalpage", pageCount);
            historyTask.set("istest", isTest);
            historyTask.set("tietype", ieExtractTypeEnum.getExtractType());

            int type = pageSelection.getType();//提取范围类型
            String freeSelection = pageSelection.getFreeSelection();//自定义提取范围内容
            String pageStr="";//提取范围
            if (type == IeSelectRangeEnum.CUSTOMIZE.getSelectType()) {
                pageStr=freeSelection;
            } else if (type == IeSelectRangeEnum.ALL.getSelectType()) {
                pageStr=IeSelectRangeEnum.ALL.getDescription();
            } else if (type == IeSelectRangeEnum.FIVE_BEGIN_FIVE_END.getSelectType()) {
                pageStr = IeSelectRangeEnum.FIVE_BEGIN_FIVE_END.getDescription();
            }
            historyTask.set("extractpages", pageStr);
            SaveServiceHelper.save(new DynamicObject[]{historyTask});
            // The task id is linked to countKey only after the history record is saved, and only
            // outside test runs.
            if(!isTest){//测试的，这些忽略
                CommonUtil.setTaskIdAndTraceIdRelation(String.valueOf(taskId), countKey);
            }
        }else{
            throw new KDBizException(ResManager.loadKDString("信息提取异常，请联系管理员处理。", "IeUtils_80", "ai-cvp-common", new Object[0]));
        }
    }

    /**
     * 参数校验
     *
     * @param startExtract
     * @param resultSet
     * @param totalPageCount
     */
    private static void paramValid(StartExtract startExtract, Set<Integer> resultSet, int totalPageCount) {
        PageSelection pageSelection = startExtract.getPageSelection();
        int type = pageSelection.getType();//提取范围类型
        String freeSelection = pageSelection.getFreeSelection();

        // Unknown range types are rejected before any custom-range checks.
        if (!IeSelectRangeEnum.existSelectType(type)) {
            throw new KDBizException(ResManager.loadKDString("提取范围无效，请按要求输入提取范围。", "IeUtils_90", "ai-cvp-common", new Object[0]));
        }
        if (IeSelectRangeEnum.CUSTOMIZE.getSelectType() == type) {
            // Blank or whitespace-only custom ranges are rejected.
            if (StringUtils.isEmpty(freeSelection) || StringUtils.isEmpty(freeSelection.trim())) {
                throw new KDBizException(ResManager.loadKDString("自定义提取范围无效，输入不能为空。", "IeUtils_91", "ai-cvp-common", new Object[0]));
            }
            // The length limit is checked before trimming, so surrounding spaces count towards the
            // 255 characters.
            if (freeSelection.length() > 255) {
                throw new KDBizException(ResManager.loadKDString("自定义提取范围输入内容不能超过255个字符,请按要求重新尝试。", "IeUtils_92", "ai-cvp-common", new Object[0]));
            }
            freeSelection = freeSelection.trim();
            // Only ASCII commas, full-width commas, spaces, hyphens, digits and L/l are accepted.
            boolean flag = CommonUtil.validStrByPattern(freeSelection, "^[,\uff0c \\-\\dLl]+$");
            if (!flag) {
                throw new KDBizException(ResManager.loadKDString("自定义提取范围输入错误，请按要求输入提取范围。", "IeUtils_93", "ai-cvp-common", new Object[0]));
            }
            // Fills resultSet with the requested pages, checked against totalPageCount. For other
            // range types resultSet is left as it came in.
            CommonUtil.validAndGetInputPages(resultSet, freeSelection, totalPageCount);
            // Input that passed the pattern but produced no pages is treated as a system error
            // rather than an input error.
            if (resultSet.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员处理。", "IeUtils_94", "ai-cvp-common", new Object[0]));
            }
            // The normalized text replaces the user's input, so the history record stores the
            // compact form.
            pageSelection.setFreeSelection(formatCusomizeInput(freeSelection));
        }
    }

    /**
     * 自定义页码输入格式转换
     *
     * @param freeSelection
     * @return
     */
    private static String formatCusomizeInput(String freeSelection) {
        if (StringUtils.isEmpty(freeSelection)) {
            return freeSelection;
        }
        freeSelection = freeSelection.trim();
        // For example, " 1-3， 5 " becomes "1-3,5".
        freeSelection = freeSelection.replace('，', ',');
        if (freeSelection.contains(" ")) {
            freeSelection = freeSelection.replace(" ", "");
        }
        return freeSelection;
    }


    public static Map<String, Object> reqSplitFilesAlgoResult(InputStream inputStream, String fileName, List<Integer> pagesSet, String type) throws Exception {
        try {
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntityBuilder.addBinaryBody("tieFile", inputStream, ContentType.MULTIPART_FORM_DATA, fileName);
            // Split requests always use businessConfig "A", no site data and no resolution.
            return reqAlgo(multipartEntityBuilder, pagesSet, "A", IeExtractTypeEnum.COMMON_SPLIT.getExtractType(), type, false, null);
        } finally {
            // The stream is closed even when building or sending the request throws.
            StreamHandleUtils.closeResource(inputStream);
        }
    }


    private static Map<String, Object> reqAlgo(MultipartEntityBuilder multipartEntityBuilder, List<Integer> pagesSet, String businessConfig, int tieType, String type, boolean needSite, String resolution) throws Exception {

        if (multipartEntityBuilder == null) {
            throw new KDBizException(new ErrorCode("42000", ResManager.loadKDString("文件获取异常，请联系管理员检查。", "IeUtils_59", "ai-cvp-common", new Object[0])), new Object[0]);
        }
        Map<String, Object> resultMap = new HashMap<>();
        RequestContext requestContext = RequestContext.get();
        String tenantCode = requestContext.getTenantCode();
        String tenantName = requestContext.getTenantInfo().getName();
        // For example, [1, 2, 5] is sent as "1,2,5", and an empty list is sent as an empty string.
        String pageStr = pagesSet.stream().map(String::valueOf).collect(Collectors.joining(","));
        multipartEntityBuilder.addTextBody("targetPageNums", pageStr);
        multipartEntityBuilder.addTextBody("businessConfig", businessConfig);
        multipartEntityBuilder.addTextBody("sourceType", "cvp");
        multipartEntityBuilder.addTextBody("tenantCode", tenantCode);
        multipartEntityBuilder.addTextBody("tenantName", tenantName);
        // The combined common+VLLM type is sent to the service as plain common extraction.
        if (tieType == IeExtractTypeEnum.COMMON_AND_VLLM_EXTRACT.getExtractType()) {
            tieType = IeExtractTypeEnum.COMMON_EXTRACT.getExtractType();
        }
        if(tieType == IeExtractTypeEnum.AUTO_EXTRACT.getExtractType()){
            // Auto type cannot be sent as is, so it is replaced with type 1 before the request is
            // built.
            tieType = 1;//自动适配回退为类型1
        }
        multipartEntityBuilder.addTextBody("tieType", tieType + "");//表格处理模式
        multipartEntityBuilder.addTextBody("docWithSiteAndPageNum", "false");
        multipartEntityBuilder.addTextBody("needSite", String.valueOf(needSite));
        multipartEntityBuilder.addTextBody("type", type);
        // A null resolution is sent as an empty field, so the part is always present in the
        // request.
        String resolutionValue = resolution != null ? resolution : "";
        logger.info("【resolution调试】reqAlgo传递resolution到vrsp：'{}', tieType:{}", resolutionValue, tieType);
        multipartEntityBuilder.addTextBody("resolution", resolutionValue);
        HttpEntity httpEntity = multipartEntityBuilder.build();
        logger.info("IE 创建文档信息提取任务");
        // costTime covers only the createTask HTTP call, in milliseconds, not building the
        // request.
        long startTime = System.currentTimeMillis();

        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/tie/createTask", httpEntity);
        long endTime = System.currentTimeMillis();
        logger.info(String.format("IE 创建信息提取任务完成,请求返回结果：%s", resultStr));
        // Callers read the raw response from "result" and the elapsed milliseconds from
        // "costTime".
        resultMap.put("result", resultStr);
        resultMap.put("costTime", endTime - startTime);

        return resultMap;
    }

}
