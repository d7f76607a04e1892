/*
 * Codes "1" and "2" choose whether classification uses a text LLM or a multimodal model.
 */
package kd.ai.cvp.common.Enum;

/**
 * 分类服务类型
 */
public enum ClsType {
    // llm的分类
    LLM("1"),

    // 多模态大模型的分类
    MULTI_LLM("2");

    private String type;

    ClsType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
