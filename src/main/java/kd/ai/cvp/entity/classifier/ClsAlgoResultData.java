/*
 * Holds one classification run's per-image outcomes in two lists, each entry a nested
 * ClassifierInfo. Both lists are created empty and handed out by reference, so callers fill them
 * through the getters, while the setters replace them outright. ClassifierInfo carries the file
 * id, the matched template's id, code and algorithm id, a nullable confidence, and an error code
 * with its description.
 */
package kd.ai.cvp.entity.classifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 分类算法返回的分类数据：每张图片一条，匹配到模板的在 clsSuccess，未匹配的在 clsFailure
 */
public class ClsAlgoResultData implements Serializable {

    private static final long serialVersionUID = -1893356042715530986L;

    /**
     * Both lists start empty, so callers can add to them on a new instance.
     */
    private List<ClassifierInfo> clsSuccess = new ArrayList<>();

    private List<ClassifierInfo> clsFailure = new ArrayList<>();

    public List<ClassifierInfo> getClsSuccess() {
        return clsSuccess;
    }

    /**
     * Replaces the list itself; passing null makes a later getClsSuccess().add throw
     * NullPointerException, and the same holds for setClsFailure.
     */
    public void setClsSuccess(List<ClassifierInfo> clsSuccess) {
        this.clsSuccess = clsSuccess;
    }

    public List<ClassifierInfo> getClsFailure() {
        return clsFailure;
    }

    public void setClsFailure(List<ClassifierInfo> clsFailure) {
        this.clsFailure = clsFailure;
    }

    /**
     * 单张图片的分类结果
     */
    public static class ClassifierInfo implements Serializable {

        private static final long serialVersionUID = 5263347410078129440L;

        /**
         * 图片id（上传分片的文件名，不含后缀）
         */
        private String fileId;
        /**
         * 匹配到的模板id
         */
        private String tId;
        /**
         * 匹配到的模板编码，未匹配时为空
         */
        private String templateNum;
        /**
         * 模板的算法id
         */
        private String ocrId;
        /**
         * 置信度
         */
        private Double confidence;
        /**
         * 错误代码，0表示成功
         */
        private int errorCode;
        /**
         * 描述（失败原因）
         */
        private String description;

        /**
         * Leaves every field at its default: null strings, null confidence and errorCode 0, which
         * reads as success.
         */
        public ClassifierInfo() {
        }

        /**
         * Builds a failure entry from only the file id, an error code and a reason; the template
         * id, code, algorithm id and confidence stay null.
         */
        public ClassifierInfo(String fileId, int errorCode, String description) {
            this.fileId = fileId;
            this.errorCode = errorCode;
            this.description = description;
        }

        public String getFileId() {
            return fileId;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        /**
         * Callers read the template id both as getTId and as gettId; the two return the same
         * field.
         */
        public String getTId() {
            return tId;
        }

        public String gettId() {
            return tId;
        }

        /**
         * The only setter for tId, so both getTId and gettId return whatever was set here.
         */
        public void setTId(String tId) {
            this.tId = tId;
        }

        public String getTemplateNum() {
            return templateNum;
        }

        public void setTemplateNum(String templateNum) {
            this.templateNum = templateNum;
        }

        public String getOcrId() {
            return ocrId;
        }

        public void setOcrId(String ocrId) {
            this.ocrId = ocrId;
        }

        /**
         * Confidence is a boxed Double and stays null when unset, so unboxing it without a null
         * check throws.
         */
        public Double getConfidence() {
            return confidence;
        }

        public void setConfidence(Double confidence) {
            this.confidence = confidence;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}
