/*
 * One model task queued for processing: its cvp_ie_kdllm_task key, its creation time and whether
 * the call streams.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 提交到任务队列的自研大模型任务（cvp_ie_kdllm_task）
 */
public class KDLLMTask implements Serializable {

    private static final long serialVersionUID = 1288371623015506418L;

    /**
     * 任务id（cvp_ie_kdllm_task 主键）
     */
    private long id;
    private Date createTime;
    /**
     * 是否流式调用
     */
    private boolean stream;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Returns the stored Date instance itself, so changing it also changes this task's creation
     * time.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }
}
