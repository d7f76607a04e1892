/*
 * Immutable row of a bill's difference-analysis history list. Every field is set by the single
 * eleven-argument constructor and exposed only through getters. Times are epoch milliseconds held
 * in primitive longs, so they are never null; a task that has not ended still needs some number
 * passed for endDate. difNumber is a String, while totalPage is an int and variationRate a
 * BigDecimal.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * @desc: 单据的一条差异分析历史记录（历史列表）
 */
public class TdaOneHistory implements Serializable {

    private static final long serialVersionUID = 689522677423722643L;

    private String id; //历史记录id
    private String originalDoc; //原始文档
    private String compareDoc; //对比文档
    private long creationDate; //创建时间（毫秒）
    private long endDate; //结束时间（毫秒）
    private String status; //任务状态
    private String progress; //进度信息
    private BigDecimal variationRate; //变化比例
    private int totalPage; //文档总页数
    private String difNumber; //差异数量
    private String creatorName; //创建人名称

    /**
     * Argument order matters. originalDoc and compareDoc are both Strings, as are status,
     * progress, difNumber and creatorName, so swapping any two of them still compiles and silently
     * mislabels the row.
     */
    public TdaOneHistory(String id, String originalDoc, String compareDoc, long creationDate, long endDate,
                         String status, String progress, BigDecimal variationRate, int totalPage,
                         String difNumber, String creatorName) {
        this.id = id;
        this.originalDoc = originalDoc;
        this.compareDoc = compareDoc;
        this.creationDate = creationDate;
        this.endDate = endDate;
        this.status = status;
        this.progress = progress;
        this.variationRate = variationRate;
        this.totalPage = totalPage;
        this.difNumber = difNumber;
        this.creatorName = creatorName;
    }

    public String getId() {
        return id;
    }

    public String getOriginalDoc() {
        return originalDoc;
    }

    public String getCompareDoc() {
        return compareDoc;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public String getStatus() {
        return status;
    }

    public String getProgress() {
        return progress;
    }

    /**
     * Returns a BigDecimal, so the rate keeps its exact decimal digits. It may be null if the
     * caller passed null.
     */
    public BigDecimal getVariationRate() {
        return variationRate;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public String getDifNumber() {
        return difNumber;
    }

    public String getCreatorName() {
        return creatorName;
    }
}
