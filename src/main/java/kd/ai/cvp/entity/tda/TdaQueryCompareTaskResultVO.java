/*
 * Response holder for a comparison-task result query: one task's identifiers, the original and
 * compared documents with their paths, plan and business object, status, change summary, page and
 * difference counts, creator and creation time. It is Serializable and has only the implicit
 * no-arg constructor, so callers fill it field by field through setters. The class keeps no
 * relation between its fields; for example, difNumber and variationRate are set separately and
 * never checked against each other.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;

/**
 * @desc: interface method [queryCompareTaskResult] response result VO
 */
public class TdaQueryCompareTaskResultVO implements Serializable {

    private long id;//单据id
    private String taskId;//概要信息：-任务id
    private String originalDoc;//原始文档
    private String originalDocPath;
    private String compareDoc;//对比文档
    private String compareDocPath;
    private String planName;//方案名称
    private String businessObjectNumber;//业务对象名称
    private String status;//任务状态：A-服务对比中，B-启动失败，C-异常中止，D-对比完成
    private String variationRate;//概要信息：-变化比例 ： x/x（有无变化/总差异数量）, 无变化/有变化/未知
    private int totalPage;//概要信息：-文档总页数
    private String valid;
    private int difNumber;//概要信息：-变化数量(差异数量)
    private String createrId;//创建人名称
    private String createDate;//创建时间


    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getOriginalDoc() {
        return originalDoc;
    }

    public void setOriginalDoc(String originalDoc) {
        this.originalDoc = originalDoc;
    }

    public String getCompareDoc() {
        return compareDoc;
    }

    public void setCompareDoc(String compareDoc) {
        this.compareDoc = compareDoc;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getBusinessObjectNumber() {
        return businessObjectNumber;
    }

    public void setBusinessObjectNumber(String businessObjectNumber) {
        this.businessObjectNumber = businessObjectNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVariationRate() {
        return variationRate;
    }

    public void setVariationRate(String variationRate) {
        this.variationRate = variationRate;
    }

    /**
     * totalPage, difNumber and id are primitives, so an unset value reads as 0 and cannot be told
     * apart from a real zero.
     */
    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public String getValid() {
        return valid;
    }

    public void setValid(String valid) {
        this.valid = valid;
    }

    public int getDifNumber() {
        return difNumber;
    }

    public void setDifNumber(int difNumber) {
        this.difNumber = difNumber;
    }

    public String getCreaterId() {
        return createrId;
    }

    public void setCreaterId(String createrId) {
        this.createrId = createrId;
    }

    /**
     * createDate is a plain String; this class enforces no date format.
     */
    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    /**
     * The path fields are independent of originalDoc and compareDoc; setting a document name does
     * not fill its path.
     */
    public String getOriginalDocPath() {
        return originalDocPath;
    }

    public void setOriginalDocPath(String originalDocPath) {
        this.originalDocPath = originalDocPath;
    }

    public String getCompareDocPath() {
        return compareDocPath;
    }

    public void setCompareDocPath(String compareDocPath) {
        this.compareDocPath = compareDocPath;
    }

    /**
     * The class has two identifiers, this long id and the String billId declared at the end of the
     * class; neither is derived from the other here.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    private String billId;//单据id

}
