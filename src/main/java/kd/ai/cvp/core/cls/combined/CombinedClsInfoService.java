/*
 * Validates and stores combined classifier records of the "cvp_cls_info" entity in batches,
 * through three public entry points: create or update whole records, update only their
 * model-related fields, and delete by number. Each entry point first checks license groups and
 * permissions, then checks that the list is not empty, then validates every item. Item errors are
 * gathered into one message, so a single exception reports every bad item before anything is
 * written. Only when all items pass are the DynamicObjects built or loaded and written in one
 * save, update or delete call. Model numbers are checked against maps of active models, with
 * defaults added, built once per batch.
 */
package kd.ai.cvp.core.cls.combined;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.cvp.common.ClsCommon;
import kd.ai.cvp.entity.aicc.LlmBaseInfo;
import kd.ai.cvp.entity.classifier.CombinedClsInfo;
import kd.ai.cvp.entity.classifier.CombinedClsInfoVO;
import kd.ai.cvp.entity.classifier.CombinedClsTemplateInfo;
import kd.ai.cvp.utils.AiccServiceUtils;
import kd.ai.cvp.utils.ClsUtils;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public class CombinedClsInfoService {
    private CombinedClsInfoService() {}
    private static final Log logger = LogFactory.getLog(CombinedClsInfoService.class);
    /**
     * 批量新建或者更新组合识别器
     * @param combinedClsInfos 组合识别器列表
     * @return 返回列表
     */
    public static List<CombinedClsInfoVO> createOrUpdateClsInfos(List<CombinedClsInfo> combinedClsInfos) {
        // License groups come from the items' templates, so a caller without the needed group
        // fails here, before the list is checked for emptiness.
        preValidate(getLicGroups(combinedClsInfos));
        //入参列表非空校验
        inputParamListNotNullValidator(combinedClsInfos);
        //校验必输参数
        List<DynamicObject> dyoList = new ArrayList<>(combinedClsInfos.size());
        List<CombinedClsInfoVO> resultList = new ArrayList<>(combinedClsInfos.size());
        StringBuilder resErrMsgBuilder = new StringBuilder();
        // Both model maps are built once and shared by every item's check, so each batch makes one
        // model-list lookup rather than one per item.
        Map<String, LlmBaseInfo> aiccLlmMap = getAvaliableAiccLlmMap();
        Map<String, LlmBaseInfo> aiccMultiLlmMap = getAvaliableAiccMultiLlmMap(aiccLlmMap);
        // The loop does not stop at the first bad item; it appends each item's message and passes
        // the index, so the final error lists every invalid item numbered from 1.
        for (int i = 0; i < combinedClsInfos.size(); i++) {
            CombinedClsInfo combinedClsInfo = combinedClsInfos.get(i);
            String itemErrMsg = checkAllMustInputParam(combinedClsInfo, aiccLlmMap, aiccMultiLlmMap, i);
            if (!itemErrMsg.isEmpty()) {
                resErrMsgBuilder.append(itemErrMsg);
            }
        }
        // Any error aborts the whole batch here, before any record is loaded or created, so
        // nothing is written.
        if (resErrMsgBuilder.length() > 0) {
            String errMsg = ResManager.loadKDString("【组合识别器微服务异常】\n", "CombinedClsInfoService_49", "ai-cvp-common", new Object[0]) + resErrMsgBuilder;
            logger.error(errMsg);
            throw new KDBizException(new ErrorCode(String.valueOf(40002),
                    ResManager.loadKDString(errMsg, "CombinedClsInfoService_4", "CombinedClsInfoService_2", new Object[0])));
        }
        //数据库中新建或更新
        logger.info("【组合识别器微服务】开始批量更新组合识别器");
        // The second pass can still throw, for example when a referenced template is missing.
        // Because the save happens only after the loop, such a failure leaves the database
        // untouched.
        for (CombinedClsInfo combinedClsInfo : combinedClsInfos) {
            DynamicObject clsInfoDyo = createOrUpdateClsInfo(combinedClsInfo);
            dyoList.add(clsInfoDyo);
            // The VO can be built before saving because new objects get their id in memory from
            // DB.genLongId inside createOrUpdateClsInfo.
            CombinedClsInfoVO combinedClsInfoVO = new CombinedClsInfoVO(clsInfoDyo.getLong("id"), clsInfoDyo.getString("number"), clsInfoDyo.getString("name"));
            resultList.add(combinedClsInfoVO);
        }
        // One save call for all objects, so new and existing records of the batch are written
        // together.
        SaveServiceHelper.save(dyoList.toArray(new DynamicObject[]{}));
        logger.info("【组合识别器微服务】批量更新组合识别器完成");
        return resultList;
    }

    /**
     * 批量更新组合识别器大模型编码
     * @param combinedClsInfos 组合识别器列表
     * @return 返回列表
     */
    public static List<CombinedClsInfoVO> updateClsInfoLlmNumbers(List<CombinedClsInfo> combinedClsInfos) {
        preValidate(getLicGroups(combinedClsInfos));
        //入参列表非空校验
        inputParamListNotNullValidator(combinedClsInfos);
        //校验必输参数
        List<DynamicObject> dyoList = new ArrayList<>(combinedClsInfos.size());
        List<CombinedClsInfoVO> resultList = new ArrayList<>(combinedClsInfos.size());
        StringBuilder resErrMsgBuilder = new StringBuilder();
        Map<String, LlmBaseInfo> aiccLlmMap = getAvaliableAiccLlmMap();
        Map<String, LlmBaseInfo> aiccMultiLlmMap = getAvaliableAiccMultiLlmMap(aiccLlmMap);
        for (int i = 0; i < combinedClsInfos.size(); i++) {
            CombinedClsInfo combinedClsInfo = combinedClsInfos.get(i);
            // Uses the lighter check, which needs only the number and model fields, not the name,
            // method or templates.
            String itemErrMsg = checkMustInputParamForLlmNumUpdate(combinedClsInfo, aiccLlmMap, aiccMultiLlmMap, i);
            if (!itemErrMsg.isEmpty()) {
                resErrMsgBuilder.append(itemErrMsg);
            }
        }
        if (resErrMsgBuilder.length() > 0) {
            String errMsg = ResManager.loadKDString("【组合识别器微服务异常】\n", "CombinedClsInfoService_49", "ai-cvp-common", new Object[0]) + resErrMsgBuilder;
            logger.error(errMsg);
            throw new KDBizException(new ErrorCode(String.valueOf(40002),
                    ResManager.loadKDString(errMsg, "CombinedClsInfoService_7", "CombinedClsInfoService_1", new Object[0])));
        }
        //数据库中批量更新
        logger.info("【组合识别器微服务】开始批量更新组合识别器大模型编码");
        for (CombinedClsInfo combinedClsInfo : combinedClsInfos) {
            // updateLlmNumber throws when a number has no stored record, which aborts the batch
            // before the update call below.
            DynamicObject dynamicObject = updateLlmNumber(combinedClsInfo);
            dyoList.add(dynamicObject);
            CombinedClsInfoVO combinedClsInfoVO = new CombinedClsInfoVO(dynamicObject.getLong("id"), dynamicObject.getString("number"), dynamicObject.getString("name"));
            resultList.add(combinedClsInfoVO);
        }
        // Uses update rather than save because updateLlmNumber only ever returns records loaded
        // from the database.
        SaveServiceHelper.update(dyoList.toArray(new DynamicObject[]{}));
        logger.info("【组合识别器微服务】批量更新组合识别器大模型编码完成");
        return resultList;
    }

    /**
     * 删除组合识别器
     * @param numbers 组合识别器编码列表
     * @return 返回删除的记录数
     */
    public static int deleteClsInfos(List<String> numbers) {
        // The license check here uses the groups of the stored classifiers named in the list, not
        // templates from the request, and it makes no API permission check.
        preValidateByNumber(numbers);
        inputParamListNotNullValidator(numbers);
        StringBuilder resErrMsgBuilder = new StringBuilder();
        // A null entry and a blank entry get different messages; both are collected before
        // deciding.
        for (int i = 0; i < numbers.size(); i++) {
            String clsNumber = numbers.get(i);
            String itemErrMsg = checkClsInfoNumber(clsNumber, i);
            if (!itemErrMsg.isEmpty()) {
                resErrMsgBuilder.append(itemErrMsg);
            }
        }
        if (resErrMsgBuilder.length() > 0) {
            String errMsg = ResManager.loadKDString("【组合识别器微服务异常】\n", "CombinedClsInfoService_49", "ai-cvp-common", new Object[0]) + resErrMsgBuilder;
            logger.error(errMsg);
            throw new KDBizException(new ErrorCode(String.valueOf(40002),
                    ResManager.loadKDString(errMsg, "CombinedClsInfoService_10", "CombinedClsInfoService_3", new Object[0])));
        }
        logger.info("【组合识别器微服务】开始批量删除组合识别器");
        // Runs only when every number passed the check; the returned count comes straight from the
        // delete helper.
        int rows = deleteClsInfosByNumbers(numbers);
        logger.info("【组合识别器微服务】批量删除组合识别器完成");
        return rows;
    }

    private static void preValidateByNumber(List<String> clsNumbers) {

        // Looks up the license groups attached to the given classifier numbers.
        String[] licGroups = ClsUtils.getLicGroupNumbersByClsNumbers(clsNumbers);
        boolean hasLicense;

        // When groups are found they are checked with the one-argument overload; otherwise the two
        // fixed groups are checked with the flag set to true.
        if (!ArrayUtils.isEmpty(licGroups)) {
            hasLicense = LicenseUtils.checkHasGroupLicenseD(licGroups);
        } else {
            hasLicense = LicenseUtils.checkHasGroupLicenseD(new String[]{"AI_CVP_EXT","AI_CVP_LIC"}, true);
        }
        if (!hasLicense) {
            throw new KDBizException(ResManager.loadKDString("无视觉服务相关许可，无法使用该服务。", "CombinedClsInfoService_50", "ai-cvp-common", new Object[0]));
        }
    }

    /**
     * Throws 401001 when the license check fails, then 40012 when the caller lacks either required
     * API permission.
     */
    private static void preValidate(String[] licGroups) {
        boolean isCheckLicense = false;
        // An empty group array, such as a batch whose templates map to no group, falls back to
        // checking the two fixed groups.
        if(licGroups.length > 0){
            isCheckLicense = LicenseUtils.checkHasGroupLicenseD(licGroups, false);
        }else{
            isCheckLicense = LicenseUtils.checkHasGroupLicenseD(new String[]{"AI_CVP_EXT","AI_CVP_LIC"}, true);
        }
        if (!isCheckLicense) {
            String errMsg = ResManager.loadKDString("您没有相关视觉识别服务许可，无法使用本功能。", "CombinedClsInfoService_51", "ai-cvp-common", new Object[0]);
            logger.error(errMsg);
            throw new KDBizException(new ErrorCode(String.valueOf(401001), errMsg));
        }
        // Both permissions are required; the && skips the second lookup when the first fails.
        boolean authorized = LicenseUtils.validApiPermission("cvp_apphome", "4WJRLTE6NY56") &&
                LicenseUtils.validApiPermission("cvp_cls_info", "0=KX5+QVF5+R");
        if (!authorized) {
            String errMsg = ResManager.loadKDString("用户权限不足，用户必须具备【调用视觉接口】权限和组合识别器的【保存】权限才可以调用本接口，请检查用户权限配置。",
                    "CombinedClsInfoService_52", "ai-cvp-common", new Object[0]);
            logger.error(errMsg);
            throw new KDBizException(new ErrorCode(String.valueOf(40012),
                    ResManager.loadKDString(errMsg, "CombinedClsInfoService_3", "CombinedClsInfoService_7", new Object[0])));
        }
    }

    /**
     * Collects the license groups the batch needs. Null template lists are skipped, and a null
     * template entry counts as needing "AI_CVP_EXT". Method "1" gathers keyword template numbers,
     * and method "3" gathers preset LLM template numbers or adds "AI_CVP_EXT" for empty or self
     * types. Any other method or template type throws. The sets remove duplicates: two items that
     * both use preset template "A" lead to a single lookup for "A".
     */
    private static String[] getLicGroups(List<CombinedClsInfo> combinedClsInfos) {
        Set<String> presetTemplates = new HashSet<>();
        Set<String> licGroups = new HashSet<>();
        for (CombinedClsInfo combinedClsInfo : combinedClsInfos) {
            if (combinedClsInfo.getTemplateInfos() == null) {
                continue;
            }
            for (CombinedClsTemplateInfo templateInfo : combinedClsInfo.getTemplateInfos()) {
                if (templateInfo == null) {
                    licGroups.add("AI_CVP_EXT");
                    continue;
                }
                if (combinedClsInfo.getClsMethod().equals("1")) {
                    // 关键字
                    presetTemplates.add(templateInfo.getKeywordTempNum());
                } else if (combinedClsInfo.getClsMethod().equals("3")) {
                    // 内容语义
                    String tempType = templateInfo.getLlmTempType();
                    // An empty template type is treated the same as a self-defined one, so the
                    // extension group is required.
                    if (StringUtils.isEmpty(tempType) || Arrays.asList(ClsCommon.ClsInfo.CLS_TEMP_TYPE_SELF_ARRAY).contains(tempType)) {
                        licGroups.add("AI_CVP_EXT");
                    } else if (tempType.equalsIgnoreCase("preset")) {
                        presetTemplates.add(templateInfo.getLlmTempNum());
                    } else {
                        throw new KDBizException("not support template type:" + tempType);
                    }
                } else {
                    throw new KDBizException("not support ClsMethod :" + combinedClsInfo.getClsMethod());
                }
            }
        }
        // All preset template numbers are resolved to groups in one call, and the result is merged
        // with the groups added directly.
        Set<String> presetGroups = LicenseUtils.getLicGroupsByTemplates(presetTemplates.toArray(new String[0]));
        licGroups.addAll(presetGroups);
        return licGroups.toArray(new String[0]);
    }

    /**
     * Shared by all three entry points; a null list and an empty list both raise the same 40002
     * error.
     */
    private static void inputParamListNotNullValidator(List<?> inputParam) {
        if (inputParam == null || inputParam.isEmpty()) {
            String errMsg = ResManager.loadKDString("【组合识别器微服务异常】微服务入参为空。", "CombinedClsInfoService_53", "ai-cvp-common", new Object[0]);
            logger.error(errMsg);
            throw new KDBizException(new ErrorCode(String.valueOf(40002),
                    ResManager.loadKDString(errMsg, "CombinedClsInfoService_1", "CombinedClsInfoService_9", new Object[0])));
        }
    }

    /**
     * Returns "" when the item is valid. Otherwise it returns one line made of the 1-based item
     * number, every problem found, and a closing "not compliant" text ending in a newline. For
     * example, index 2 with a blank name and no templates yields a line for item 3 that holds both
     * the clsName and the templateInfos messages. A null item returns a shorter "item is empty"
     * line.
     */
    private static String checkAllMustInputParam(CombinedClsInfo combinedClsInfo, Map<String, LlmBaseInfo> llmNumMap, Map<String, LlmBaseInfo> multiLlmNumMap, int index) {
        if (combinedClsInfo == null) {
            return ResManager.loadKDString("入参列表第", "CombinedClsInfoService_54", "ai-cvp-common", new Object[0])
                    + (index + 1) + ResManager.loadKDString("项为空。\n", "CombinedClsInfoService_55", "ai-cvp-common", new Object[0]);
        }
        StringBuilder sb = new StringBuilder();
        String clsNumber = combinedClsInfo.getClsNumber();
        if (StringUtils.isBlank(clsNumber)) {
            sb.append(ResManager.loadKDString("clsNumber为空, ", "CombinedClsInfoService_56", "ai-cvp-common", new Object[0]));
        }
        String clsName = combinedClsInfo.getClsName();
        if (StringUtils.isBlank(clsName)) {
            sb.append(ResManager.loadKDString("clsName为空, ", "CombinedClsInfoService_57", "ai-cvp-common", new Object[0]));
        }
        String clsMethod = combinedClsInfo.getClsMethod();
        if (StringUtils.isBlank(clsMethod)) {
            sb.append(ResManager.loadKDString("clsMethod为空, ", "CombinedClsInfoService_58", "ai-cvp-common", new Object[0]));
        } else {
            // A non-blank method must be one of the values in ClsCommon.ClsInfo.CLS_METHOD_ARRAY.
            if (!Arrays.asList(ClsCommon.ClsInfo.CLS_METHOD_ARRAY).contains(clsMethod)) {
                sb.append(ResManager.loadKDString("clsMethod不合法, ", "CombinedClsInfoService_59", "ai-cvp-common", new Object[0]));
            }
        }

        String clsLlmType = combinedClsInfo.getClsLlmType();
        // Optional fields are checked only when supplied; when blank, createOrUpdateClsInfo fills
        // in defaults.
        if (StringUtils.isNotBlank(clsLlmType) && !Arrays.asList(ClsCommon.ClsLlmType.CLS_LLMTYPE_ARRAY).contains(clsLlmType)) {
            sb.append(ResManager.loadKDString("clsLlmType不合法, ", "CombinedClsInfoService_60", "ai-cvp-common", new Object[0]));
        }
        String clsFileExtractModel = combinedClsInfo.getClsFileExtractModel();
        if (StringUtils.isNotBlank(clsFileExtractModel) && !Arrays.asList(ClsCommon.ClsTextExtractModel.CLS_TEXT_EXTRACT_MODEL_ARRAY).contains(clsFileExtractModel)) {
            sb.append(ResManager.loadKDString("clsFileExtractModel不合法, ", "CombinedClsInfoService_61", "ai-cvp-common", new Object[0]));
        }
        String clsLlmNumber = combinedClsInfo.getClsLlmNumber();
        // A model number must be a key of the active-model map, so an inactive or unknown model is
        // rejected here rather than at save time.
        if (StringUtils.isNotBlank(clsLlmNumber) && !llmNumMap.containsKey(clsLlmNumber)) {
            sb.append(ResManager.loadKDString("编码为[", "CombinedClsInfoService_62", "ai-cvp-common", new Object[0])).append(clsLlmNumber).append(ResManager.loadKDString("]的文本大模型不可用, ", "CombinedClsInfoService_63", "ai-cvp-common", new Object[0]));
        }
        String clsMultiLlmNumber = combinedClsInfo.getClsMultiLlmNumber();
        if (StringUtils.isNotBlank(clsMultiLlmNumber) && !multiLlmNumMap.containsKey(clsMultiLlmNumber)) {
            sb.append(ResManager.loadKDString("编码为[", "CombinedClsInfoService_62", "ai-cvp-common", new Object[0])).append(clsMultiLlmNumber).append(ResManager.loadKDString("]的多模态大模型不可用, ", "CombinedClsInfoService_64", "ai-cvp-common", new Object[0]));
        }
        List<CombinedClsTemplateInfo> templateInfos = combinedClsInfo.getTemplateInfos();
        // Templates are required for every method.
        if (templateInfos == null || templateInfos.isEmpty()) {
            sb.append(ResManager.loadKDString("templateInfos为空, ", "CombinedClsInfoService_65", "ai-cvp-common", new Object[0]));
        } else {
            // For any method other than "3", exactly one template is rejected; content-semantic
            // classification ("3") may use a single template.
            if (!"3".equals(clsMethod) && templateInfos.size() == 1) {
                sb.append(ResManager.loadKDString("templateInfos中配置了1个模板 (需要配置至少2个), ", "CombinedClsInfoService_66", "ai-cvp-common", new Object[0]));
            } else {
                for (int i = 0; i < templateInfos.size(); i++) {
                    if (templateInfos.get(i) == null) {
                        sb.append(ResManager.loadKDString("templateInfos第", "CombinedClsInfoService_67", "ai-cvp-common", new Object[0])).append(i + 1).append(ResManager.loadKDString("项为空, ", "CombinedClsInfoService_68", "ai-cvp-common", new Object[0]));
                    } else {
                        CombinedClsTemplateInfo templateInfo = templateInfos.get(i);
                        // A method that failed the array check matches neither branch, so its
                        // templates are only checked for null.
                        if (clsMethod.equals("1")) {
                            //关键词分类方式
                            String templateNumber = templateInfo.getKeywordTempNum();
                            if (StringUtils.isBlank(templateNumber)) {
                                sb.append(ResManager.loadKDString("templateInfos第", "CombinedClsInfoService_67", "ai-cvp-common", new Object[0])).append(i + 1)
                                        .append(ResManager.loadKDString("项keywordTempNum值为空, ", "CombinedClsInfoService_69", "ai-cvp-common", new Object[0]));
                            }

                        } else if (clsMethod.equals("3")) {
                            //内容语义分类方式
                            String docType = templateInfo.getLlmDocType();
                            // Content-semantic templates need both a document type and a
                            // description, which are stored as doctypename and clsdesc.
                            if (StringUtils.isBlank(docType)) {
                                sb.append(ResManager.loadKDString("templateInfos第", "CombinedClsInfoService_67", "ai-cvp-common", new Object[0])).append(i + 1)
                                        .append(ResManager.loadKDString("项llmDocType值为空, ", "CombinedClsInfoService_70", "ai-cvp-common", new Object[0]));
                            }
                            String declare = templateInfo.getLlmDeclare();
                            if (StringUtils.isBlank(declare)) {
                                sb.append(ResManager.loadKDString("templateInfos第", "CombinedClsInfoService_67", "ai-cvp-common", new Object[0])).append(i + 1)
                                        .append(ResManager.loadKDString("项llmDeclare值为空, ", "CombinedClsInfoService_71", "ai-cvp-common", new Object[0]));
                            }
                            boolean isLlmTempNumBlank = StringUtils.isBlank(templateInfo.getLlmTempNum());
                            boolean isLlmTempTypeBlank = StringUtils.isBlank(templateInfo.getLlmTempType());
                            // The template number and type must be given together or left out
                            // together. For example, type "preset" with a blank number is an
                            // error, while both blank is allowed and stores no template link.
                            if (isLlmTempTypeBlank && !isLlmTempNumBlank || (!isLlmTempTypeBlank && isLlmTempNumBlank)) {
                                sb.append(ResManager.loadKDString("templateInfos第", "CombinedClsInfoService_67", "ai-cvp-common", new Object[0]))
                                        .append(i + 1).append(ResManager.loadKDString("项llmTempNum与llmTempType必须同时填写, ", "CombinedClsInfoService_72", "ai-cvp-common", new Object[0]));
                            }
                        }
                    }
                }
            }

        }
        // The item prefix is added only when at least one problem was found, so a valid item adds
        // nothing to the batch message.
        if (sb.length() > 0) {
            sb.append(ResManager.loadKDString("参数不合规。\n", "CombinedClsInfoService_73", "ai-cvp-common", new Object[0]));
            return ResManager.loadKDString("入参列表第", "CombinedClsInfoService_54", "ai-cvp-common", new Object[0]) + (index + 1) + ResManager.loadKDString("项：", "CombinedClsInfoService_74", "ai-cvp-common", new Object[0]) + sb;
        } else {
            return "";
        }
    }

    /**
     * Checks items for the model-number update. The number and clsLlmType are mandatory. For
     * "text_model", the extract model and the text model number are checked; for
     * "multimodal_model", only the multimodal number is checked. A type that is neither gets a
     * "not supported" message, so a type such as "foo" collects both the "not valid" and the "not
     * supported" messages.
     */
    private static String checkMustInputParamForLlmNumUpdate(CombinedClsInfo combinedClsInfo, Map<String, LlmBaseInfo> aiccLlmMap, Map<String, LlmBaseInfo> aiccMultiLlmMap, int index) {
        StringBuilder itemErrMsgSb = new StringBuilder();
        if (combinedClsInfo == null) {
            return ResManager.loadKDString("入参列表第", "CombinedClsInfoService_54", "ai-cvp-common", new Object[0]) + (index + 1)
                    + ResManager.loadKDString("项为空。\n", "CombinedClsInfoService_55", "ai-cvp-common", new Object[0]);
        }
        // 必输字段校验
        String clsNumber = combinedClsInfo.getClsNumber();
        if (StringUtils.isBlank(clsNumber)) {
            String errMsg = ResManager.loadKDString("组合识别器编码为空, ", "CombinedClsInfoService_75", "ai-cvp-common", new Object[0]);
            itemErrMsgSb.append(errMsg);
        }
        String clsLlmType = combinedClsInfo.getClsLlmType();
        if (StringUtils.isBlank(clsLlmType)) {
            itemErrMsgSb.append(ResManager.loadKDString("clsLlmType为空, ", "CombinedClsInfoService_76", "ai-cvp-common", new Object[0]));
        } else {
            // A linear scan of ClsCommon.ClsLlmType.CLS_LLMTYPE_ARRAY decides validity with exact,
            // case-sensitive matching.
            boolean isLlmTypeVaild = false;
            for (String type : ClsCommon.ClsLlmType.CLS_LLMTYPE_ARRAY) {
                if (clsLlmType.equals(type)) {
                    isLlmTypeVaild = true;
                    break;
                }
            }
            if (!isLlmTypeVaild) {
                itemErrMsgSb.append(ResManager.loadKDString("clsLlmType不合法, ", "CombinedClsInfoService_60", "ai-cvp-common", new Object[0]));
            }
            // 文本类型校验
            if (clsLlmType.equals("text_model")) {
                // 文本抽取模型
                String clsFileExtractModel = combinedClsInfo.getClsFileExtractModel();
                if (StringUtils.isNotBlank(clsFileExtractModel)) {
                    boolean isModelVaild = false;
                    for (String type : ClsCommon.ClsTextExtractModel.CLS_TEXT_EXTRACT_MODEL_ARRAY) {
                        if (clsFileExtractModel.equals(type)) {
                            isModelVaild = true;
                            break;
                        }
                    }
                    if (!isModelVaild) {
                        itemErrMsgSb.append(ResManager.loadKDString("clsFileExtractModel不合法, ", "CombinedClsInfoService_61", "ai-cvp-common", new Object[0]));
                    }
                }
                // 大模型编码
                String clsLlmNumber = combinedClsInfo.getClsLlmNumber();
                if (StringUtils.isNotBlank(clsLlmNumber) && !aiccLlmMap.containsKey(clsLlmNumber)) {
                    String errMsg = ResManager.loadKDString("编码为[", "CombinedClsInfoService_62", "ai-cvp-common", new Object[0]) + clsLlmNumber
                            + ResManager.loadKDString("]的文本大模型不可用, ", "CombinedClsInfoService_63", "ai-cvp-common", new Object[0]);
                    itemErrMsgSb.append(errMsg);
                }
                // 多模态类型校验多模态大模型编码
            } else if (clsLlmType.equals("multimodal_model")) {
                // 多模态大模型编码
                String clsMultiLlmNumber = combinedClsInfo.getClsMultiLlmNumber();
                if (StringUtils.isNotBlank(clsMultiLlmNumber) && !aiccMultiLlmMap.containsKey(clsMultiLlmNumber)) {
                    String errMsg = ResManager.loadKDString("编码为[", "CombinedClsInfoService_62", "ai-cvp-common", new Object[0]) + clsMultiLlmNumber
                            + ResManager.loadKDString("]的多模态大模型不可用, ", "CombinedClsInfoService_64", "ai-cvp-common", new Object[0]);
                    itemErrMsgSb.append(errMsg);
                }
            } else {
                itemErrMsgSb.append(ResManager.loadKDString("不支持的clsLlmType, ", "CombinedClsInfoService_77", "ai-cvp-common", new Object[0]));
            }
        }
        if (itemErrMsgSb.length() > 0) {
            itemErrMsgSb.append(ResManager.loadKDString("参数不合规。\n", "CombinedClsInfoService_73", "ai-cvp-common", new Object[0]));
            return ResManager.loadKDString("入参列表第", "CombinedClsInfoService_54", "ai-cvp-common", new Object[0]) + (index + 1) + ResManager.loadKDString("项：", "CombinedClsInfoService_74", "ai-cvp-common", new Object[0]) + itemErrMsgSb;
        } else {
            return "";
        }
    }

    /**
     * Returns "" for a usable number. Null and blank numbers get different messages, each prefixed
     * with the 1-based position.
     */
    private static String checkClsInfoNumber(String clsNumber, int index) {
        if (clsNumber == null) {
            return ResManager.loadKDString("入参列表第", "CombinedClsInfoService_54", "ai-cvp-common", new Object[0]) + (index + 1) + ResManager.loadKDString("项为空。\n", "CombinedClsInfoService_55", "ai-cvp-common", new Object[0]);
        }
        if (StringUtils.isBlank(clsNumber)) {
            return ResManager.loadKDString("入参列表第", "CombinedClsInfoService_54", "ai-cvp-common", new Object[0]) + (index + 1) + ResManager.loadKDString("项：clsNumber为空, 参数不合规。", "CombinedClsInfoService_78", "ai-cvp-common", new Object[0]);
        }
        return "";
    }

    /**
     * Loads the record with the given number, or builds a new one when none exists, then
     * overwrites its attributes and template rows from the input. Validation has already required
     * a non-blank number, so the lookup branch runs for every item of a validated batch. The
     * object is only built here; the caller saves it.
     */
    private static DynamicObject createOrUpdateClsInfo(CombinedClsInfo combinedClsInfo) {
        DynamicObject clsInfoDyo = null;
        Date now = new Date();
        String clsNumber = combinedClsInfo.getClsNumber();
        if (StringUtils.isNotBlank(clsNumber)) {
            //按编号查询已有识别器
            logger.info("【组合识别器微服务】入参中组合识别器编号不为空，从数据库中查询，编号为" + clsNumber);
            QFilter qFilter = new QFilter("number", "=", clsNumber);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cvp_cls_info", new QFilter[]{qFilter});
            if (dynamicObject != null) {
                logger.info("【组合识别器微服务】找到编号为" + clsNumber + "的组合识别器");
                clsInfoDyo = dynamicObject;
            }
        }
        // Reached when the number is blank or no stored record matches. The new record gets a
        // fresh id, its masterid set to that same id, enabled state, creator and creation time.
        if (clsInfoDyo == null) {
            logger.info("【组合识别器微服务】开始新建组合识别器");
            // 新建操作
            clsInfoDyo = BusinessDataServiceHelper.newDynamicObject("cvp_cls_info");
            //设置唯一标识
            long newClsId = DB.genLongId("cvp_cls_info");
            clsInfoDyo.set("id", newClsId);
            clsInfoDyo.set("number", clsNumber);
            clsInfoDyo.set("enable", "1");
            // masterid is set equal to the new id.
            clsInfoDyo.set("masterid", newClsId);
            long currUserId = RequestContext.get().getCurrUserId();
            clsInfoDyo.set("creator", currUserId);
            clsInfoDyo.set("createtime", now);
            logger.info("【组合识别器微服务】新建组合识别器id = {}, number = {}", newClsId, clsNumber);
        }
        //设置识别器属性
        clsInfoDyo.set("name", combinedClsInfo.getClsName());
        clsInfoDyo.set("desc", combinedClsInfo.getDesc());
        // Creation and modification times share one timestamp, so they match on a new record.
        clsInfoDyo.set("modifytime", now);
        // Status "C" and enable "1" are written on every call, so updating an existing record also
        // resets these two fields.
        clsInfoDyo.set("status", "C");
        clsInfoDyo.set("enable", "1");
        clsInfoDyo.set("classifier_method", combinedClsInfo.getClsMethod());
        String clsLlmType = combinedClsInfo.getClsLlmType();
        // Each blank optional field is stored with a fixed default instead of being left unset, so
        // every record ends up with a model type, extract model, text model and multimodal model.
        if (StringUtils.isNotBlank(clsLlmType)) {
            clsInfoDyo.set("classifier_llmtype", combinedClsInfo.getClsLlmType());
        } else {
            //不传时设置默认值
            clsInfoDyo.set("classifier_llmtype", "text_model");
        }
        String clsFileExtractModel = combinedClsInfo.getClsFileExtractModel();
        if (StringUtils.isNotBlank(clsFileExtractModel)) {
            clsInfoDyo.set("text_extract_model", clsFileExtractModel);
        } else {
            //不传时设置默认值
            clsInfoDyo.set("text_extract_model", "kingdee_fileextract_v1");
        }
        String clsLlmNumber = combinedClsInfo.getClsLlmNumber();
        if (StringUtils.isNotBlank(clsLlmNumber)) {
            clsInfoDyo.set("llm", clsLlmNumber);
        } else {
            //不传时设置默认值
            clsInfoDyo.set("llm", "DOUBAO_PRO");
        }

        String clsMultiLlmNumber = combinedClsInfo.getClsMultiLlmNumber();
        if (StringUtils.isNotBlank(clsMultiLlmNumber)) {
            clsInfoDyo.set("multi_llm", combinedClsInfo.getClsMultiLlmNumber());
        } else {
            //不传时设置默认值
            clsInfoDyo.set("multi_llm", "kingdee_multi_llm");
        }

        // The effective values repeat the defaults written above, so the supportmix rule looks at
        // what is stored, not the raw input. For example, method "3" with a blank model type
        // becomes "text_model", and supportmix is then stored as 0.
        String effectiveClsLlmType = StringUtils.isNotBlank(combinedClsInfo.getClsLlmType()) ? combinedClsInfo.getClsLlmType() : "text_model";
        String effectiveMultiLlmNumber = StringUtils.isNotBlank(clsMultiLlmNumber) ? clsMultiLlmNumber : "kingdee_multi_llm";
        if ("3".equals(combinedClsInfo.getClsMethod()) &&
                "multimodal_model".equals(effectiveClsLlmType) &&
                "kingdee_multi_llm".equals(effectiveMultiLlmNumber)) {
            // 仅内容语义 + 默认多模态大模型时才取入参的 supportmix
            int supportmix = combinedClsInfo.getSupportmix();
            // Only the input value 1 is kept; any other number is stored as 0.
            clsInfoDyo.set("supportmix", supportmix == 1 ? 1 : 0);
        } else {
            // 不满足条件时确保字段为默认值 0
            clsInfoDyo.set("supportmix", 0);
        }
        // 模板信息
        DynamicObjectCollection dyoCollection = clsInfoDyo.getDynamicObjectCollection("template_infos");
        // Existing template rows are removed first, so the stored rows always match the request
        // exactly, and any row left out of the input is dropped.
        dyoCollection.clear();
        List<CombinedClsTemplateInfo> templateInfos = combinedClsInfo.getTemplateInfos();
        String clsMethod = combinedClsInfo.getClsMethod();
        for (int i = 0; i < templateInfos.size(); i++) {
            CombinedClsTemplateInfo item = templateInfos.get(i);
            DynamicObject newEntry = dyoCollection.addNew();
            // seq follows input order starting at 1.
            newEntry.set("seq", i + 1);
            if (clsMethod.equals("1")) {
                String keywordTempNum = item.getKeywordTempNum();
                // Keyword templates are looked up with an empty type, and a missing one aborts the
                // batch through validateTempResult.
                DynamicObject selectedDyo = CommonUtil.getReturnObjInfoByNumber(keywordTempNum, "");
                validateTempResult(selectedDyo, keywordTempNum, ResManager.loadKDString("关键词", "CombinedClsInfoService_79", "ai-cvp-common", new Object[0]));
                newEntry.set("included_template", selectedDyo.getLong("id"));
                // A null keyword is stored as an empty string in the "keyoword" field.
                String keyWord = item.getKeyWord() == null ? "" : item.getKeyWord();
                newEntry.set("keyoword", keyWord);
            } else if (clsMethod.equals("3")) {
                // 内容语义
                newEntry.set("doctypename", item.getLlmDocType());
                newEntry.set("clsdesc", item.getLlmDeclare());
                String llmTempType = item.getLlmTempType();
                String llmTempNum = item.getLlmTempNum();
                // When no template is given, a content-semantic row keeps only the document type
                // and description.
                if (StringUtils.isNotBlank(llmTempType) && StringUtils.isNotBlank(llmTempNum)) {
                    DynamicObject selectedDyo = null;
                    // Only "preset", "custom" and "ie" are accepted here. Validation allowed any
                    // non-blank type, so another type first fails at this point with a 40002
                    // error.
                    if (llmTempType.equals("preset")) {
                        selectedDyo = CommonUtil.getReturnObjInfoByNumber(llmTempNum, llmTempType);
                        validateTempResult(selectedDyo, llmTempNum, ResManager.loadKDString("预置", "CombinedClsInfoService_80", "ai-cvp-common", new Object[0]));
                    } else if (llmTempType.equals("custom")) {
                        selectedDyo = CommonUtil.getReturnObjInfoByNumber(llmTempNum, llmTempType);
                        validateTempResult(selectedDyo, llmTempNum, ResManager.loadKDString("自定义", "CombinedClsInfoService_81", "ai-cvp-common", new Object[0]));
                    } else if (llmTempType.equals("ie")) {
                        selectedDyo = CommonUtil.getReturnObjInfoByNumber(llmTempNum, llmTempType);
                        validateTempResult(selectedDyo, llmTempNum, ResManager.loadKDString("信息提取方案", "CombinedClsInfoService_82", "ai-cvp-common", new Object[0]));
                    } else {
                        String errMsg = ResManager.loadKDString("【组合识别器微服务异常】无法识别的模板提取类型：", "CombinedClsInfoService_83", "ai-cvp-common", new Object[0]) + llmTempType;
                        logger.error(errMsg);
                        throw new KDBizException(new ErrorCode(String.valueOf(40002),
                                ResManager.loadKDString(errMsg, "CombinedClsInfoService_6", "CombinedClsInfoService_41", new Object[0])));
                    }
                    // Stores the template's id, its type, a display name derived from the loaded
                    // object, and the name of the entity type it was loaded from.
                    long tempId = selectedDyo.getLong("id");
                    newEntry.set("tempid", tempId);
                    newEntry.set("keycode", llmTempType);
                    String templateName = CommonUtil.getTemplateType(selectedDyo, llmTempType);
                    newEntry.set("temptypename", templateName);
                    String templateFormId = selectedDyo.getDataEntityType().getName();
                    newEntry.set("tempformid", templateFormId);
                }
            }
        }
        logger.info("【组合识别器微服务】构建组合识别器完成，id = {}, number = {}", clsInfoDyo.getLong("id"), clsInfoDyo.getString("number"));
        return clsInfoDyo;
    }

    /**
     * Loads the stored record by number and throws 40002 when it is missing. It writes clsLlmType,
     * then the fields for that type. A null field leaves the stored value unchanged, a blank one
     * resets it to the fixed default, and any other value replaces it. For example, clsLlmNumber
     * "" restores the default text model, while null keeps the current one.
     */
    private static DynamicObject updateLlmNumber(CombinedClsInfo combinedClsInfo) {
        String clsNumber = combinedClsInfo.getClsNumber();
        //更新操作
        logger.info("【组合识别器微服务】从数据库中查询组合识别器，编号为" + clsNumber);
        QFilter qFilter = new QFilter("number", "=", clsNumber);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cvp_cls_info", new QFilter[]{qFilter});
        if (dynamicObject != null) {
            logger.info("【组合识别器微服务】找到编号为" + clsNumber + "的组合识别器");
            String clsLlmType = combinedClsInfo.getClsLlmType();
            dynamicObject.set("classifier_llmtype", clsLlmType);
            // The fields of the other model type are not touched, so switching the type keeps the
            // old values stored.
            if (clsLlmType.equals("text_model")) {
                String clsFileExtractModel = combinedClsInfo.getClsFileExtractModel();
                if (clsFileExtractModel != null) {
                    if (StringUtils.isNotBlank(clsFileExtractModel)) {
                        dynamicObject.set("text_extract_model", clsFileExtractModel);
                    } else {
                        //不传时设置默认值
                        dynamicObject.set("text_extract_model", "kingdee_fileextract_v1");
                    }
                }
                String clsLlmNumber = combinedClsInfo.getClsLlmNumber();
                if (clsLlmNumber != null) {
                    if (StringUtils.isNotBlank(clsLlmNumber)) {
                        dynamicObject.set("llm", clsLlmNumber);
                    } else {
                        //不传时设置默认值
                        dynamicObject.set("llm", "DOUBAO_PRO");
                    }
                }
            } else if (clsLlmType.equals("multimodal_model")) {
                String clsMultiLlmNumber = combinedClsInfo.getClsMultiLlmNumber();
                if (clsMultiLlmNumber != null) {
                    if (StringUtils.isNotBlank(clsMultiLlmNumber)) {
                        dynamicObject.set("multi_llm", clsMultiLlmNumber);
                    } else {
                        //不传时设置默认值
                        dynamicObject.set("multi_llm", "kingdee_multi_llm");
                    }
                }
            }
            return dynamicObject;
        } else {
            String errMsg = ResManager.loadKDString("【组合识别器微服务异常】无法找到编码为[", "CombinedClsInfoService_84", "ai-cvp-common", new Object[0]) + clsNumber + ResManager.loadKDString("]的组合识别器", "CombinedClsInfoService_85", "ai-cvp-common", new Object[0]);
            logger.error(errMsg);
            throw new KDBizException(new ErrorCode(String.valueOf(40002),
                    ResManager.loadKDString(errMsg, "CombinedClsInfoService_8", "CombinedClsInfoService_44", new Object[0])));
        }
    }

    /**
     * An empty or null list returns 0 without a call. Otherwise every record whose number is in
     * the list is deleted in one filtered call.
     */
    private static int deleteClsInfosByNumbers(List<String> numbers) {
        if (numbers == null || numbers.isEmpty()) {
            return 0;
        }
        return DeleteServiceHelper.delete("cvp_cls_info", new QFilter[]{new QFilter("number", "in", numbers)});
    }

    /**
     * A null lookup result throws 40002, naming the template number and its kind, such as keyword,
     * preset, custom or extraction scheme.
     */
    private static void validateTempResult(DynamicObject dyo, String tempNumber, String tempType) {
        if (dyo == null) {
            String errMsg = ResManager.loadKDString("【组合识别器微服务异常】无法找到编号为[", "CombinedClsInfoService_86", "ai-cvp-common", new Object[0]) + tempNumber + ResManager.loadKDString("]的", "CombinedClsInfoService_87", "ai-cvp-common", new Object[0]) + tempType + ResManager.loadKDString("模板", "CombinedClsInfoService_88", "ai-cvp-common", new Object[0]);
            logger.error(errMsg);
            throw new KDBizException(new ErrorCode(String.valueOf(40002),
                    ResManager.loadKDString(errMsg, "CombinedClsInfoService_5", "CombinedClsInfoService_48", new Object[0])));
        }
    }

    /**
     * Takes the model list from AiccServiceUtils, adds the fixed default text model marked active,
     * and keeps only active entries keyed by number. Collectors.toMap throws IllegalStateException
     * if two active entries share a number.
     */
    private static Map<String, LlmBaseInfo> getAvaliableAiccLlmMap() {
        List<LlmBaseInfo> aiccLlmList = AiccServiceUtils.getAiccLlmList();
        // 添加默认大模型
        aiccLlmList.add(new LlmBaseInfo("DOUBAO_PRO", ClsCommon.ClsInfo.DEFAULT_LLM_NAME, true));
        return aiccLlmList.stream().filter(LlmBaseInfo::getActive).collect(Collectors.toMap(LlmBaseInfo::getNumber, Function.identity()));
    }

    /**
     * Starts with the fixed default multimodal model, tagged "image_captioning". It then copies
     * from the text-model map every entry that has a tag whose tagKey equals "image_captioning",
     * ignoring case. Since the input map holds only active models, the result does too. For
     * example, a model tagged "IMAGE_CAPTIONING" is included, and one with no tags is skipped.
     */
    private static Map<String, LlmBaseInfo> getAvaliableAiccMultiLlmMap(Map<String, LlmBaseInfo> aiccLlmMap) {
        Map<String, LlmBaseInfo> aiccMultiLlmMap = new HashMap<>(aiccLlmMap.size());
        // 获取默认多模态大模型
        JSONObject defaultMultiLlmJson = new JSONObject();
        defaultMultiLlmJson.put("tagKey", "image_captioning");
        JSONArray jsonArray = new JSONArray();
        jsonArray.add(defaultMultiLlmJson);
        LlmBaseInfo llmBaseInfo = new LlmBaseInfo("kingdee_multi_llm", ClsCommon.ClsInfo.DEFAULT_MULTI_LLM_NAME, true, jsonArray);
        aiccMultiLlmMap.put("kingdee_multi_llm", llmBaseInfo);
        aiccLlmMap.forEach((key, value) -> {
            //标签不为空才包含多模态大模型
            if (value.getModelTags() == null || value.getModelTags().isEmpty()) {
                return;
            }
            JSONArray modelTags = value.getModelTags();
            for (Object modelTag : modelTags) {
                // Each tag is read as a JSONObject with a "tagKey" string. A match puts the entry
                // under its text-map key, and repeated matches just overwrite the same key.
                String tagKey = ((JSONObject) modelTag).getString("tagKey");
                if (tagKey.equalsIgnoreCase("image_captioning")) {
                    aiccMultiLlmMap.put(key, value);
                }
            }
        });
        return aiccMultiLlmMap;
    }
}
