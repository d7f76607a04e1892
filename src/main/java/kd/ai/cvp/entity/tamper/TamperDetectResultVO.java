/*
 * Maps the data part of a tamper-detection result query: a numeric task id, a status string and a
 * detection result.
 */
package kd.ai.cvp.entity.tamper;

import java.io.Serializable;

/**
 * @desc: 图片篡改检测结果（/vrsp/tamperDetect/queryResult 的 data）
 */
public class TamperDetectResultVO implements Serializable {

    private static final long serialVersionUID = 3076368342536655808L;

    private Long taskId; //任务id
    private String status; //任务状态：FINISHED 完成，FAILED 失败，其余为处理中
    private Object result; //检测结果，原样返回调用方

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Typed as Object, so whatever structure the deserializer builds is passed through without a
     * fixed schema.
     */
    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
