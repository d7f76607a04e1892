package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The field mapping of one plan in a relate config (cvp_ie_relateconfig.relateconfig, keyed by
 * plan id): a list of maps from extraction field to business field.
 */
public class TieRelateConfigField implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Map<String, String>> value;//字段映射

    public List<Map<String, String>> getValue() {
        return value;
    }

    public void setValue(List<Map<String, String>> value) {
        this.value = value;
    }
}
