/*
 * Represents one content item of a multimodal message; type tells whether text or image_url is the
 * part that carries data.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 多模态对话消息内容（文本或图片）
 */
public class MultiModelParamVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;//类型，见 MultiLLMTypeEnum
    private String text;//文本
    /**
     * The snake_case name gives the accessors getImage_url and setImage_url, so the serialized key
     * stays image_url.
     */
    private MultiImageUrlVO image_url;//图片

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public MultiImageUrlVO getImage_url() {
        return image_url;
    }

    public void setImage_url(MultiImageUrlVO image_url) {
        this.image_url = image_url;
    }
}
