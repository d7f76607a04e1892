/*
 * Holds a large-model extraction result in two maps: plain fields keyed by field code to a list of
 * values, and tables keyed by table code to rows.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 大模型提取结果：普通字段及表格字段
 */
public class IeLLMExtractResultVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 字段编码 -> 提取值
     */
    private Map<String, List<GeneralIEResult.Dict>> llmInfo;
    /**
     * 表编码 -> 行（列编码 -> 提取值）
     */
    private Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTableInfo;

    public Map<String, List<GeneralIEResult.Dict>> getLlmInfo() {
        return llmInfo;
    }

    public void setLlmInfo(Map<String, List<GeneralIEResult.Dict>> llmInfo) {
        this.llmInfo = llmInfo;
    }

    /**
     * Each row maps a column code to a single Dict, while a plain field may carry several values
     * per code.
     */
    public Map<String, List<Map<String, GeneralIEResult.Dict>>> getLlmTableInfo() {
        return llmTableInfo;
    }

    public void setLlmTableInfo(Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTableInfo) {
        this.llmTableInfo = llmTableInfo;
    }
}
