/*
 * Error shape returned by the platform gateway rather than by an algorithm. Its key is errcode,
 * not errorCode as in the algorithm results.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

/**
 * 云平台（网关）层面的异常返回
 */
public class KdResultVO implements Serializable {

    private static final long serialVersionUID = 2771903861127055196L;

    /**
     * 错误代码
     */
    private int errcode;
    /**
     * 错误描述
     */
    private String description;

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
