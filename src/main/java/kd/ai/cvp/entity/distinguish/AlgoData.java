/*
 * Data node of a recognition reply. It holds the parsed OCR result and, optionally, the
 * algorithm's raw output as an untyped object. The one-argument constructor leaves originalData
 * null.
 */
package kd.ai.cvp.entity.distinguish;

import java.io.Serializable;

/**
 * 识别算法返回的 data 节点
 */
public class AlgoData implements Serializable {

    private static final long serialVersionUID = 1650473339024583714L;

    /**
     * 识别结果
     */
    private OcrResult ocrResult;
    /**
     * 算法返回的原始数据（预置模板测试时带回）
     */
    private Object originalData;

    public AlgoData() {
    }

    public AlgoData(OcrResult ocrResult) {
        this.ocrResult = ocrResult;
    }

    public OcrResult getOcrResult() {
        return ocrResult;
    }

    public void setOcrResult(OcrResult ocrResult) {
        this.ocrResult = ocrResult;
    }

    /**
     * Typed as Object, so readers must cast it or serialize it themselves.
     */
    public Object getOriginalData() {
        return originalData;
    }

    public void setOriginalData(Object originalData) {
        this.originalData = originalData;
    }
}
