/*
 * Declares the common fields of an extraction result (trace id, task id, status and end date) as
 * protected so subclasses can reach them, and leaves every accessor abstract for subclasses to
 * implement.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.Date;

/**
 * 提取结果公共信息：traceId、任务id、状态及结束时间
 */
public abstract class TieExtractCommon implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 追踪ID
     */
    protected String traceId;
    /**
     * 任务ID
     */
    protected String taskId;
    /**
     * 状态：running, success, error, cancel ...
     */
    protected String status;
    /**
     * 结束时间
     */
    protected Date endDate;

    public abstract String getTraceId();

    public abstract void setTraceId(String traceId);

    public abstract String getTaskId();

    public abstract void setTaskId(String taskId);

    public abstract String getStatus();

    public abstract void setStatus(String status);

    /**
     * No field here holds progress, so a subclass has to supply its own storage for it.
     */
    public abstract String getProgress();

    public abstract void setProgress(String progress);

    public abstract Date getEndDate();

    public abstract void setEndDate(Date endDate);
}
