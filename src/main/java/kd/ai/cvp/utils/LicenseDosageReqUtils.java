/*
 * Looks up how many recognition calls the current tenant has used in its license period and shows
 * the counts on a form. queryLicenseRemainCount collects the platform product info, license type,
 * tenant identity and the counting window from getCurrentSubscriptionDate. It packs them into a
 * LicenseStatisticsVO and passes it to queryCurrentLicenseUsage, which posts it as JSON to the
 * counting service and parses the reply. The counts then fill form labels, unless a summary is
 * asked for, and are returned in a map keyed by the KEY_ constants. All members are static and
 * share only the logger and the key and label constants.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.ai.cvp.common.Enum.LicenseTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.license.LicenseCallDosageModel;
import kd.ai.cvp.entity.license.LicenseStatisticsVO;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.tenant.TenantInfo;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class LicenseDosageReqUtils {
    /**
     * Throws on construction, so the class is used only through its static methods.
     */
    private LicenseDosageReqUtils(){
        throw new KDBizException(ResManager.loadKDString("初始化异常。工具类不应初始化类的对象。", "LicenseDosageReqUtils_0", "ai-cvp-common",new Object[0]));
    }
    private static Log logger = LogFactory.getLog(LicenseDosageReqUtils.class);
    /**
     * The six KEY_ names below, except the two time keys, are the keys of the map returned by
     * queryLicenseRemainCount.
     */
    private static String KEY_PRESETCALL = "presetNum";
    private static String KEY_SELFDESIGN ="selfDesign";
    private static String KEY_FILEDIFFERENCE ="fileDifference";
    private static String KEY_FILEEXTRACT = "fileExtract";
    private static String KEY_CLASSIFIER = "classifierTie";
    private static String KEY_TOTAL = "total";
    /**
     * The two time keys are filled by getCurrentSubscriptionDate and read back by
     * queryLicenseRemainCount.
     */
    private static final String KEY_CURRENTBEGINTIME = "currentBeginTime";
    private static final String KEY_CURRENTEXPIRETIME = "currentExpireTime";
    /**
     * The LABEL_ values are control keys looked up on the IFormView to show each count.
     */
    private static String LABEL_PRESETTEMPLATE_NUM = "labelap";
    private static String LABEL_SELFDESIGN_NUM = "labelap2";
    private static String LABEL_FILEDIFFERENCE_NUM = "labelap21";
    private static String LABEL_FILEEXTRACT_NUM = "labelap23";
    private static String LABEL_CLASSIFIER_NUM = "labelap231";


    /**
     * 统计当前已使用可使用的各项额度
     * @param licenseCallVO
     * @return
     * @throws Exception
     */
    public static LicenseCallDosageModel queryCurrentLicenseUsage(LicenseStatisticsVO licenseCallVO) throws Exception {
        // A null request fails with the same kind of business exception as an unusable reply.
        if (licenseCallVO==null){
            throw new KDBizException(ResManager.loadKDString("请求调用量异常，请联系管理员处理。", "LicenseDosageReqUtils_1", "ai-cvp-common",new Object[0]));
        }
        String callStr = JSON.toJSONString(licenseCallVO);
        logger.info(String.format("请求计数服务入参：%s",callStr));
        // The serialized VO is sent as a JSON body, with its content encoding marked as UTF-8.
        StringEntity jsonEntity = new StringEntity(callStr, ContentType.APPLICATION_JSON);
        jsonEntity.setContentEncoding("UTF-8");
        long startReqTime = System.currentTimeMillis();
        // Despite its name, postUrl holds the response body returned by the POST, and it is parsed
        // next.
        String postUrl = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/license/queryCallNumByType", jsonEntity);
        long endReqTime = System.currentTimeMillis();
        logger.info(String.format("请求算法调度用时%s,结果：%s",endReqTime-startReqTime,postUrl));
        // The reply's data field is turned to a string and parsed a second time into the dosage
        // model.
        AlgoResultData resultData = JSON.parseObject(postUrl, AlgoResultData.class);
        if (resultData != null && resultData.getData() != null) {
            return JSON.parseObject(resultData.getData().toString(), LicenseCallDosageModel.class);
        }

        // When the reply has no data, the LicenseUtils.checkIga() case gets a new, unfilled model
        // instead of an error. Any other case throws.
        if (LicenseUtils.checkIga()) {
            return new LicenseCallDosageModel();
        }
        throw new KDBizException(ResManager.loadKDString("请求调用量异常，请联系管理员处理。", "LicenseDosageReqUtils_4", "ai-cvp-common",new Object[0]));
    }


    /**
     * 查询各项服务已调用量
     */
    public static Map<String,Long> queryLicenseRemainCount(IFormView view,Boolean issumCard){
        //页面显示使用量
        Map<String, Long> map = new HashMap<>();
        // The map is filled with zeros first, so callers get all six keys even when the query
        // fails or returns nothing.
        map.put(KEY_PRESETCALL, 0L);
        map.put(KEY_SELFDESIGN, 0L);
        map.put(KEY_FILEDIFFERENCE, 0L);
        map.put(KEY_FILEEXTRACT, 0L);
        map.put(KEY_CLASSIFIER, 0L);
        map.put(KEY_TOTAL, 0L);
        Boolean cvprnLicense = LicenseUtils.checkBOSGroupLic("PROCVPRN");
        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
        String productID="";
        String productNo="";
        String prodInstCode="";
        String licenseType;
        if (productInfo!=null){
            productID = productInfo.get("productID");
            prodInstCode = productInfo.get("prodInstCode");
            productNo = productInfo.get("productNo");
        }
        // The type defaults to temporary and becomes formal only when the platform reports a
        // non-temporary license.
        licenseType = LicenseTypeEnum.TEMP_LICENSE.getType();
        //判断lic是否为定版lic
        boolean temporaryLicense = LicenseServiceHelper.isTemporaryLicense();
        if (!temporaryLicense){
            licenseType = LicenseTypeEnum.FORMAL_LICENSE.getType();
        }
        logger.info("licensetype:{}",licenseType);
        //获取当前租户信息
        RequestContext rc = RequestContext.getOrCreate();
        String tenantId = "";
        String tenantCode = "";
        String tenantName = "";
        tenantId = rc.getTenantId();
        tenantCode = rc.getTenantCode();
        TenantInfo tenantInfo = rc.getTenantInfo();
        if (tenantInfo!=null){
            tenantName = tenantInfo.getName();
        }
        //根据当前已订阅获取当前计数周期，小于当前周期的数据不统计
        Long beginTime = 0L;
        Long endTime = 0L;
        // An empty map leaves both bounds at 0L. The helper puts either both keys or neither, so
        // checking the size is enough.
        Map<String, Long> dateRangeMap = getCurrentSubscriptionDate(cvprnLicense);
        if (dateRangeMap.size()>0){
            beginTime = dateRangeMap.get(KEY_CURRENTBEGINTIME);
            endTime = dateRangeMap.get(KEY_CURRENTEXPIRETIME);
        }
        //构造参数，请求参数，得到当前cvp各项服务已调用量
        LicenseStatisticsVO licenseCallVO = new LicenseStatisticsVO();
        licenseCallVO.setTenantId(tenantId);
        licenseCallVO.setTenantCode(tenantCode);
        licenseCallVO.setLicenseProductNo(productNo);
        licenseCallVO.setLicenseProdInstCode(prodInstCode);
        licenseCallVO.setLicenseType(licenseType);
        // The product ID is sent only when prodInstCode is empty. Otherwise the instance code and
        // product number identify the product.
        if (StringUtils.isEmpty(prodInstCode)){
            licenseCallVO.setProductId(productID);
        }
        licenseCallVO.setBeginTime(beginTime);
        licenseCallVO.setEndTime(endTime);
        LicenseCallDosageModel callDosageModel = null;
        // A failure is logged and shown as an error notification instead of being thrown. The
        // labels stay untouched and the map keeps its zeros.
        try {
            callDosageModel = queryCurrentLicenseUsage(licenseCallVO);
        } catch (Exception e) {
            logger.error("查询调用量异常",e);
            view.showErrorNotification(ResManager.loadKDString("查询调用量异常，请联系管理员处理", "LicenseDosageReqUtils_2", "ai-cvp-common",new Object[0]));
        }
        if ( callDosageModel!= null) {
            //此时再统计复杂文本调用量
            Long fileDifferenceCallCount = callDosageModel.getFileDifferenceCallCount();
            Long presetTemplateCallCount = callDosageModel.getPresetTemplateCallCount();
            Long selfDesignTemplateCallCount = callDosageModel.getSelfDesignTemplateCallCount();
            Long fileExtractCallCount = callDosageModel.getFileExtractCallCount();
            Long complexFileCallCount = callDosageModel.getComplexFileCallCount();
            Long classifierCallCount = callDosageModel.getClassifierCallCount();
            Long tamperDetectCallCount = callDosageModel.getTamperDetectCallCount();
            logger.info("预置模板：{}，自定义模板：{}，差异比对：{}，信息提取：{}，复杂文档：{}，组合识别器：{}，篡改检测：{}",presetTemplateCallCount,selfDesignTemplateCallCount,
                    fileDifferenceCallCount,fileExtractCallCount,complexFileCallCount,classifierCallCount,tamperDetectCallCount);
            //复杂文本算到预制模板上
            presetTemplateCallCount += complexFileCallCount;
            // When issumCard is true, only the returned map is filled. Each label is written only
            // if the form has that control.
            if (!issumCard){
                //非汇总的时候，填写使用统计信息
                Label presetNumLabel = view.getControl(LABEL_PRESETTEMPLATE_NUM);
                Label selfDesignLabel = view.getControl(LABEL_SELFDESIGN_NUM);
                Label fileDifferenceLabel = view.getControl(LABEL_FILEDIFFERENCE_NUM);
                Label fileExtractLabel = view.getControl(LABEL_FILEEXTRACT_NUM);
                Label classifierLabel = view.getControl(LABEL_CLASSIFIER_NUM);
                // The tamper-detection count is shown on the form but is not put in the returned
                // map.
                Label tamperDetectLabel = view.getControl("detectimes");
                if (presetNumLabel!=null){
                    presetNumLabel.setText(String.valueOf(presetTemplateCallCount));
                }
                if (selfDesignLabel!=null){
                    selfDesignLabel.setText(String.valueOf(selfDesignTemplateCallCount));
                }
                if (fileDifferenceLabel!=null){
                    fileDifferenceLabel.setText(String.valueOf(fileDifferenceCallCount));
                }
                if (fileExtractLabel!=null){
                    fileExtractLabel.setText(String.valueOf(fileExtractCallCount));
                }
                if (classifierLabel!=null){
                    classifierLabel.setText(String.valueOf(classifierCallCount));
                }
                if (tamperDetectLabel!=null){
                    tamperDetectLabel.setText(String.valueOf(tamperDetectCallCount));
                }
            }
            //填写汇总返回数据
            map.put(KEY_PRESETCALL, presetTemplateCallCount);
            map.put(KEY_SELFDESIGN, selfDesignTemplateCallCount);
            map.put(KEY_FILEDIFFERENCE, fileDifferenceCallCount);
            map.put(KEY_FILEEXTRACT, fileExtractCallCount);
            map.put(KEY_CLASSIFIER, classifierCallCount);
            // The total is taken as the service reports it and is not summed from the entries
            // above.
            map.put(KEY_TOTAL, callDosageModel.getTotalCount());
        }
        return map;
    }

    /**
     * 获取当前计数周期的起止时间
     * @param isCVPRN
     * @return
     */
    private static Map<String,Long> getCurrentSubscriptionDate(Boolean isCVPRN){
        // Returns epoch-millisecond bounds under the two time keys, or an empty map when no usable
        // range is found.
        Map<String,Long> resultMap = new HashMap<>();
        // The range is read for the license group ID from LicenseUtils.getCVPRNGroupId(). The
        // platform map is read by its beginDate and expireDate keys.
        Map<String, Date> groupTimeRange = LicenseServiceHelper.getGroupTimeRange(LicenseUtils.getCVPRNGroupId());
        Date beginDate = null;
        Date expireDate = null;
        if (groupTimeRange!=null){
            beginDate = groupTimeRange.get("beginDate");
            expireDate = groupTimeRange.get("expireDate");
            logger.info("lic from plateform:{}:{}",beginDate,expireDate);
        }
        if (beginDate!=null&&expireDate!=null){
            // With the CVPRN license, DateUtils narrows the whole license range to the current
            // subscription cycle. Both bounds are stored only when both come back non-null.
            if (isCVPRN) {
                //按订阅周期计算当前计数的起止时间
                Map<String, Date> currentSubScriptionDate = DateUtils.getCurrentSubScriptionDate(beginDate, expireDate);
                if (currentSubScriptionDate.size() > 0) {
                    Date currentBeginDate = currentSubScriptionDate.get("beginDate");
                    Date currentExpireDate = currentSubScriptionDate.get("expireDate");
                    if (currentBeginDate!=null&&currentExpireDate!=null) {
                        resultMap.put(KEY_CURRENTBEGINTIME, currentBeginDate.getTime());
                        resultMap.put(KEY_CURRENTEXPIRETIME, currentExpireDate.getTime());
                    }
                }
            }else {
                //直接取起止时间
                resultMap.put(KEY_CURRENTBEGINTIME, beginDate.getTime());
                resultMap.put(KEY_CURRENTEXPIRETIME, expireDate.getTime());
            }
        }
        return resultMap;
    }

}
