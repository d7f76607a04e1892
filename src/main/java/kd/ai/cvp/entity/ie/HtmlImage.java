/*
 * Wraps one image reference of an image layout block; imageName is its only state and starts null.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 图片版面块的图片
 */
public class HtmlImage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String imageName;//图片名称或地址

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
}
