/*
 * Returns a task's state to the page or an interface caller: task id, status, progress text and,
 * when present, the extracted data. All four are fixed by the constructor.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 返回页面或接口的提取任务信息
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
