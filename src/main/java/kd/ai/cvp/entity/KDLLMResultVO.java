/*
 * Deserialization target for the model chat completion response. Every field is settable, so a
 * JSON parser can fill it and the id can be rewritten afterwards.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 自研大模型对话接口（/infoextract/v1/chat/completions）返回结果
 */
public class KDLLMResultVO implements Serializable {

    private static final long serialVersionUID = 3467217846523190842L;

    /**
     * 结果id，回调前替换为任务id
     */
    private String id;
    /**
     * 结果对象类型，如 chat.completion
     */
    private String object;
    /**
     * 创建时间（秒级时间戳）
     */
    private long created;
    /**
     * 模型名称
     */
    private String model;
    /**
     * 候选回答
     */
    private List<Choice> choices;
    /**
     * token 用量，原样带回
     */
    private Map<String, Object> usage;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public long getCreated() {
        return created;
    }

    /**
     * Primitive long, so it stays 0 if the response omits the timestamp.
     */
    public void setCreated(long created) {
        this.created = created;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * The reply text sits inside each Choice's message content, not at the top level of this
     * object, so read it through the choices list.
     */
    public List<Choice> getChoices() {
        return choices;
    }

    public void setChoices(List<Choice> choices) {
        this.choices = choices;
    }

    public Map<String, Object> getUsage() {
        return usage;
    }

    /**
     * Kept as an untyped map so that any usage counters the model reports pass through unchanged.
     */
    public void setUsage(Map<String, Object> usage) {
        this.usage = usage;
    }
}
