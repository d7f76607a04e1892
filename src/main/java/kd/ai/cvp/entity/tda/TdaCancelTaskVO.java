/*
 * Carries the identifier of the task to cancel as either a history-record id or a task id, both
 * strings. Both may be null here, and nothing in this class chooses between them.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;

/**
 * @desc: 取消任务入参，fid 与 taskId 任填其一，fid 优先
 */
public class TdaCancelTaskVO implements Serializable {

    private static final long serialVersionUID = 1423640783834074186L;

    private String fid; //历史记录id
    private String taskId; //任务id

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
