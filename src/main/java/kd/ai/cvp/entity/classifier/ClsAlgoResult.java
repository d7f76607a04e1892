/*
 * Envelope of a classification call: a request id, an int error code with its description, and a
 * ClsAlgoResultData payload. Nothing initializes data, so it stays null unless it is set or
 * deserialized.
 */
package kd.ai.cvp.entity.classifier;

import java.io.Serializable;

/**
 * 分类算法（/template/classify）返回结果
 */
public class ClsAlgoResult implements Serializable {

    private static final long serialVersionUID = 4721190583377456201L;

    /**
     * 请求的唯一ID
     */
    private String requestId;
    /**
     * 错误代码。0表示成功 非0表示调用失败
     */
    private int errorCode;
    /**
     * 错误描述
     */
    private String description;
    /**
     * 分类结果
     */
    private ClsAlgoResultData data;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * errorCode is a primitive int, so an envelope that never sets it reads as 0, the success
     * code.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ClsAlgoResultData getData() {
        return data;
    }

    public void setData(ClsAlgoResultData data) {
        this.data = data;
    }
}
