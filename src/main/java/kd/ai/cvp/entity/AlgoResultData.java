/*
 * Carries the outcome of an algorithm call as a request id, an int error code where 0 means
 * success, a description and an untyped payload. The static error and success factories take the
 * request id from RequestContext.get(), so they need a request context on the calling thread. The
 * constructors instead take every value from the caller.
 */
package kd.ai.cvp.entity;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;

/**
 * 算法回调返回实体
 */
public class AlgoResultData {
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
     * 接口返回；
     */
    private Object data;

    public AlgoResultData() {
    }

    public AlgoResultData(String requestId, int errorCode, String description) {
        this.requestId = requestId;
        this.errorCode = errorCode;
        this.description = description;
    }

    public AlgoResultData(String requestId, int errorCode, String description, Object data) {
        this.requestId = requestId;
        this.errorCode = errorCode;
        this.description = description;
        this.data = data;
    }

    /**
     * Builds a failure result from the caller's code and text. The data field is set to null so
     * the result carries no payload.
     */
    public static AlgoResultData error(int errorCode,String description){
        AlgoResultData algoResultData = new AlgoResultData();
        algoResultData.setErrorCode(errorCode);
        algoResultData.setDescription(description);
        algoResultData.setRequestId(RequestContext.get().getRequestId());
        algoResultData.setData(null);
        return algoResultData;
    }

    /**
     * Fixes errorCode at 0 and stores the data as given, including null. The description is the
     * localized text loaded from bundle ai-cvp-common under key AlgoResultData_0.
     */
    public static AlgoResultData success(Object data){
        AlgoResultData algoResultData = new AlgoResultData();
        algoResultData.setErrorCode(0);
        algoResultData.setDescription(ResManager.loadKDString("请求成功。","AlgoResultData_0","ai-cvp-common", new Object[0]));
        algoResultData.setData(data);
        algoResultData.setRequestId(RequestContext.get().getRequestId());
        return algoResultData;
    }
    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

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

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
