/*
 * Maps each table code to its rows, each row mapping a column code to one value, kept in insertion
 * order.
 */
package kd.ai.cvp.entity.ie;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 通用表格提取结果：表格编码对应行数据
 */
public class TableIE extends LinkedHashMap<String, List<Map<String, GeneralIEResult.Dict>>> {

    private static final long serialVersionUID = 1L;
}
