/*
 * Recognition output in two parts: a map from field name to recognized value, and a raw list of
 * general tables. The one-argument constructor leaves the table list null.
 */
package kd.ai.cvp.entity.distinguish;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * OCR识别结果
 */
public class OcrResult implements Serializable {

    private static final long serialVersionUID = -4015468573190217832L;

    /**
     * 字段识别结果：字段名 -> 识别值
     */
    private Map<String, Object> ocrData;
    /**
     * 通用表格识别结果，算法原样返回的表格列表
     */
    private List ocrGeneralTableResultList;

    public OcrResult() {
    }

    public OcrResult(Map<String, Object> ocrData) {
        this.ocrData = ocrData;
    }

    public Map<String, Object> getOcrData() {
        return ocrData;
    }

    public void setOcrData(Map<String, Object> ocrData) {
        this.ocrData = ocrData;
    }

    /**
     * The list has no element type, so its elements come back as Object and must be cast.
     */
    public List getOcrGeneralTableResultList() {
        return ocrGeneralTableResultList;
    }

    public void setOcrGeneralTableResultList(List ocrGeneralTableResultList) {
        this.ocrGeneralTableResultList = ocrGeneralTableResultList;
    }
}
