/*
 * Describes a template's recognition area as a list of Table field definitions, held in a mutable
 * bean with no logic.
 */
package kd.ai.cvp.entity.template;

import java.io.Serializable;
import java.util.List;

/**
 * 模板的识别区域定义
 */
public class DistinguishPos implements Serializable {

    private static final long serialVersionUID = 5532618690450277306L;

    /**
     * 模板字段（表格）定义
     */
    private List<Table> table;

    public List<Table> getTable() {
        return table;
    }

    public void setTable(List<Table> table) {
        this.table = table;
    }
}
