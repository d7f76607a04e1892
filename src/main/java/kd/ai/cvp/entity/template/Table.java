/*
 * A template designer field held as an ordered map of property names to values.
 */
package kd.ai.cvp.entity.template;

import java.util.LinkedHashMap;

/**
 * 模板设计器中定义的一个字段（表格）
 */
public class Table extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 8162046953328801471L;
}
