/*
 * Pairs a template name with an ieMouldId string, both null until set; ieMouldId matches the field
 * of that name in TieResult and MultiplePlanResult.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

public class MultipleClsName2Id implements Serializable {

    private String templateName;

    private String ieMouldId;

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getIeMouldId() {
        return ieMouldId;
    }

    public void setIeMouldId(String ieMouldId) {
        this.ieMouldId = ieMouldId;
    }
}
