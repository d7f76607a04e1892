/*
 * One candidate reply from the model's chat result, pairing the reply message with the reason
 * generation ended.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

/**
 * 自研大模型对话结果中的一个候选回答（choices 中的一项）
 */
public class Choice implements Serializable {

    private static final long serialVersionUID = -2740653155216376504L;

    /**
     * 模型回复的消息
     */
    private KDLLMMessage message;
    /**
     * 结束原因，"stop" 表示正常结束（JSON 键 finish_reason）
     */
    private String finish_reason;

    public KDLLMMessage getMessage() {
        return message;
    }

    public void setMessage(KDLLMMessage message) {
        this.message = message;
    }

    /**
     * The accessors keep the underscore, so the property name derived from them matches the JSON
     * key exactly.
     */
    public String getFinish_reason() {
        return finish_reason;
    }

    public void setFinish_reason(String finish_reason) {
        this.finish_reason = finish_reason;
    }
}
