/*
 * Holds a plan's mapping between extracted fields and business fields as a list of string maps;
 * this class does not fix the keys inside each map.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 方案的字段映射配置（提取字段对应业务字段）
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
