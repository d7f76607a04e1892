/*
 * Summarises a comparison: similarity, difference count, variation rate and the tab display
 * settings.
 */
package kd.ai.cvp.entity.tda.algoCompare;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * @desc: 差异概要
 */
public class DiffSummary implements Serializable {

    private static final long serialVersionUID = 9032294614643305262L;

    /**
     * similarity and variationRate are stored separately, and nothing here recomputes one from the
     * other. For example, similarity 0.92 pairs with variationRate 0.08, so both must be set
     * consistently.
     */
    private BigDecimal similarity; //相似度
    private int diffSum; //差异数量
    private BigDecimal variationRate; //差异率：1 - 相似度
    private List<Object> diffShowList; //旧版差异页签显示设置，现置为空
    /**
     * Readers wanting tab settings use this object. It stays null until setDiffShowListV2 is
     * called.
     */
    private DiffEntityVO diffShowListV2; //差异页签显示设置（按方案）

    public BigDecimal getSimilarity() {
        return similarity;
    }

    public void setSimilarity(BigDecimal similarity) {
        this.similarity = similarity;
    }

    public int getDiffSum() {
        return diffSum;
    }

    public void setDiffSum(int diffSum) {
        this.diffSum = diffSum;
    }

    public BigDecimal getVariationRate() {
        return variationRate;
    }

    public void setVariationRate(BigDecimal variationRate) {
        this.variationRate = variationRate;
    }

    public List<Object> getDiffShowList() {
        return diffShowList;
    }

    public void setDiffShowList(List<Object> diffShowList) {
        this.diffShowList = diffShowList;
    }

    public DiffEntityVO getDiffShowListV2() {
        return diffShowListV2;
    }

    public void setDiffShowListV2(DiffEntityVO diffShowListV2) {
        this.diffShowListV2 = diffShowListV2;
    }
}
