/*
 * Immutable image sent to the template designer front end; its base64 content and file name are
 * fixed at construction.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

/**
 * 发给模板设计器前端的图片
 */
public class OcrImage implements Serializable {

    private static final long serialVersionUID = 4408312957006185260L;

    /**
     * 图片 base64
     */
    private String base64;
    /**
     * 图片文件名
     */
    private String name;

    public OcrImage(String base64, String name) {
        this.base64 = base64;
        this.name = name;
    }

    public String getBase64() {
        return base64;
    }

    public String getName() {
        return name;
    }
}
