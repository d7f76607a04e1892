/*
 * Stand-in for the host platform's app-parameter key (kd.bos): which app, view type,
 * organisation and account book a parameter read is for.
 */
package kd.bos.entity.param;

public class AppParam {

    /** App id. */
    private String appId;
    /** Parameter view type. */
    private String viewType;
    /** Organisation id. */
    private long orgId;
    /** Account book id. */
    private long actBookId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setActBookId(long actBookId) {
        this.actBookId = actBookId;
    }
}
