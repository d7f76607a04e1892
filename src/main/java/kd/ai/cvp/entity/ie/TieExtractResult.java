/*
 * Holds the reply of a batch query for task results: an error code and the list of per-task data.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

/**
 * 提取、拆分任务结果批量查询返回结果
 */
public class TieExtractResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private int errorCode;//错误码，0为成功
    /**
     * Starts null and stays null if never set, so check it before iterating.
     */
    private List<TieExtractData> data;//任务结果

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public List<TieExtractData> getData() {
        return data;
    }

    public void setData(List<TieExtractData> data) {
        this.data = data;
    }
}
