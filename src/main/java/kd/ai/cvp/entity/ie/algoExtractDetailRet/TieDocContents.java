/*
 * Stores one full-text parse result as string keys mapped to raw values, keeping the order in
 * which keys were added.
 */
package kd.ai.cvp.entity.ie.algoExtractDetailRet;

import java.util.LinkedHashMap;

/**
 * @desc: 信息提取任务的一条全文解析结果。算法返回的键原样保留
 */
public class TieDocContents extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
