/*
 * Carries four values together: a list of IeLLMExtractResultVO, an ieMouldId, a clsTypeName and an
 * llmSeq list of ExtractSeq, which match four TieResult fields by name and type.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

public class MultiplePlanResult implements Serializable {

    private List<IeLLMExtractResultVO> llmDatas;

    private String ieMouldId;

    private String clsTypeName;

    /**
     * Starts null, unlike TieResult's llmSeq, which starts as an empty list, so code moving values
     * between the two must handle null.
     */
    private List<ExtractSeq> llmSeq;

    public List<IeLLMExtractResultVO> getLlmDatas() {
        return llmDatas;
    }

    public void setLlmDatas(List<IeLLMExtractResultVO> llmDatas) {
        this.llmDatas = llmDatas;
    }

    public String getIeMouldId() {
        return ieMouldId;
    }

    public void setIeMouldId(String ieMouldId) {
        this.ieMouldId = ieMouldId;
    }

    public String getClsTypeName() {
        return clsTypeName;
    }

    public void setClsTypeName(String clsTypeName) {
        this.clsTypeName = clsTypeName;
    }

    public List<ExtractSeq> getLlmSeq() {
        return llmSeq;
    }

    public void setLlmSeq(List<ExtractSeq> llmSeq) {
        this.llmSeq = llmSeq;
    }


}
