/*
 * Lists the two ways a template plan can extract data: a multimodal model, or document parsing
 * followed by a text LLM. Each way has a localized label and a stored code.
 */
package kd.ai.cvp.common.Enum;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum MouldPlanExtractWay {
    //--- AI智能抽取-模板方案的提取方式

    //多模态大模型提取
    MUTIL_MODEL_EXTRACT(new MultiLangEnumBridge("多模态大模型提取", "MouldPlanExtractWay_0", "ai-cvp-common"),"multi_model_extract"),
    //文档解析+文本大模型提取
    LLM_EXTRACT(new MultiLangEnumBridge("文档解析+文本大模型提取", "MouldPlanExtractWay_1", "ai-cvp-common"),"llm_extract");

    private MultiLangEnumBridge name;

    private String value;

    MouldPlanExtractWay(MultiLangEnumBridge bridge,String value) {
         this.name = bridge;
         this.value = value;
    }

    /**
     * Resolves the label through the bridge on each call.
     */
    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }

    /**
     * Changes the code on the shared constant for every user of it.
     */
    public void setValue(String value) {
        this.value = value;
    }
}
