/*
 * Insertion-ordered map, so page keys keep the order in which they were put.
 */
package kd.ai.cvp.entity.ie;

import java.util.LinkedHashMap;

/**
 * @desc: 复杂文档提取或信息提取结果的一页页面信息。算法返回的键原样保留
 */
public class ComplexPageInfo extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
