/*
 * Describes one sub-template sent to the classifier: template id, algorithm id, code and keyword
 * array. All four are set once by the constructor and exposed only through getters.
 */
package kd.ai.cvp.entity.classifier;

import java.io.Serializable;

/**
 * 组合识别器中一个子模板的分类信息，以 JSON（acrInfos）发给分类算法
 */
public class ClsInfo implements Serializable {

    private static final long serialVersionUID = -3170829346514207765L;

    /**
     * 模板id（cvp_template 主键）
     */
    private String tId;
    /**
     * 模板的算法id（cvp_template.algoid）
     */
    private String ocrId;
    /**
     * 模板编码
     */
    private String templateNum;
    /**
     * 分类关键词
     */
    private String[] keywords;

    public ClsInfo(String tId, String ocrId, String templateNum, String[] keywords) {
        this.tId = tId;
        this.ocrId = ocrId;
        this.templateNum = templateNum;
        this.keywords = keywords;
    }

    public String gettId() {
        return tId;
    }

    public String getOcrId() {
        return ocrId;
    }

    public String getTemplateNum() {
        return templateNum;
    }

    /**
     * Returns the array itself, so an edit by a caller changes the keywords of this object.
     */
    public String[] getKeywords() {
        return keywords;
    }
}
