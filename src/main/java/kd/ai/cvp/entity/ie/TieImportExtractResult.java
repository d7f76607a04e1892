/*
 * Wraps one string value to be written into a business bill field; it is the value type of the
 * import maps in TieImportExtractVO.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 导入业务单据的一个提取值
 */
public class TieImportExtractResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;//字段值

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
