package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.IeExtractBizType;
import kd.ai.cvp.common.Enum.IeExtractTypeEnum;
import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.ie.StartExtract;
import kd.ai.cvp.entity.ie.TieExtractData;
import kd.ai.cvp.entity.tda.StartComparisonFile;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.task.TiePullResultService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;

public class IeUtils {

    private static Log logger = LogFactory.getLog(IeUtils.class);


    /**
     * Returns null for a null or empty list; otherwise it fills and returns the given object.
     * Entry rows use the llm* fields, basedata rows use extractnum/tabnum. The key is
     * "tab.extract" when a table number exists, for example "t1" and "amount" give "t1.amount".
     * Rows with equal keys overwrite earlier ones.
     */
    private static JSONObject mapKeyAndDynamicObj(JSONObject jsonObject, List<DynamicObject> entryentity) {
        if (entryentity == null || entryentity.isEmpty()) {
            return null;
        }
        entryentity.forEach(entry -> {
            IDataEntityType dataEntityType = entry.getDataEntityType();
            String tableNum = "";
            String extractnum = "";
            if (dataEntityType instanceof EntryType) {
                //若为AI提取，需要另外取值
                extractnum = entry.getString("llmextractnum");
                tableNum = entry.getString("llmtabnum");
            } else if (dataEntityType instanceof BasedataEntityType) {
                extractnum = entry.getString("extractnum");
                tableNum = entry.getString("tabnum");
            }
            boolean tableFlag = StringUtils.isNotEmpty(tableNum);
            if (tableFlag) {
                jsonObject.put(tableNum.concat(".").concat(extractnum), entry);
            } else {
                jsonObject.put(extractnum, entry);
            }
        });
        return jsonObject;
    }

    /**
     * Images are ordered by pagenum ascending, so the list set on the extract data follows page
     * order.
     */
    private static void setFullUrlToDBData(TieExtractData dbExtractData, String taskId,boolean isTest) {
        String selectFile = "imageid,imagepath,imagewidth,imageheight,pagenum";
        String oderBys = "pagenum asc";
        QFilter filter = new QFilter("taskid", "=", taskId);
        DynamicObjectCollection imagesObjCol = QueryServiceHelper.query("cvp_tda_task_image", selectFile, new QFilter[]{filter}, oderBys);
        List<ConversionAlgoInfo> images = imagesObjCol.stream().map(o ->
                new ConversionAlgoInfo(Long.valueOf(o.getLong("imageid")),
                        CommonUtil.getAccountUrl(UrlService.getImageFullUrl(o.getString("imagepath"))),
                        Integer.valueOf(o.getInt("imagewidth")), Integer.valueOf(o.getInt("imageheight")),
                          Integer.valueOf(o.getInt("pagenum")))).collect(Collectors.toList());
        dbExtractData.setTieImages(images);
    }

