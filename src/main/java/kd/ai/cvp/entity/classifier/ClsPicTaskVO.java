/*
 * Serializable record for one page image in a classification task. It holds the image's cloud file
 * id and path, its page number, its status and progress text, the recognition result, the assigned
 * category, the matched template's name and id, and the image itself as base64 text.
 */
package kd.ai.cvp.entity.classifier;

import java.io.Serializable;

public class ClsPicTaskVO implements Serializable {
    private String picFileId; //云文件对象
    private String picUrl; //文件路径
    /**
     * A primitive int, so a page that was never set reads as 0.
     */
    private int pageNum; //页码
    /**
     * Status and progress are free strings, and nothing here limits their values.
     */
    private String picStatus; // 任务状态
    private String picProgress; //任务进度
    /**
     * The result is kept as a String, so any structure inside it is not parsed or checked by this
     * class.
     */
    private String recResult; //识别结果
    private String picClassifyName; //图片类别
    private String picTemplateName;//识别模板
    /**
     * The template id and name are stored separately. Setting one does not update the other.
     */
    private String picTemplateId;//模板id
    /**
     * Holds the whole image as text, so this object's size grows with the image and the full
     * string is written whenever the object is serialized.
     */
    private String picBase64;//图片base64


    public String getPicFileId() {
        return picFileId;
    }

    public void setPicFileId(String picFileId) {
        this.picFileId = picFileId;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public String getPicStatus() {
        return picStatus;
    }

    public void setPicStatus(String picStatus) {
        this.picStatus = picStatus;
    }

    public String getPicProgress() {
        return picProgress;
    }

    public void setPicProgress(String picProgress) {
        this.picProgress = picProgress;
    }

    public String getRecResult() {
        return recResult;
    }

    public void setRecResult(String recResult) {
        this.recResult = recResult;
    }

    public String getPicClassifyName() {
        return picClassifyName;
    }

    public void setPicClassifyName(String picClassifyName) {
        this.picClassifyName = picClassifyName;
    }

    public String getPicTemplateName() {
        return picTemplateName;
    }

    public void setPicTemplateName(String picTemplateName) {
        this.picTemplateName = picTemplateName;
    }

    public String getPicTemplateId() {
        return picTemplateId;
    }

    public void setPicTemplateId(String picTemplateId) {
        this.picTemplateId = picTemplateId;
    }

    public String getPicBase64() {
        return picBase64;
    }

    public void setPicBase64(String picBase64) {
        this.picBase64 = picBase64;
    }
}
