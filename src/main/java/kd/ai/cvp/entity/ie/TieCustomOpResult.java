package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * Outcome of an operation on the extraction page (delete a task, import into the bill): success
 * flag, code (0 on success), message and trace id.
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
