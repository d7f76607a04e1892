/*
 * Describes one comparison task as it is relayed to the front end on each poll: ids, status,
 * progress text and the AlgoCompareData result. The three-argument constructor fills only traceId,
 * taskId and status. It leaves progress and compareData null, which suits a task that has no
 * result yet.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;

import kd.ai.cvp.entity.tda.algoCompare.AlgoCompareData;

/**
 * @desc: 比对任务查询结果（轮询返回前端、算法查询接口data）
 */
public class CompareData implements Serializable {

    private static final long serialVersionUID = 9128681696514161861L;

    private String traceId; //追踪id
    private String taskId; //任务id
    private String status; //任务状态：running/success/error/cancel
    private String progress; //进度信息
    private AlgoCompareData compareData; //比对结果，完成时才有

    /**
     * The no-argument constructor allows creation by tools that fill fields afterwards through the
     * setters.
     */
    public CompareData() {
    }

    public CompareData(String traceId, String taskId, String status) {
        this.traceId = traceId;
        this.taskId = taskId;
        this.status = status;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    /**
     * Readers must null-check this before walking into the summary, details or image lists.
     */
    public AlgoCompareData getCompareData() {
        return compareData;
    }

    public void setCompareData(AlgoCompareData compareData) {
        this.compareData = compareData;
    }
}
