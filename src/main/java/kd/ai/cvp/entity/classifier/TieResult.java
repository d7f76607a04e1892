/*
 * Gathers several kinds of extraction output in one Serializable holder: two ExtractSeq lists, a
 * GeneralIE and a TableIE, two llm maps keyed by String, a list of IeLLMExtractResultVO, and the
 * ieMouldId and clsTypeName strings. State is plain fields with getters and setters; no method
 * links or checks one field against another.
 */
package kd.ai.cvp.entity.classifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.entity.ie.ExtractSeq;
import kd.ai.cvp.entity.ie.GeneralIE;
import kd.ai.cvp.entity.ie.GeneralIEResult;
import kd.ai.cvp.entity.ie.IeLLMExtractResultVO;
import kd.ai.cvp.entity.ie.TableIE;

public class TieResult implements Serializable {


    /**
     * extractSeq and llmSeq start as empty ArrayLists, so a fresh instance can be appended to at
     * once; passing null to their setters removes that guarantee.
     */
    private List<ExtractSeq> extractSeq = new ArrayList<>();


    private List<ExtractSeq> llmSeq = new ArrayList<>();

    private GeneralIE tieInfo;

    private TableIE tieTableInfo;

    /**
     * Maps each String key to a list of GeneralIEResult.Dict entries; it starts null, unlike the
     * two sequence lists.
     */
    private Map<String, List<GeneralIEResult.Dict>> llmInfo;

    /**
     * One level deeper than llmInfo: each key maps to a list of rows, and each row maps a String
     * to one GeneralIEResult.Dict.
     */
    private Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTableInfo;

    /**
     * This field, ieMouldId, clsTypeName and llmSeq match the fields of MultiplePlanResult by name
     * and type.
     */
    private List<IeLLMExtractResultVO> llmDatas;

    private String ieMouldId;

    private String clsTypeName;

    public List<ExtractSeq> getExtractSeq() {
        return extractSeq;
    }

    public void setExtractSeq(List<ExtractSeq> extractSeq) {
        this.extractSeq = extractSeq;
    }

    public List<ExtractSeq> getLlmSeq() {
        return llmSeq;
    }

    public void setLlmSeq(List<ExtractSeq> llmSeq) {
        this.llmSeq = llmSeq;
    }

    public GeneralIE getTieInfo() {
        return tieInfo;
    }

    public void setTieInfo(GeneralIE tieInfo) {
        this.tieInfo = tieInfo;
    }

    public TableIE getTieTableInfo() {
        return tieTableInfo;
    }

    public void setTieTableInfo(TableIE tieTableInfo) {
        this.tieTableInfo = tieTableInfo;
    }

    public Map<String, List<GeneralIEResult.Dict>> getLlmInfo() {
        return llmInfo;
    }

    public void setLlmInfo(Map<String, List<GeneralIEResult.Dict>> llmInfo) {
        this.llmInfo = llmInfo;
    }

    public Map<String, List<Map<String, GeneralIEResult.Dict>>> getLlmTableInfo() {
        return llmTableInfo;
    }

    public void setLlmTableInfo(Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTableInfo) {
        this.llmTableInfo = llmTableInfo;
    }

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
}
