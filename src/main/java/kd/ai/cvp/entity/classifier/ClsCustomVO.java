/*
 * Mutable view model for a classifier screen. It holds a view type, url, business id, status,
 * trace id, file size limit, task id, an int classification type and the task data. Four
 * constructors each set a larger subset of these fields. Any field a constructor leaves out keeps
 * its default: null for objects and 0 for ints, except sourceType, which starts as "testTask".
 */
package kd.ai.cvp.entity.classifier;

public class ClsCustomVO {
    private String viewType;
    private String url;
    private String billid;//业务标识

    private String status;

    private String traceId;

    /**
     * Set only by the four- and six-argument and the full constructors; the three-argument
     * constructor leaves it at 0.
     */
    private int fileSizeMax;

    /**
     * No constructor takes a source type, so every instance starts with "testTask" until
     * setSourceType is called.
     */
    private String sourceType = "testTask";

    private String taskId;

    /**
     * Kept as an int here, while ClsTaskResultVO holds its claType as a String, so copying between
     * the two needs a conversion.
     */
    private int claType;

    private ClsTaskDataVO claData;

    public ClsCustomVO() {
    }

    public ClsCustomVO(String viewType, String url, String billid, int fileSizeMax) {
        this.viewType = viewType;
        this.url = url;
        this.billid = billid;
        this.fileSizeMax = fileSizeMax;
    }

    /**
     * Leaves status, traceId, fileSizeMax, taskId, claType and claData at their defaults.
     */
    public ClsCustomVO(String viewType, String url, String billid) {
        this.viewType = viewType;
        this.url = url;
        this.billid = billid;
    }

    public ClsTaskDataVO getClaData() {
        return claData;
    }

    public void setClaData(ClsTaskDataVO claData) {
        this.claData = claData;
    }

    public ClsCustomVO(String viewType, String url, String billid, String status, String traceId, int fileSizeMax) {
        this.viewType = viewType;
        this.url = url;
        this.billid = billid;
        this.status = status;
        this.traceId = traceId;
        this.fileSizeMax = fileSizeMax;
    }

    /**
     * Stores the given ClsTaskDataVO reference itself, so later changes to its lists show through
     * this object.
     */
    public ClsCustomVO(String viewType, String url, String billid, String status, String traceId, int fileSizeMax, ClsTaskDataVO claData) {
        this.viewType = viewType;
        this.url = url;
        this.billid = billid;
        this.status = status;
        this.traceId = traceId;
        this.fileSizeMax = fileSizeMax;
        this.claData = claData;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public int getFileSizeMax() {
        return fileSizeMax;
    }

    public void setFileSizeMax(int fileSizeMax) {
        this.fileSizeMax = fileSizeMax;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getClaType() {
        return claType;
    }

    public void setClaType(int claType) {
        this.claType = claType;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getBillid() {
        return billid;
    }

    public void setBillid(String billid) {
        this.billid = billid;
    }
}
