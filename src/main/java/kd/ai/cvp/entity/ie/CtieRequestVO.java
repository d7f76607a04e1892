/*
 * Request body for querying complex extraction results for a batch of tasks. It carries the task
 * ids and the caller's source and tenant details as plain fields. Nothing here fills sourceType or
 * checks taskIds, so whoever builds the request must set them, and a null or empty id list is
 * passed on as is.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

/**
 * 复杂文档提取结果查询（/vrsp/complexTie/queryComplexExtractResult）入参
 */
public class CtieRequestVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> taskIds;//任务id集合
    private String sourceType;//来源，固定 cvp
    private String tenantCode;//租户编码
    private String tenantName;//租户名称

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }
}
