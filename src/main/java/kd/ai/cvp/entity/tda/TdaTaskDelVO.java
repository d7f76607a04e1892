/*
 * Immutable result of deleting a history record, with the success flag, code, message and trace id
 * all set at construction.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;

/**
 * @desc: 删除差异分析历史记录的结果
 */
public class TdaTaskDelVO implements Serializable {

    private static final long serialVersionUID = 4857023537021813780L;

    private boolean success; //是否删除成功
    private int code; //结果码：0正常，-1失败
    private String message; //提示信息
    private String traceId; //追踪id

    /**
     * The constructor does not tie success to code. Both are stored exactly as passed.
     */
    public TdaTaskDelVO(boolean success, int code, String message, String traceId) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.traceId = traceId;
    }

    public boolean isSuccess() {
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
