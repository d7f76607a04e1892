/*
 * Carries a request to save edited extraction results: the task id and an untyped updateData
 * object whose shape this class does not define.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 保存提取结果入参
 */
public class TieSaveExtractResultVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String taskId;//提取任务ID
    private Object updateData;//需要更新的数据

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public Object getUpdateData() {
        return updateData;
    }

    public void setUpdateData(Object updateData) {
        this.updateData = updateData;
    }
}
