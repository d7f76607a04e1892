/*
 * Describes one file awaiting classification as sent for preview: its address, size, suffix, name,
 * and a front-end key that is returned unchanged. Every field is a plain string, including the
 * size, so any numeric check or conversion of fileSize happens outside this class.
 */
package kd.ai.cvp.entity.classifier;

import java.io.Serializable;

/**
 * 待分类文件信息（上传预览时保存为 cvp_cls_file）
 */
public class ClsPreviewVO implements Serializable {

    private static final long serialVersionUID = 7410035683392104716L;

    /**
     * 文件地址
     */
    private String url;
    /**
     * 文件大小（字节数文本）
     */
    private String fileSize;
    /**
     * 文件后缀
     */
    private String fileType;
    private String fileName;
    /**
     * 前端文件标识，原样带回
     */
    private String fileKey;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }
}
