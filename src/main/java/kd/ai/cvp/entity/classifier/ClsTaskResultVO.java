/*
 * Serializable task result that wraps a task id, its ClsTaskDataVO and a classification type. The
 * type is held as a String, whereas ClsCustomVO stores claType as an int.
 */
package kd.ai.cvp.entity.classifier;

import java.io.Serializable;

public class ClsTaskResultVO implements Serializable {

    private String taskId;
    private ClsTaskDataVO claData;
    private String claType;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public ClsTaskDataVO getClaData() {
        return claData;
    }

    public void setClaData(ClsTaskDataVO claData) {
        this.claData = claData;
    }

    public String getClaType() {
        return claType;
    }

    public void setClaType(String claType) {
        this.claType = claType;
    }
}
