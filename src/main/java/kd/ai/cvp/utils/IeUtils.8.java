package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.core.ie.IeExtractWrapRunnable;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.entity.IeExtractPlanVO;
import kd.ai.cvp.entity.InitTdaTieAttData;
import kd.ai.cvp.entity.ie.IeInitCustomVO;
import kd.ai.cvp.entity.ie.TieExtractData;
import kd.ai.cvp.entity.tda.StartComparisonFile;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * 文档信息提取工具类
 */
public class IeUtils {

    private static Log logger = LogFactory.getLog(IeUtils.class);

    /**
     * 获取算法识别结果
     */
    private static Map<String, Object> getAlgoResult(StartComparisonFile file, AlgoPageNumAndFileIdVO algoFileVO,
                                                     List<Integer> pagesSet, String businessConfig, int tieType, String type, boolean needSite, String resolution) throws Exception {
        // 调用算法识别结果
        String fileType = file.getFileType();
        logger.info("fileType:{}", fileType);
        if(StringUtils.isEmpty(fileType)){
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("未知文件类型,创建任务失败。",
                    "IeUtils_97", "ai-cvp-common", new Object[] {})), new Object[0]);
        }
        Map<String, Object> map = null;
        boolean reqVrsp = true;
        // Substring test against the literal "xls,xlsx", compared in lower case, so "XLS" and
        // "xlsx" both take the local branch. Empty types never reach here because of the check
        // above.
        if("xls,xlsx".contains(fileType.toLowerCase())){
            reqVrsp = false;
            // xls和xlsx文件不传至算法端，后台单表格识别
            long taskId =  DB.genLongId("cvp_ie_history");
            // The trace id is read on the request thread and passed into the runnable so the
            // background work carries the same trace.
            String traceId = RequestContext.get().getTraceId();
            ThreadUtils.get().execute(new IeExtractWrapRunnable(file, taskId, traceId));
            map = buildResult(taskId);
        } else {
            // 其他格式文件请求算法端识别
            map = getOtherAlgoResult(file, algoFileVO, pagesSet, businessConfig, tieType, type, needSite, resolution);
        }
        // Both branches must return a mutable map, because the flag is added after the call.
        map.put("reqVrsp", reqVrsp);
        return map;
    }


    /**
     * Builds a response with the same shape as the algorithm service's reply. "result" holds the
     * JSON text with errorCode 0 and data.taskId, and costTime is a fixed 1000.
     */
    private static Map<String, Object> buildResult(long taskId) {
        Map<String, Object> map = new HashMap<>(16);
        map.put("requestId", RequestContext.get().getTraceId());
        map.put("errorCode", 0);
        map.put("description", ResManager.loadKDString("请求成功。", "IeUtils_36", "ai-cvp-common", new Object[0]));
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("taskId", taskId);
        map.put("data", resultMap);

        Map<String, Object> rMap = new HashMap<>(16);
        rMap.put("result", JSON.toJSONString(map));
        rMap.put("costTime", 1000);
        return rMap;
    }


    private static Map<String, Object> getOtherAlgoResult(StartComparisonFile file, AlgoPageNumAndFileIdVO algoFileVO,
                                                          List<Integer> pagesSet, String businessConfig, int tieType, String type, boolean needSite, String resolution) throws Exception {
        String fileName = file.getFileName();
        String tempFileId = file.getTempFileId();
        InputStream inputStream = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, tempFileId);
        // Try-with-resources accepts a null resource and skips closing it, so the null check can
        // sit inside the block. The stream is also opened and closed when only a fileId is sent.
        try(InputStream in = inputStream) {

            if (inputStream == null) {
                throw new KDBizException(ResManager.loadKDString("系统异常，获取文件异常，请联系管理员处理。",
                        "IeUtils_95", "ai-cvp-common", new Object[]{}));
            }

            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            if (algoFileVO != null && algoFileVO.getFileId() != null) {
                // 已有算法端文件id时只传id，不再上传文件
                multipartEntityBuilder.addTextBody("fileId", algoFileVO.getFileId() + "");
            } else {
                // The binary body reads this stream when the request is sent. reqAlgo must
                // therefore run inside the try, before the stream is closed.
                multipartEntityBuilder.addBinaryBody("tieFile", inputStream, ContentType.MULTIPART_FORM_DATA, fileName);
            }
            /** 请求算法端识别 **/
            return reqAlgo(multipartEntityBuilder, pagesSet, businessConfig, tieType, type, needSite, resolution);
        }

    }

    private static void initCustom(IFormView view) {
        // 获取上传文件接口地址
        String domainContextUrl = UrlService.getDomainContextUrl();
        String attUrl = String.format("%s/attachment/upload.do", domainContextUrl);
        // 获取自定义参数的值
        FormShowParameter showParameter = view.getFormShowParameter();
        String operate = (String)showParameter.getCustomParam("ie_operate_type");
        Object billId = showParameter.getCustomParam("billid");
        String businessObj = (String)showParameter.getCustomParam("businessobject");
        Object defaultPlanIdObj = showParameter.getCustomParam("mouldId");
        String pageId = view.getPageId();
        // 存储提取方案id
        Object planIdObj = null;
        try {
            planIdObj = showParameter.getCustomParam("ie_plan_id");
            if(planIdObj != null){
                // The plan id is cached per page under "<pageId>_planId", for example
                // "abc123_planId". The plan-id lookup's failures are only logged, and planIdObj
                // then stays null.
                view.getPageCache().put(pageId + "_planId", planIdObj.toString());
            }
        } catch (Exception e) {
            logger.error("未获取到视图中的方案id");
        }
        IeInitCustomVO initDataVO;
        if("ie_test_task".equals(operate)){
            // 小窗测试任务
            initDataVO = new IeInitCustomVO(operate, attUrl, billId != null ? billId.toString() : "");
            List<IeExtractPlanVO> list = buildPlanList(planIdObj, businessObj, null);
            initDataVO.setPlanList(list);
        } else if("ie_show_task".equals(operate)){
            // 打开任务记录
            logger.info("进入操作：{}", "ie_show_task");
            // Unboxing cast, so the "id" parameter must be present and a Long.
            long fid = (Long) showParameter.getCustomParam("id");
            TieExtractData history = getHistory(fid);
            if(history == null){
                final String message = ResManager.loadKDString("该任务不存在或已取消，请确定该提取任务状态后再试。",
                        "IeUtils_61", "ai-cvp-plugin", new Object[]{});
                logger.info(String.format("视觉识别服务-文档信息提取，%s", message));
                view.showTipNotification(message);
                // The failure is signalled to the custom control with ieBreakOff, and no "init"
                // data is sent for this case.
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
                return;
            }

            initDataVO = new IeInitCustomVO(operate, attUrl, billId != null ? billId.toString() : "", history.getFileData(), history);
        } else if("ie_create_task".equals(operate)){
            // 直接创建任务  create tie task 直接下发新任务
            initDataVO = new IeInitCustomVO(operate, attUrl, billId != null ? billId.toString() : "");
            // When no plan id is passed, the plans configured for the business object are listed.
            // The one matching mouldId is marked as default.
            initDataVO.setPlanList(buildPlanList(planIdObj, businessObj, defaultPlanIdObj));

            // init file info
            InitTdaTieAttData initAttData = getBizBillFileInfo(view);
            initDataVO.setInitAttData(initAttData);
        } else {
            initDataVO = new IeInitCustomVO(operate, attUrl, billId != null ? billId.toString() : "");
        }
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "init", initDataVO);
    }

    /**
     * With a plan id, the list holds at most that one plan. Without one, it holds every plan
     * linked to the business object. If nothing is found, the list is empty, never null.
     */
    private static List<IeExtractPlanVO> buildPlanList(Object planIdObj, String businessObj, Object defaultPlanIdObj) {
        List<IeExtractPlanVO> planVOS = new ArrayList<>();
        if (planIdObj != null){
            // 构建测试任务集合
            DynamicObject planObj = BusinessDataServiceHelper.loadSingle(planIdObj, "cvp_ie_mouldplan");
            if(planObj != null){
                Object extractpagesObj = planObj.get("extractpages");
                String planName = planObj.getString("name");
                boolean usellmextract = planObj.getBoolean("usellmextract");
                // The primary key is cast to Long, so the plan entity is expected to have a long
                // key.
                long planPkValue = (Long) planObj.getPkValue();
                IeExtractPlanVO ieExtractPlanVO = new IeExtractPlanVO();
                ieExtractPlanVO.setPlanId(String.valueOf(planPkValue));
                ieExtractPlanVO.setPlanName(planName);
                ieExtractPlanVO.setLlmTask(usellmextract);
                // A missing extractpages value becomes "" here.
                ieExtractPlanVO.setExtractPages(extractpagesObj != null ? extractpagesObj.toString() : "");
                planVOS.add(ieExtractPlanVO);
            }
        } else {
            // 直接提取任务下发时，要取当前单据对应的方案
            QFilter businessFilter = new QFilter("businessobj", "=", businessObj);
            DynamicObject relateObj = BusinessDataServiceHelper.loadSingle("cvp_ie_relateconfig", "id,businessobj,mulieplan", new QFilter[]{businessFilter});
            if(relateObj != null){
                DynamicObjectCollection mulieplan = relateObj.getDynamicObjectCollection("mulieplan");
                planVOS.addAll(mulieplan.stream().map(p -> {
                    // 方案名称
                    DynamicObject fbasedataid = p.getDynamicObject("fbasedataid");
                    Object pkValue = fbasedataid.getPkValue();
                    IeExtractPlanVO ieExtractPlanVO1 = new IeExtractPlanVO();
                    // 说明当前方案为单据上配置的默认方案
                    if(defaultPlanIdObj != null && defaultPlanIdObj.equals(pkValue)){
                        ieExtractPlanVO1.setIsDefault(true);
                    }
                    ieExtractPlanVO1.setPlanName(fbasedataid.getString("name"));
                    ieExtractPlanVO1.setPlanId(String.valueOf(pkValue));
                    DynamicObject plan = BusinessDataServiceHelper.loadSingle(fbasedataid.getPkValue(), "cvp_ie_mouldplan");
                    if(plan != null){
                        ieExtractPlanVO1.setLlmTask(plan.getBoolean("usellmextract"));
                        // Unlike the single-plan branch above, extractpages is passed through as
                        // read and may be null.
                        ieExtractPlanVO1.setExtractPages(plan.getString("extractpages"));
                    } else {
                        // A linked plan that can no longer be loaded is still listed, but it is
                        // never treated as an LLM task.
                        ieExtractPlanVO1.setLlmTask(false);
                    }
                    return ieExtractPlanVO1;
                }).collect(Collectors.toList()));
            }
        }
        return planVOS;
    }


    /**
     * Every early exit returns an empty InitTdaTieAttData rather than null, so callers can set it
     * without a check.
     */
    private static InitTdaTieAttData getBizBillFileInfo(IFormView view) {
        // 校验是否有视图传入文件信息
        InitTdaTieAttData initAttData = new InitTdaTieAttData();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object parentPageId = formShowParameter.getCustomParam("pageId");
        if(parentPageId == null){
            logger.error("parent pageId is null,default with no file select.");
            return initAttData;
        }

        // The preset file info is read from the opener's page cache under "tieFileInfo".
        IFormView parentView = view.getViewNoPlugin(String.valueOf(parentPageId));
        if (parentView == null) {
            logger.info("parent view is null,default with no file select.");
            return initAttData;
        }
        IPageCache pageCache = parentView.getPageCache();
        String fileInfo = pageCache.get("tieFileInfo");
        if (StringUtils.isEmpty(fileInfo)) {
            logger.info("no preset file,return");
            return initAttData;
        }

        initAttData = (InitTdaTieAttData)JSON.parseObject(fileInfo, InitTdaTieAttData.class);
        if (initAttData == null) {
            logger.error("未转换为可识别的对象，结束。");
            return new InitTdaTieAttData();
        }

        // init check deal valid ex
        try {
            // A failed check is only logged. The method still returns the parsed data.
            CommonUtil.validFileWhenInit(initAttData, "");
        } catch (Exception e) {
            logger.info("校验异常，记录日志,并清空对应的文件信息" , e);
        }
        return initAttData;
    }

    public static List<Map<String, String>> getBusinessFieldsList(MainEntityType businessObjType,
                                                                  String currentPlanFormId) {
        // Returns null, not an empty list, when no entity type is given.
        List<Map<String, String>> businessFields = null;
        if (businessObjType != null) {
            businessFields = buildDynamicFields(businessObjType);
        }
        return businessFields;
    }

    private static List<Map<String, String>> buildDynamicFields(MainEntityType businessObjType) {
        List<Map<String, String>> list = new ArrayList<>();
        Map<String, IDataEntityProperty> allFields = businessObjType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            IDataEntityProperty value = entry.getValue();
            Map<String, String> props = getProps(value, businessObjType);
            // Fields whose map comes back empty are skipped. This covers main-entity fields of
            // other entities and multi-select base data fields.
            if (props != null && !props.isEmpty()) {
                list.add(props);
            }
        }
        return list;
    }

    private static Map<String, String> getProps(IDataEntityProperty value, MainEntityType businessObjType) {
        Map<String, String> map = new HashMap<>();
        if (value != null) {
            IDataEntityType parent = value.getParent();
            // Only fields of this business object's own main entity and of its entries are listed.
            if (parent instanceof MainEntityType) {// 主实体字段
                if (parent.equals(businessObjType)) { // 是否为业务单据主实体
                    map = getRefProp(value);
                }
            } else if (parent instanceof EntryType) {// 单据体实体字段
                LocaleString parentLocal = parent.getDisplayName();
                String entryName = parentLocal.getLocaleValue();
                String entryCode = parent.getName();
                Map<String, String> refProp = getRefProp(value);
                if (!refProp.isEmpty()) {
                    for (Map.Entry<String, String> entry : refProp.entrySet()) {
                        String refKey = entry.getKey();
                        String refValue = entry.getValue();
                        // Entry fields are prefixed with the entry, e.g. key "entryentity.qty"
                        // with caption "Details.Quantity".
                        map.put(entryCode.concat(".").concat(refKey), entryName.concat(".").concat(refValue));
                    }
                }
            }
        }
        return map;
    }

    private static Map<String, String> getRefProp(IDataEntityProperty value) {
        // 字段名称 没有名称 则取code
        String fieldCode = value.getName();
        LocaleString fieldLocalName = value.getDisplayName();
        String fieldName = "";
        if (fieldLocalName != null) {
            fieldName = fieldLocalName.getLocaleValue();
        } else {
            fieldName = fieldCode;
        }
        Map<String, String> map = new HashMap<>();
        if (value instanceof BasedataProp) {// 基础资料字段
            // Base data fields expand into their referenced entity's fields, recursing through
            // nested references. For example, a "customer" field with a "name" field gives
            // "customer.name" -> "Customer.Name". The base data field itself is not added as a
            // plain key.
            RefEntityType refEnityType = (RefEntityType)((BasedataProp)value).getDynamicComplexPropertyType();
            Map<String, IDataEntityProperty> fields = refEnityType.getFields();
            for (Map.Entry<String, IDataEntityProperty> subEntry : fields.entrySet()) {
                IDataEntityProperty subValue = subEntry.getValue();
                Map<String, String> refProp = getRefProp(subValue);
                for (Map.Entry<String, String> entry : refProp.entrySet()) {
                    String refKey = entry.getKey();
                    String refValue = entry.getValue();
                    map.put(fieldCode.concat(".").concat(refKey), fieldName.concat(".").concat(refValue));
                }

            }
        } else if (value instanceof MulBasedataProp) {// 基础资料多选字段
            // 界面暂时不支持--嵌套引用类型实体字段多选判断和获取值
            logger.info("暂时忽略多选基础资料..");
        } else {
            map.put(fieldCode, fieldName);
        }

        return map;
    }

    /**
     * A null node list gives an immutable empty list. Otherwise the result keeps the input order,
     * with one single-entry map per kept field.
     */
    public static List<Map<String, String>> createBusinessFields(String entityNumber, String businessObjName, List<Map<String, Object>> listNodes) {
        if(listNodes == null) {
            return Collections.emptyList();
        }
        List<Map<String, String>> list = new ArrayList<>(listNodes.size());
        for(Map<String, Object> map: listNodes) {
            // Unboxing cast, so every node needs an Integer "fieldType". Only the listed type
            // codes are kept.
            int fieldType = (Integer)map.get("fieldType");
            if(fieldType != -9 && fieldType != 3 && fieldType != 4 && fieldType != 91 && fieldType != 93) {
                continue;
            }
            String entryEntity =  (String)map.get("entryEntity");
            String fieldName = (String)map.get("fieldName");
            String fieldCaption = (String)map.get("fieldCaption");

            String key = fieldName;
            // The key gets an entry prefix only when entryEntity differs from both the entity
            // number and the business object name. For example, entryEntity "entryentity" with
            // field "qty" gives "entryentity.qty", while header fields keep the bare field name.
            if(!StringUtils.isEmpty(entryEntity) && !entityNumber.equals(entryEntity)
                    && !businessObjName.equals(entryEntity)) {
                key = entryEntity + "." + fieldName;
            }
            Map<String, String> bussinesMap = new LinkedHashMap<>(2);
            bussinesMap.put(key, fieldCaption);

            list.add(bussinesMap);
        }

        return list;
    }


    public static FormShowParameter getHistoryShowParameter(long id) {
        QFilter qFilter = new QFilter("id", "=", id);
        // The history must exist. Otherwise a business exception stops the form from opening.
        DynamicObject historyObj = QueryServiceHelper.queryOne("cvp_ie_history", "id,busbillname,busbillno,billid", new QFilter[]{qFilter});
        if(historyObj == null){
            throw new KDBizException(ResManager.loadKDString("查询不到记录，请刷新后重试！",
                    "IeUtils_96", "ai-cvp-common", new Object[]{}));
        }
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setCustomParam("id", id);
        // These parameters match what initCustom reads for "ie_show_task": "id" as a long and
        // "billid" as a string.
        showParameter.setCustomParam("ie_operate_type", "ie_show_task");
        showParameter.setCustomParam("billid", String.valueOf(historyObj.getLong("billid")));
        showParameter.setCustomParam("ie_bill_number", historyObj.getString("busbillno"));
        showParameter.setCustomParam("ie_bill_name", historyObj.getString("busbillname"));
        return showParameter;
    }


    private static FormShowParameter getFormShowParameter() {
        FormShowParameter showParameter = new FormShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("99%");
        styleCss.setHeight("99%");

        showParameter.setFormId("cvp_ie_info");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        return showParameter;
    }

}
