/*
 * Holds the image part of a multimodal chat message: its address and an optional detail level.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 多模态对话消息中的图片地址
 */
public class MultiImageUrlVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String url;//图片地址
    /**
     * Detail level (see MultiDetailEnum); left null for the in-house model, so it is not sent.
     */
    private String detail;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns null when no detail was set, so callers must allow for it to be absent.
     */
    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
