package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * An extraction task as shown to the page or an API caller: task id, status and progress at the
 * top level, beside the full result.
 */
public class TieViewResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String taskId;//任务ID
    private String status;//状态
    private String progress;//进度
    private TieExtractData data;//提取结果

    public TieViewResult(String taskId, String status, String progress, TieExtractData data) {
        this.taskId = taskId;
        this.status = status;
        this.progress = progress;
        this.data = data;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getStatus() {
        return status;
    }

    public String getProgress() {
        return progress;
    }

    public TieExtractData getData() {
        return data;
    }
}
