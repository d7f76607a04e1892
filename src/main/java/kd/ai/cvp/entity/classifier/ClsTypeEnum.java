/*
 * Maps each classification method to its stored code, read back through getType; the codes run
 * from 1 to 3.
 */
package kd.ai.cvp.entity.classifier;

/**
 * 组合识别器分类方式（cvp_cls_info.classifier_method）
 */
public enum ClsTypeEnum {

    /**
     * The codes are those of ClsCommon.ClsInfo.CLS_METHOD_KEYWORD, _PICTURE and _LLM.
     */
    KEY_WORDS("1"),  //关键词分类
    PICTURE("2"),    //图片分类
    LLM("3");        //大模型分类

    private String type;

    ClsTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
