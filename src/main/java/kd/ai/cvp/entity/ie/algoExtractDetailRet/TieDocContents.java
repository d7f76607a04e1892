package kd.ai.cvp.entity.ie.algoExtractDetailRet;

import java.io.Serializable;

/**
 * One entry of the full parse result of an extraction task (TieExtractData.tieDocContents). The
 * code only clears the list, so no member is declared.
 */
public class TieDocContents implements Serializable {

    private static final long serialVersionUID = 1L;
}
