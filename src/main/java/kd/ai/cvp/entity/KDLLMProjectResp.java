/*
 * Callback payload for one model task. It combines the task's status fields with the fields of the
 * model's chat result in a single flat bean. status, errorCode and stream are strings rather than
 * numbers or booleans, so callers compare them as text, such as "0" for errorCode or "true" for
 * stream. Every field is set through setters, so any field the sender omits keeps its default.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 自研大模型任务回调内容：任务状态加上模型返回结果
 */
public class KDLLMProjectResp implements Serializable {

    private static final long serialVersionUID = -8350917312869026187L;

    /**
     * 任务状态：success 或 error
     */
    private String status;
    /**
     * 错误代码，"0" 表示成功
     */
    private String errorCode;
    /**
     * 提示信息
     */
    private String meesage;
    /**
     * 是否流式返回，"true"/"false"
     */
    private String stream;
    /**
     * 任务id
     */
    private String id;
    /**
     * Token usage passed through as an untyped map, with no fixed keys.
     */
    private Map<String, Object> usage;
    private String model;
    /**
     * Result object type from the model response, kept as plain text.
     */
    private String object;
    /**
     * Primitive long, so it reads 0 when the payload has no creation time.
     */
    private long created;
    /**
     * Candidate replies; this stays null when the payload carries none, so null-check it before
     * reading.
     */
    private List<Choice> choices;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMeesage() {
        return meesage;
    }

    public void setMeesage(String meesage) {
        this.meesage = meesage;
    }

    public String getStream() {
        return stream;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, Object> getUsage() {
        return usage;
    }

    public void setUsage(Map<String, Object> usage) {
        this.usage = usage;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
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

    public void setCreated(long created) {
        this.created = created;
    }

    public List<Choice> getChoices() {
        return choices;
    }

    public void setChoices(List<Choice> choices) {
        this.choices = choices;
    }
}
