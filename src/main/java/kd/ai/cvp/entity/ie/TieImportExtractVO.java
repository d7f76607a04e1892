/*
 * Gathers what an import into a business bill needs: the task id, the changed data to save, field
 * values and table rows.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 提取结果导入业务单据入参
 */
public class TieImportExtractVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String taskId;//提取任务ID
    /**
     * Typed as Object, so any structure can be passed; its shape is settled by the code that fills
     * and reads it.
     */
    private Object updateData;//需要更新的数据
    /**
     * 字段编码 -> 值，可为空
     */
    private List<Map<String, TieImportExtractResult>> importData;
    /**
     * 表编码 -> 行，可为空
     */
    private Map<String, List<Map<String, Object>>> importTableData;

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

    /**
     * A list of maps, so several groups of field code to value can be sent in one request.
     */
    public List<Map<String, TieImportExtractResult>> getImportData() {
        return importData;
    }

    public void setImportData(List<Map<String, TieImportExtractResult>> importData) {
        this.importData = importData;
    }

    public Map<String, List<Map<String, Object>>> getImportTableData() {
        return importTableData;
    }

    public void setImportTableData(Map<String, List<Map<String, Object>>> importTableData) {
        this.importTableData = importTableData;
    }
}
