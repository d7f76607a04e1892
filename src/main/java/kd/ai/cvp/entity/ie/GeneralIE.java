package kd.ai.cvp.entity.ie;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Common (non-LLM) extraction result: field number to the values found for it, the same shape
 * as the LLM result's llmInfo. It is a map because the keys are the plan's field numbers; the
 * result check reads every value as an array of values that may carry "indexNew".
 */
public class GeneralIE extends LinkedHashMap<String, List<GeneralIEResult.Dict>> {

    private static final long serialVersionUID = 1L;
}
