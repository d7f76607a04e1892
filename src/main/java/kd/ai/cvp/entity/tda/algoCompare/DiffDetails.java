package kd.ai.cvp.entity.tda.algoCompare;

import java.util.LinkedHashMap;

/**
 * @desc: 一条差异明细。项目内不读取其中字段，算法返回的键原样保留并转给前端
 */
public class DiffDetails extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 175351219310628536L;
}
