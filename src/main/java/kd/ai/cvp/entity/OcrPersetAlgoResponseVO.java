/*
 * Envelope for a preset template algorithm response whose data field changes type as processing
 * moves on: parsed JSON first, then AlgoData after field mapping.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

/**
 * 预置模板识别算法返回结果
 */
public class OcrPersetAlgoResponseVO implements Serializable {

    private static final long serialVersionUID = -4627180394172208863L;

    /**
     * 请求的唯一ID
     */
    private String requestId;
    /**
     * 错误代码。0表示成功，-1表示云平台调用异常，其他表示算法异常
     */
    private int errorCode;
    /**
     * 错误描述
     */
    private String description;
    /**
     * 识别数据：解析后为 JSONObject 或 JSONArray，映射字段后为 AlgoData
     */
    private Object data;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Defaults to 0 when unset, the same value as success.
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

    /**
     * Check the runtime type of data before casting: it may be a JSONObject, a JSONArray, an
     * AlgoData or null.
     */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
