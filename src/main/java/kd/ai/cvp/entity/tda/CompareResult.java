/*
 * Wraps the algorithm's reply to a compare-data query: an int error code and the CompareData
 * payload.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;

/**
 * @desc: 算法接口 /vrsp/doc/queryCompareDataByTaskId 返回结果
 */
public class CompareResult implements Serializable {

    private static final long serialVersionUID = 871264352329448180L;

    private int errorCode; //错误码，0表示成功
    private CompareData data; //比对任务数据

    /**
     * As a primitive int it stays 0 when never set, which is the same value as success. Check data
     * for null as well.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public CompareData getData() {
        return data;
    }

    public void setData(CompareData data) {
        this.data = data;
    }
}
