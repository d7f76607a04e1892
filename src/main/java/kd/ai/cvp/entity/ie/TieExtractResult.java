package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of the batch result query of extraction and split tasks: an error code (0 is success)
 * and one result per task.
 */
public class TieExtractResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private int errorCode;//错误码，0为成功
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
