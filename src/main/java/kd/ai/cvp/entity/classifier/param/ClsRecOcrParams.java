/*
 * Adds the template's algorithm id to the shared single-page recognition parameters inherited from
 * ClsRecParams.
 */
package kd.ai.cvp.entity.classifier.param;

/**
 * 自定义模板识别参数（/template/recognize）
 */
public class ClsRecOcrParams extends ClsRecParams {

    private static final long serialVersionUID = 8815403360712894258L;

    /**
     * 模板的算法id（cvp_template.algoid）
     */
    private String ocrId;

    public String getOcrId() {
        return ocrId;
    }

    public void setOcrId(String ocrId) {
        this.ocrId = ocrId;
    }
}
