/*
 * Captures one past extraction run of a bill for display: document and plan names, creation and
 * end times, page range, status, creator, progress text and page count. Every value comes in
 * through the single constructor, and there are no setters, so an instance does not change after
 * creation.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 单据的一条信息提取历史记录
 */
public class TieHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;//历史记录主键
    private String docName;//文档名称
    private String planName;//提取方案名称
    /**
     * Both times are primitive long values, so a run that has not ended still needs a number here,
     * because a long cannot be null.
     */
    private long createDate;//创建时间
    private long endDate;//结束时间
    private String extractPages;//提取范围
    private String status;//状态
    private String creator;//创建人
    private String progressInfo;//进度信息
    private int totalPage;//总页数

    /**
     * Takes ten arguments in a fixed order; two longs and many strings sit side by side, so
     * callers must keep to this order.
     */
    public TieHistory(String id, String docName, String planName, long createDate, long endDate,
                      String extractPages, String status, String creator, String progressInfo, int totalPage) {
        this.id = id;
        this.docName = docName;
        this.planName = planName;
        this.createDate = createDate;
        this.endDate = endDate;
        this.extractPages = extractPages;
        this.status = status;
        this.creator = creator;
        this.progressInfo = progressInfo;
        this.totalPage = totalPage;
    }

    public String getId() {
        return id;
    }

    public String getDocName() {
        return docName;
    }

    public String getPlanName() {
        return planName;
    }

    public long getCreateDate() {
        return createDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public String getExtractPages() {
        return extractPages;
    }

    public String getStatus() {
        return status;
    }

    public String getCreator() {
        return creator;
    }

    public String getProgressInfo() {
        return progressInfo;
    }

    public int getTotalPage() {
        return totalPage;
    }
}
