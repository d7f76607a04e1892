/*
 * Immutable, serializable result of a preset background task check: a pass flag and a message,
 * both fixed at construction and read through getters.
 */
package kd.ai.cvp.task;

import java.io.Serializable;

/**
 * @desc: 预置后台任务检测结果
 */
public class TaskStatus implements Serializable {

    private static final long serialVersionUID = 8843183986062655752L;

    private final boolean success; //检测是否通过
    private final String message; //检测信息

    public TaskStatus(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
