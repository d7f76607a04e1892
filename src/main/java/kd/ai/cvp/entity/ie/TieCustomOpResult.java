/*
 * Reports the outcome of an operation on the extraction page as a success flag, a numeric code, a
 * message and a trace id. All four are fixed by the constructor and have no setters.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 信息提取页面操作（删除任务、导入单据）结果
 */
public class TieCustomOpResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;//是否成功
    private int code;//结果码
    private String message;//提示信息
    private String traceId;//追踪ID

    public TieCustomOpResult(boolean success, int code, String message, String traceId) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.traceId = traceId;
    }

    public boolean getSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getTraceId() {
        return traceId;
    }
}
