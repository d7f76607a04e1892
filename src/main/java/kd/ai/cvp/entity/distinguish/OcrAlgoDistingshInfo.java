/*
 * Envelope of a recognition reply: request id, error description, error code and an AlgoData
 * payload, which in turn holds the OcrResult. It can be built in one step with the four-argument
 * constructor, or filled through setters after the no-argument one.
 */
package kd.ai.cvp.entity.distinguish;

import java.io.Serializable;

/**
 * 识别算法返回结果
 */
public class OcrAlgoDistingshInfo implements Serializable {

    private static final long serialVersionUID = -7788292416905355213L;

    /**
     * 请求的唯一ID
     */
    private String requestId;
    /**
     * 错误描述
     */
    private String description;
    /**
     * 识别数据
     */
    private AlgoData data;
    /**
     * 错误代码。0表示成功 非0表示调用失败
     */
    private int errorCode;

    public OcrAlgoDistingshInfo() {
    }

    /**
     * The argument order is requestId, description, data, errorCode, so the int code comes last.
     */
    public OcrAlgoDistingshInfo(String requestId, String description, AlgoData data, int errorCode) {
        this.requestId = requestId;
        this.description = description;
        this.data = data;
        this.errorCode = errorCode;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public AlgoData getData() {
        return data;
    }

    public void setData(AlgoData data) {
        this.data = data;
    }

    /**
     * errorCode is a primitive int, so a reply without a code reads as 0, which counts as success.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
