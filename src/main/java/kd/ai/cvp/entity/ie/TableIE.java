package kd.ai.cvp.entity.ie;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Common (non-LLM) table extraction result: table number to its rows, each row column number to
 * value, the same shape as the LLM result's llmTableInfo.
 */
public class TableIE extends LinkedHashMap<String, List<Map<String, GeneralIEResult.Dict>>> {

    private static final long serialVersionUID = 1L;
}
