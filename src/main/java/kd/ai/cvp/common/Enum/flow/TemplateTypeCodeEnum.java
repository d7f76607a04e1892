/*
 * Links a template category code to two form ids: one for the template form and one for its
 * related-information form. getEnumByCode resolves a category string to one of the two constants.
 */
package kd.ai.cvp.common.Enum.flow;

/**
 * 模板代码类型映射实体
 */
public enum TemplateTypeCodeEnum {

    /**
     * 影像OCR模板
     */
    OCR_TEMPLATE("preset,custom", "cvp_template", "cvp_plan"),

    /**
     * 智能填报模板
     */
    IE_PLAN("ie", "cvp_ie_mouldplan", "cvp_ie_relateconfig");

    /**
     * 模板分类代码
     */
    private String code;

    /**
     * 模板表单id
     */
    private String formid;

    /**
     * 关联信息表单id
     */
    private String relateFormid;

    TemplateTypeCodeEnum(String code, String formid,String relateFormid) {
        this.code = code;
        this.formid = formid;
        this.relateFormid = relateFormid;
    }

    public String getCode() {
        return code;
    }

    public String getFormid() {
        return formid;
    }

    public String getRelateFormid() {
        return relateFormid;
    }

    public static TemplateTypeCodeEnum getEnumByCode(String code) {
        for (TemplateTypeCodeEnum templateTypeCodeEnum :  TemplateTypeCodeEnum.values()) {
            // A substring test on the comma-joined codes: "preset" or "custom" give OCR_TEMPLATE
            // and "ie" gives IE_PLAN, but a fragment such as "e" also matches OCR_TEMPLATE because
            // it is checked first; null throws.
            if (templateTypeCodeEnum.getCode().contains(code)){
                return templateTypeCodeEnum;}
        }
        return null;
    }
}
