/*
 * Holds an int error code and a list of per-task results. Because errorCode is primitive, a reply
 * that lacks it reads as 0, the success code, while data may still be null.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

/**
 * 复杂文档提取结果查询返回结果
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
