/*
 * Forms the request body for querying several extraction or split task results at once: tenant
 * code and name plus the task ids, all set in the constructor with no setters.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

/**
 * 提取、拆分任务结果批量查询（/vrsp/tie/queryTieDataByTaskIds）入参
 */
public class TieBatchQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tenantCode;//租户编码
    private String tenantName;//租户名称
    private List<Long> taskIds;//任务id集合

    public TieBatchQueryParam(String tenantCode, String tenantName, List<Long> taskIds) {
        this.tenantCode = tenantCode;
        this.tenantName = tenantName;
        // Stores the list passed in, not a copy, so later changes by the caller show up in the
        // request.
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
