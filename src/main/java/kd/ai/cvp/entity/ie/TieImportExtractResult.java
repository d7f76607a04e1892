package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * One extracted value the page sends for import into the business bill.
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
