/*
 * One difference record kept as an ordered string-keyed map, so whatever keys a record has are
 * held in insertion order.
 */
package kd.ai.cvp.entity.tda.algoCompare;

import java.util.LinkedHashMap;

/**
 * @desc: 一条差异明细
 */
public class DiffDetails extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 175351219310628536L;
}
