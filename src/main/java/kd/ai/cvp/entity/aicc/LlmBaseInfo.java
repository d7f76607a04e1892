/*
 * Holds one large-model entry: its code, name, availability flag and an optional tag array. Values
 * are set only through the two constructors, because there are no setters.
 */
package kd.ai.cvp.entity.aicc;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;

/**
 * @desc: AICC 大模型基础信息（AiccService#getLlmList 的一项）
 */
public class LlmBaseInfo implements Serializable {

    private static final long serialVersionUID = 1779365326986193423L;

    private String number; //大模型编码
    private String name; //大模型名称
    private boolean active; //是否可用
    private JSONArray modelTags; //模型标签，元素含 tagKey，如 image_captioning 表示多模态

    /**
     * Leaves modelTags null, so anyone reading getModelTags must handle null.
     */
    public LlmBaseInfo(String number, String name, boolean active) {
        this.number = number;
        this.name = name;
        this.active = active;
    }

    public LlmBaseInfo(String number, String name, boolean active, JSONArray modelTags) {
        this.number = number;
        this.name = name;
        this.active = active;
        this.modelTags = modelTags;
    }

    public String getNumber() {
        return number;
    }

    public boolean getActive() {
        return active;
    }

    /**
     * Returns the stored array itself, so a change made through it is seen by every holder of this
     * object.
     */
    public JSONArray getModelTags() {
        return modelTags;
    }
}
