/*
 * Scheduler response with the usual request id, error code and description, plus a list of strings
 * as data; it is filled through setters.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 算法调度返回结果，data 为字符串列表（如压缩文件分片id）
 */
public class AlgoResultForTdaOrTie implements Serializable {

    private static final long serialVersionUID = 8926430017425581946L;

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
     * data stays null when the response has no data field, so null-check it before iterating.
     */
    private List<String> data;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * A missing errorCode defaults to 0 and so reads as success; check data as well before relying
     * on the result.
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

    public List<String> getData() {
        return data;
    }

    public void setData(List<String> data) {
        this.data = data;
    }
}
