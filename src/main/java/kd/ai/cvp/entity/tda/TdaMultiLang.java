/*
 * Collects the localized texts for document difference analysis: validation messages for plan
 * requests and three display labels for difference filters. Each public field is filled when an
 * instance is created, by calling ResManager.loadKDString with Chinese default text, a resource
 * key and the fixed application id. The strings are therefore resolved at construction, and a new
 * instance is needed to load them again.
 */
package kd.ai.cvp.entity.tda;

import kd.bos.dataentity.resource.ResManager;

/**
 *@desc: 多语言配置
 */
public class TdaMultiLang {
    /**
     * This is the same application id that LicenseApiInfoVO passes for its parameter-error
     * message.
     */
    private static final String APPID = "ai-cvp-common";

    public String TdaValidateJsonFormatError = LoadKDString("json参数格式错误，请检查后重试。", "TdaMultiLang_17");
    public String TdaValidateNotFoundDataByNumber = LoadKDString("差异分析方案请求编码找不到数据", "TdaMultiLang_04");
    public String TdaValidateNoCVPAuthority = LoadKDString("用户没有接口调用权限，请检查权限配置。", "TdaMultiLang_01");
    public String TdaValidateNameIsEmpty = LoadKDString("参数name名称为空", "TdaMultiLang_06");
    public String TdaValidateNumberExist = LoadKDString("参数number编码已存在", "TdaMultiLang_05");
    public String TdaValidateDefaultBusinessObjectNumberExistData = LoadKDString("参数businessObjectNumber业务对象编码默认值cvp_template已存在差异方案数据。", "TdaMultiLang_16");
    public String TdaValidateNumberIsEmpty = LoadKDString("参数number编码为空", "TdaMultiLang_03");
    public String TdaValidateBusinessObjectNumberIsEmpty = LoadKDString("参数businessObjectNumber业务对象编码不能为空。", "TdaMultiLang_15");
    public String TdaValidateBusinessObjectNumberNotExist = LoadKDString("参数businessObjectNumber业务对象编码在系统中不存在。", "TdaMultiLang_07");
    public String TdaValidateBusinessObjectNumberExistData = LoadKDString("参数businessObjectNumber业务对象编码已存在差异方案数据。", "TdaMultiLang_14");
    public String TdaValidateFieldIsAorB = LoadKDString("参数field文档类型只能是A或B。", "TdaMultiLang_08");
    public String TdaValidateIsSysIs1or0 = LoadKDString("参数isSys是否系统文档类型取值只能为1或0", "TdaMultiLang_09");
    public String TdaValidateSupportEntityIs1or0 = LoadKDString("参数supportEntity是否支持实体文档类型取值只能为1或0", "TdaMultiLang_10");
    public String TdaValidateShowLevel2Is1or0 = LoadKDString("参数showLevel2是否显示二级要素取值只能为1或0", "TdaMultiLang_11");
    public String TdaValidateEntryEntityIsNotStandardJson = LoadKDString("参数entryEntity不是标准的json", "TdaMultiLang_12");
    public String TdaValidateMulignoreIs1or2or3 = LoadKDString("参数mulignore取值只能为1或2或3的组合，多个用,隔开", "TdaMultiLang_13");

    public String ShowNameTotal = LoadKDString("全部", "TdaMultiLang_18");
    public String ShowNameEntityDiff = LoadKDString("要素差异", "TdaMultiLang_19");
    public String ShowNameCommonDiff = LoadKDString("普通差异", "TdaMultiLang_20");

    /**
     * The instance field initializers call this helper; APPID is a static compile-time constant,
     * so it is already set when they run. The empty argument array means no placeholders are
     * filled in.
     */
    private String LoadKDString(String description, String resourceID) {
        return ResManager.loadKDString(description, resourceID, APPID, new Object[0]);
    }
}
