/*
 * Immutable request for a batch task-info query: tenant code and name plus the task ids to look
 * up, all set in the constructor.
 */
package kd.ai.cvp.entity.tda.param;

import java.io.Serializable;
import java.util.List;

/**
 * @desc: 算法接口 /vrsp/doc/queryBatchTaskInfos 入参
 */
public class TdaBatchQueryParam implements Serializable {

    private static final long serialVersionUID = 6754251467958486709L;

    private String tenantCode; //租户编码
    private String tenantName; //租户名称
    private List<Long> taskIds; //待查询的任务id

    /**
     * taskIds are Longs here, while BatchTaskInfoVO returns taskId as a String, so results are
     * matched by converting one side. The list is kept as passed.
     */
    public TdaBatchQueryParam(String tenantCode, String tenantName, List<Long> taskIds) {
        this.tenantCode = tenantCode;
        this.tenantName = tenantName;
        this.taskIds = taskIds;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getTenantName() {
        return tenantName;
    }

    public List<Long> getTaskIds() {
        return taskIds;
    }
}
