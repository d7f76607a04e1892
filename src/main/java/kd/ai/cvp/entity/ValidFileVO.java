/*
 * Serializable holder of three strings that describe one file to be checked: its address, its name
 * and the kind of check requested. All three start null, and no accessor validates or normalizes
 * them.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

/**
 * 前端发起的文件校验参数
 */
public class ValidFileVO implements Serializable {

    private static final long serialVersionUID = -7309263018468124330L;

    /**
     * 文件地址
     */
    private String url;
    private String fileName;
    /**
     * 校验类型
     */
    private String type;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
