/*
 * Adds, for a preset template, the algorithm endpoint path and the field-mapping enum to the
 * shared recognition parameters. clazz holds the Class object of a PersetEnum subtype, not a
 * single constant.
 */
package kd.ai.cvp.entity.classifier.param;

import kd.ai.cvp.common.Enum.perset.PersetEnum;

/**
 * 预置模板识别参数
 */
public class ClsRecPreParams extends ClsRecParams {

    private static final long serialVersionUID = -6658104627306919523L;

    /**
     * 预置算法接口路径，如 /presetocr/idcard/recognize
     */
    private String api;
    /**
     * 预置模板的字段映射枚举，身份证按它区分正反面
     */
    private Class<? extends PersetEnum> clazz;

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public Class<? extends PersetEnum> getClazz() {
        return clazz;
    }

    public void setClazz(Class<? extends PersetEnum> clazz) {
        this.clazz = clazz;
    }
}
