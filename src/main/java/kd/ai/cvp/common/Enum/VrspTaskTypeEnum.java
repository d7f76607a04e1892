/*
 * Type codes that the complex document extraction algorithm writes into its result, telling
 * layout-analysis output apart from multimodal model output.
 */
package kd.ai.cvp.common.Enum;

/**
 * 复杂文档提取算法结果的类型（结果中的 type）
 */
public enum VrspTaskTypeEnum {
    // 版面解析结果（layoutData）
    CDIE("cdie"),
    // 多模态大模型解析结果（vllmLayoutData）
    CDIE_V2("cdie_v2");

    private String type;

    VrspTaskTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
