/*
 * Holds only the text content of one model chat message; other message fields in the JSON are not
 * mapped.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

/**
 * 自研大模型对话消息
 */
public class KDLLMMessage implements Serializable {

    private static final long serialVersionUID = 6198230671538090321L;

    /**
     * 消息内容
     */
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
