/*
 * Holds the reference image, the only initial data the template designer receives, in an immutable
 * wrapper.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

/**
 * 模板设计器前端的初始数据：只有参照图片
 */
public class OcrTempReferenVO implements Serializable {

    private static final long serialVersionUID = -2398466012775931520L;

    private OcrImage image;

    public OcrTempReferenVO(OcrImage image) {
        this.image = image;
    }

    public OcrImage getImage() {
        return image;
    }
}
