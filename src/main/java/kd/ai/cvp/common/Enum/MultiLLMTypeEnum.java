/*
 * Type strings "image_url" and "text" that name the two content kinds, image and text, used with a
 * multimodal model.
 */
package kd.ai.cvp.common.Enum;

/**
 * 多模态常用类型。文字、图片
 */
public enum MultiLLMTypeEnum {
    IMAGE_URL("image_url"),
    TEXT("text");
    private String type;

    MultiLLMTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
