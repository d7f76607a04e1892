package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of the complex-document result query: an error code (0 is success) and one result per
 * task.
 */
public class CtieResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private int errorCode;//错误码，0为成功
    private List<CtieResultVO> data;//任务结果

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public List<CtieResultVO> getData() {
        return data;
    }

    public void setData(List<CtieResultVO> data) {
        this.data = data;
    }
}
