/*
 * Mutable bean for the scheduler's temp-file cleanup response. It holds only the request id, error
 * code and description, and its implicit constructor and setters let a JSON parser fill it.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

/**
 * 算法调度清理压缩文件和临时文件（/vrsp/file/deleteTempFiles）返回结果
 */
public class AlgoResultForDeleteZipTempFileVO implements Serializable {

    private static final long serialVersionUID = -1502437739018374465L;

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

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * errorCode is a primitive int, so a response without the field reads as 0, which is the
     * success value.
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
}
