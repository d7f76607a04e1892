/*
 * Pairs the raw algorithm output with its field-mapped form for a preset template test
 * recognition.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

import kd.ai.cvp.entity.distinguish.AlgoData;

/**
 * 预置模板测试识别结果
 */
public class OcrRecResponseVO implements Serializable {

    private static final long serialVersionUID = 5193052674480271167L;

    /**
     * 算法返回的原始数据
     */
    private Object jsonData;
    /**
     * 按预置模板字段映射后的识别数据
     */
    private AlgoData ocrData;

    /**
     * Untyped, because it holds whatever structure the algorithm returned.
     */
    public Object getJsonData() {
        return jsonData;
    }

    public void setJsonData(Object jsonData) {
        this.jsonData = jsonData;
    }

    public AlgoData getOcrData() {
        return ocrData;
    }

    public void setOcrData(AlgoData ocrData) {
        this.ocrData = ocrData;
    }
}