    private static DynamicObject getTaskInfoByFilters(QFilter[] historyFilters) {
        String selectedField = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s"
                , "billieresult"//识别信息
                , "billdoc"//附件
                , "billdocpath"//单据附件链接默认路径
                , "extractstatus"//任务运行状态
                , "taskid"//任务id
                , "billenddate"//运行完成时间
                , "updatedata"//识别日志存储
                , "isupdate"//提取结果是否修改过
                , "businessobj"
                , "iemould"
                , "progressinfo"
                , "tietype"
                , "llmtaskid"
                , "istest"
                , "integratedllmresult_tag"
                , "ismultiple"
                , "multipleplan"
                , "iemould_llm_info_tag"
                , "docsite_tag"
                , "iemould.needsite"

        );
        //子任务id
        String selectedSubTaskField = String.format("%s.%s, %s.%s"
                , "entryentity_subtask"
                , "sub_llmtaskid"
                , "entryentity_subtask"
                , "sub_docstr_tag"
        );
        //拼接两个查询字段为一个字段 关联子分录查询
        String qField = selectedField + "," + selectedSubTaskField;
        DynamicObject taskHistoryInfo = BusinessDataServiceHelper.loadSingle("cvp_ie_history", qField, historyFilters);
        return taskHistoryInfo;
    }

    /**
     * 第一步
     * 选择方案并进行提取参数初始化
     * @param view
     * @param args
     */
    private static void startExtract(IFormView view, String args) throws Exception {
        FormShowParameter showParameter = view.getFormShowParameter();
        //提取任务参数，标识按钮
        String btnType = (String) showParameter.getCustomParam("ie_operate_type");
        //配置测试任务，同单据提取差异不校验提取关联配置
        if ("ie_test_task".equals(btnType)) {
            ieStartTask(view, args, true);
        } else {
            String billKey = (String) showParameter.getCustomParam("businessobject");
            QFilter filter = new QFilter("businessobj", "=", billKey);
            DynamicObject relateConfigObj = BusinessDataServiceHelper.loadSingleFromCache("cvp_ie_relateconfig", new QFilter[]{filter});
            if (relateConfigObj != null) {
                //发起提取任务
                ieStartTask(view, args, false);
            } else {
                view.showTipNotification(ResManager.loadKDString("该业务对象未做提取关联设置，请先设置。", "IeUtils_81", "ai-cvp-common", new Object[0]));
                //取消busyloading
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
            }
        }
    }

    /*
     * 信息提取微服务直接调用API
     */
    public static String ieStartTaskWitchCallBack(String url, String pageListStr, String planNumber, String businessObj, String billId, String invokeType, Map<String, String> callBackMap, boolean isTest) {
        String traceId = RequestContext.get().getTraceId();
        // json 中返回给三方软件的参数
        AlgoResultData algoResultData = new AlgoResultData();
        StartExtract startExtract = null;
        Map<String, Object> planInfoMap = null;

        // 获取请求参数
        try {
            startExtract = getStartExtract(url, pageListStr);
            planInfoMap = getPlanInfo(planNumber);
            if (StringUtils.isEmpty(businessObj)) {
                //为了走到反馈的赋值逻辑
                businessObj = "cvp_template";
            }
            if (StringUtils.isEmpty(billId)) {
                billId = "0";
            }
        } catch (KDBizException kde) {
            String message = kde.getErrorCode().getMessage();
            String code = kde.getErrorCode().getCode();
            // This assumes every ErrorCode raised by the parameter and plan lookups carries a
            // numeric code such as "40002"; a non-numeric code makes parseInt throw instead of
            // returning the JSON.
            algoResultData.setErrorCode(Integer.parseInt(code));
            algoResultData.setDescription(message);
            algoResultData.setRequestId(traceId);
            return SerializationUtils.toJsonString(algoResultData);
        }

        // The TreeSet sorts page numbers and drops duplicates. Pages [3, 1, 3] become [1, 3], and
        // its size, 2 here, is the page count charged by the license check.
        Set<Integer> pagesSet = new TreeSet<>();
        try {
            fileValid(startExtract, pagesSet, (Integer) planInfoMap.get("ieExtractType"));
        } catch (KDBizException kde) {
            logger.error("文件校验失败，返回错误提示为：{}", kde.getMessage(), kde);
            algoResultData.setErrorCode(40002);
            algoResultData.setDescription(kde.getMessage());
            algoResultData.setRequestId(traceId);
            return SerializationUtils.toJsonString(algoResultData);
        } catch (Throwable th) {
            logger.error("文件校验失败，未知的系统异常，返回错误提示为：{}", th.getMessage(), th);
            algoResultData.setErrorCode(40000);
            //getMessage可能获取不到报错信息，此时返回默认提示
            algoResultData.setDescription(StringUtils.isEmpty(th.getMessage()) ? ResManager.loadKDString("未知异常，请联系管理员处理。", "IeUtils_33", "ai-cvp-common", new Object[0]):th.getMessage());
            algoResultData.setRequestId(traceId);
            return SerializationUtils.toJsonString(algoResultData);
        }

        //---------------------------------------------------------------------------------
        String countKey = UUID.randomUUID().toString();
        //试用环境
        try {
            if (!isTest) {
                boolean status = LicenseUtils.checkLicense(pagesSet.size(), "AI_CVP_EXT", LicenseCountServiceNameEnum.TIE_SERVICE_FOR_PDF.getName(), countKey);
                logger.info("许可校验结果：" + status + " （注：true为许可校验通过且流量校验通过，false为许可校验异常）。");
                if (!status) {
                    throw new KDBizException(new ErrorCode("401001", ResManager.loadKDString("您没有任何视觉识别许可，无法使用本功能，请立即购买，谢谢。", "IeUtils_34", "ai-cvp-common", new Object[0])));
                }
            }
        } catch (KDBizException e) {
            logger.error("许可校验异常", e);
            algoResultData.setErrorCode(401001);
            algoResultData.setDescription(e.getMessage());
            algoResultData.setRequestId(traceId);
            return SerializationUtils.toJsonString(algoResultData);
        }


        //返回参数放在这里是因为要取到TaskId.
        try {
            StartComparisonFile file = startExtract.getFile();
            String businessConfig = (String) planInfoMap.get("businessConfig");
            // These casts rely on getPlanInfo having put ieExtractType and needSite. It always
            // does when it returns, since otherwise it throws 40002.
            int ieExtractType = (Integer) planInfoMap.get("ieExtractType");
            boolean needSite = (boolean) planInfoMap.get("needSite");
            String resolution = (String) planInfoMap.get("resolution");
            logger.info("【resolution调试】ieStartTaskWitchCallBack读取方案resolution值：'{}', ieExtractType:{}", resolution, ieExtractType);
            Map<String, Object> resultMap = getAlgoResult(file, null, new ArrayList<>(pagesSet), businessConfig, ieExtractType, (String) planInfoMap.get("type"), needSite, resolution);
            String algoResultStr = String.valueOf(resultMap.get("result"));
            long costTime = Long.parseLong(String.valueOf(resultMap.get("costTime")));
            boolean reqVrsp = Boolean.parseBoolean(String.valueOf(resultMap.get("reqVrsp"))); //多模型识别才需要

            AlgoResultData resultData = JSON.parseObject(algoResultStr, AlgoResultData.class);
            Object data = resultData.getData();
            Object taskId = null;
            // If the algorithm result has no data, the code throws 40000 on purpose so the catch
            // below reports the reserved count as failed.
            if (data != null) {
                JSONObject createTaskObj = JSON.parseObject(String.valueOf(data));
                taskId = createTaskObj.get("taskId");
                //保存任务并保存返回结果中taskId
                //查询单据信息
                Map<String, String> billMap = getBillInfo(businessObj, billId);
                //保存任务
                saveDataByParam(resultData, file, costTime, startExtract.getPageSelection(), businessObj, billMap, planInfoMap, invokeType, pagesSet.size(), callBackMap, isTest, reqVrsp);

                // The relation is stored only for non-test calls, because test calls never passed
                // the license check that uses countKey.
                if (!isTest) {
                    //新增任务id和countKey的关联关系表
                    CommonUtil.setTaskIdAndTraceIdRelation(String.valueOf(taskId), countKey);
                }
                //不发送sleep，立即拉去结果
                TiePullResultService.syncPullTieResult(RequestContext.get());
            } else {
                throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("未知异常，请来联系管理员处理。", "IeUtils_35", "ai-cvp-common", new Object[0])));
            }
            Map<String, Object> resMap = new HashMap<>();
            resMap.put("taskId", taskId);
            algoResultData.setData(resMap);
            algoResultData.setRequestId(traceId);
            algoResultData.setDescription(ResManager.loadKDString("请求成功。", "IeUtils_36", "ai-cvp-common", new Object[0]));
            algoResultData.setErrorCode(0);
            return SerializationUtils.toJsonString(algoResultData);
        } catch (KDBizException kde) {
            logger.error("信息提取微服务接口异常：{},traceId:{}", kde.getMessage(), traceId, kde);
            // Any failure after the license check passes through here or the next catch. Each one
            // reports the count for countKey as failed before the generic 40000 response is built.
            LicenseUtils.ensureCallNumToAlgo(false, "AI_CVP_EXT", countKey, SourceTypeEnum.INFOEXTRACT);
        } catch (Exception e) {
            logger.error("信息提取微服务接口未知异常:{},traceId:{}", e.getMessage(), traceId, e);
            LicenseUtils.ensureCallNumToAlgo(false, "AI_CVP_EXT", countKey, SourceTypeEnum.INFOEXTRACT);
        }
        algoResultData.setData(null);
        algoResultData.setRequestId(traceId);
        algoResultData.setDescription(ResManager.loadKDString("请求失败。", "IeUtils_37", "ai-cvp-common", new Object[0]));
        algoResultData.setErrorCode(40000);
        return SerializationUtils.toJsonString(algoResultData);
    }

    /**
     * Non-test entry point: the license is checked and the count is tied to the task.
     */
    public static String ieStartTaskForMservice(String url, String pageListStr, String planNumber, String businessObj, String billId, String invokeType) {
        return ieStartTaskWitchCallBack(url, pageListStr, planNumber, businessObj, billId, invokeType, null, false);
    }

    /**
     * Test entry point: isTest is true, so the license check and the countKey relation are
     * skipped.
     */
    public static String ieStartTaskForClassifier(String url, String pageListStr, String planNumber, String businessObj, String billId, String invokeType) {
        return ieStartTaskWitchCallBack(url, pageListStr, planNumber, businessObj, billId, invokeType, null, true);
    }

    private static Map<String, Object> getPlanInfo(String planNumber) {
        Map<String, Object> map = new HashMap<>();
        QFilter qFilter = new QFilter("number", "=", planNumber);
        // Only plans with status "C" are found; any other plan is reported as not existing.
        QFilter statusFilter = new QFilter("status", "=", "C");
        DynamicObject planInfoObj = BusinessDataServiceHelper.loadSingle("cvp_ie_mouldplan", "id,name,commonextract,usellmextract,businessconfig,llm,extract_way,multi_model,doc_extract_model,needsite,resolution", new QFilter[]{qFilter, statusFilter});
        if (planInfoObj == null) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("信息提取方案不存在，请核实后再试。", "IeUtils_38", "ai-cvp-common", new Object[0])));
        }
        String name = planInfoObj.getString("name");
        Object pkValue = planInfoObj.getPkValue();
        boolean commonextract = planInfoObj.getBoolean("commonextract");
        boolean usellmextract = planInfoObj.getBoolean("usellmextract");
        String businessConfig = planInfoObj.getString("businessconfig");
        planInfoObj.getString("llm");
        String bizType = IeExtractBizType.getBizType(businessConfig);

        // businessconfig must map to a non-empty biz type. The mapped biz type, not the raw
        // config, is stored under "businessConfig".
        if (StringUtils.isEmpty(businessConfig) || StringUtils.isEmpty(bizType)) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("必要参数[businessconfig]为空或非法，请核实后再试", "IeUtils_39", "ai-cvp-common", new Object[0])));
        }
        map.put("businessConfig", bizType);
        map.put("planName", name);
        map.put("planId", pkValue);
        // When LLM extraction is off, type is the literal text "null", not a null reference.
        map.put("type", usellmextract ? planInfoObj.getString("doc_extract_model") : "null");

        // A plan must enable common or LLM extraction, otherwise ieExtractType would be missing
        // and the caller's casts would fail.
        if (commonextract || usellmextract) {
            IeExtractTypeEnum extractType = getExtractType(planInfoObj);
            map.put("ieExtractType", extractType.getExtractType());
        } else {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("信息提取方案配置错误,未找到提取配置信息。", "IeUtils_40", "ai-cvp-common", new Object[0])));
        }
        map.put("needSite", planInfoObj.getBoolean("needsite"));
        map.put("resolution", planInfoObj.getString("resolution"));
        return map;
    }

    /**
     * An empty number returns false without a service call. The fixed multi-model number returns
     * true at once. Otherwise the service is multi-model when its servicetag contains "D"; a null
     * or empty result map gives false.
     */
    public static boolean startMultiModelLLM(String llmServiceNumber) {
        boolean multiModel = false;
        if (StringUtils.isNotEmpty(llmServiceNumber)) {
            Map<String, String> resultMap;
            logger.info("aicc调用参数：{}", llmServiceNumber);
            if(llmServiceNumber.equals("kingdee_multi_llm")){
                multiModel = true;
                return multiModel;
            }
            resultMap = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "getService", new Object[]{llmServiceNumber});
            if (resultMap != null && !resultMap.isEmpty()) {
                String servicetag = (String) resultMap.get("servicetag");
                logger.info("serviceNumber:{},serviceTag:{}", llmServiceNumber, servicetag);
                if (StringUtils.isNotEmpty(servicetag) && servicetag.contains("D")) {
                    multiModel = true;
                }
            }
        }
        return multiModel;
    }

    /**
     * The map always contains billId. Bill number and name are added only if the bill loads.
     * Basedata objects use "number", other objects use "billno".
     */
    private static Map<String, String> getBillInfo(String businessObj, String billId) {
        Map<String, String> map = new HashMap<>();
        map.put("billId", billId);
        DynamicObject billObj = null;
        try {
            QFilter qFilter = new QFilter("id", "=", Long.parseLong(billId));
            billObj = BusinessDataServiceHelper.loadSingle(businessObj, "id,number,billno,name", new QFilter[]{qFilter});
            String billNumber = null;
            String billName = null;
            if (billObj != null) {
                if (MetadataServiceHelper.getDataEntityType(businessObj) instanceof BasedataEntityType) {
                    billNumber = billObj.getString("number");
                } else {
                    billNumber = billObj.getString("billno");
                }
                map.put("billNumber", billNumber);
                billName = billObj.getString("name");
                map.put("billName", billName);
            }
        } catch (Exception e) {
            logger.error("业务对象：{} 中单据id:{} 不存在或单据存在异常。", businessObj, billId, e);
        }
        return map;
    }

  }
