/*
 * Stand-in for the host platform's request context (kd.bos): tenant, account, user and trace id of
 * the current request. Each thread sees the context of the thread that started it, unless it sets
 * its own; with none set, a default context (tenant "cvp", user 1) is used.
 */
package kd.bos.context;

import java.util.UUID;

import kd.bos.tenant.TenantInfo;

public class RequestContext {

    private static final RequestContext DEFAULT = new RequestContext();
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    private String tenantId = "cvp";
    private String tenantCode = "cvp";
    private String accountId = "1";
    private long currUserId = 1L;
    private String userName = "administrator";
    private long orgId = 1L;
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private String requestId = traceId;
    private String globalSessionId = "session-" + traceId;
    private TenantInfo tenantInfo = new TenantInfo("cvp", "cvp tenant");

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        return rc == null ? DEFAULT : rc;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** A new context with the same tenant and user as the current one, and a new trace id; it becomes current. */
    public static RequestContext create() {
        RequestContext from = get();
        RequestContext rc = new RequestContext();
        rc.tenantId = from.tenantId;
        rc.tenantCode = from.tenantCode;
        rc.accountId = from.accountId;
        rc.currUserId = from.currUserId;
        rc.userName = from.userName;
        rc.orgId = from.orgId;
        rc.tenantInfo = from.tenantInfo;
        CURRENT.set(rc);
        return rc;
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public String getTenantCode() { return tenantCode; }
    public void setTenantCode(String tenantCode) { this.tenantCode = tenantCode; }
    public String getAccountId() { return accountId; }
    public long getCurrUserId() { return currUserId; }
    public String getUserName() { return userName; }
    public long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public String getTraceId() { return traceId; }
    public void setTraceId(String traceId) { this.traceId = traceId; }
    public String getRequestId() { return requestId; }
    public String getGlobalSessionId() { return globalSessionId; }
    public TenantInfo getTenantInfo() { return tenantInfo; }
}
