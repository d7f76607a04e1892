/*
 * Groups recognizable file suffixes into an image category and a PDF category, each held as one
 * comma-separated lowercase string.
 */
package kd.ai.cvp.common.Enum;

/**
 * 识别文件类型：图片与pdf的后缀
 */
public enum DistingushComFileTypeEnum {
    // 图片，多个后缀以逗号隔开
    IMAGE("jpg,jpeg,png,bmp"),
    // pdf
    PDF("pdf");

    private String vlaue;

    DistingushComFileTypeEnum(String vlaue) {
        this.vlaue = vlaue;
    }

    public String getVlaue() {
        return vlaue;
    }
}
