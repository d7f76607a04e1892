package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * An image of a figure block. imageName holds the algorithm server's image path until the poller
 * replaces it with the stored image's URL.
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
