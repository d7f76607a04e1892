/*
 * Result of checking and saving one uploaded classification file, returned per file. It carries
 * the front end's fileKey back so each result can be matched to its upload, together with the
 * saved id or the reason the check failed.
 */
package kd.ai.cvp.entity.classifier;

import java.io.Serializable;

/**
 * 分类文件校验、保存结果
 */
public class ClsFileInfoVO implements Serializable {

    private static final long serialVersionUID = -5520981734400673218L;

    /**
     * 前端文件标识，取自 ClsPreviewVO
     */
    private String fileKey;
    private String url;
    /**
     * 保存后的分类文件id（cvp_cls_file 主键），校验失败时为空
     */
    private String fileId;
    /**
     * previewUrl is kept apart from url; nothing in this class derives one from the other.
     */
    private String previewUrl;
    /**
     * 校验失败信息，为空表示通过
     */
    private String errMsg;

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
