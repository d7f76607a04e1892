/*
 * Short serializable summary of a combined recognizer, with its numeric id, code and name. It is
 * built either empty or through the three-argument constructor.
 */
package kd.ai.cvp.entity.classifier;

import java.io.Serializable;

public class CombinedClsInfoVO implements Serializable {

    /**
     * Fixed serialVersionUID, so compatible class changes do not break reading earlier serialized
     * summaries.
     */
    private static final long serialVersionUID = 7791251154644506021L;

    /**
     * A boxed Long, so it stays null when the no-argument constructor is used.
     */
    private Long clsId;
    private String clsNumber;
    private String clsName;

    public CombinedClsInfoVO() {
    }

    public CombinedClsInfoVO(Long clsId, String clsNumber, String clsName) {
        this.clsId = clsId;
        this.clsNumber = clsNumber;
        this.clsName = clsName;
    }

    public Long getClsId() {
        return clsId;
    }

    public void setClsId(Long clsId) {
        this.clsId = clsId;
    }

    public String getClsNumber() {
        return clsNumber;
    }

    public void setClsNumber(String clsNumber) {
        this.clsNumber = clsNumber;
    }

    public String getClsName() {
        return clsName;
    }

    public void setClsName(String clsName) {
        this.clsName = clsName;
    }
}
