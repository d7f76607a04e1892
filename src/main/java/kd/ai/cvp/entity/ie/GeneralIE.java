/*
 * Maps each field code to its list of extracted values, in insertion order since it is a
 * LinkedHashMap.
 */
package kd.ai.cvp.entity.ie;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * 通用提取结果：字段编码对应提取值
 */
public class GeneralIE extends LinkedHashMap<String, List<GeneralIEResult.Dict>> {

    private static final long serialVersionUID = 1L;
}
