/*
 * Holds a finished comparison's result as objects: a DiffSummary, the list of DiffDetails maps,
 * and the page images of both documents. It sits inside CompareData. It can be assembled from a
 * BatchTaskInfoVO by parsing that entry's JSON summary and details and moving its two image lists
 * across. The four-argument constructor takes all parts at once, while the no-argument constructor
 * plus setters serves code that fills them one at a time.
 */
package kd.ai.cvp.entity.tda.algoCompare;

import java.io.Serializable;
import java.util.List;

/**
 * @desc: 算法比对结果：差异概要、差异明细及两份文档的页面图片
 */
public class AlgoCompareData implements Serializable {

    private static final long serialVersionUID = 5276952465497751023L;

    private DiffSummary diffSummary; //差异概要
    private List<DiffDetails> diffDetailsList; //差异明细
    private List<ConversionAlgoInfo> baseImageList; //原文档页面图片
    private List<ConversionAlgoInfo> compareImageList; //比对文档页面图片

    public AlgoCompareData() {
    }

    /**
     * Lists are stored as given, not copied. A caller that keeps a list and later changes it
     * changes this object too.
     */
    public AlgoCompareData(DiffSummary diffSummary, List<DiffDetails> diffDetailsList,
                           List<ConversionAlgoInfo> baseImageList, List<ConversionAlgoInfo> compareImageList) {
        this.diffSummary = diffSummary;
        this.diffDetailsList = diffDetailsList;
        this.baseImageList = baseImageList;
        this.compareImageList = compareImageList;
    }

    public DiffSummary getDiffSummary() {
        return diffSummary;
    }

    public void setDiffSummary(DiffSummary diffSummary) {
        this.diffSummary = diffSummary;
    }

    public List<DiffDetails> getDiffDetailsList() {
        return diffDetailsList;
    }

    public void setDiffDetailsList(List<DiffDetails> diffDetailsList) {
        this.diffDetailsList = diffDetailsList;
    }

    /**
     * The base and compare lists are separate and can differ in length when the documents have
     * different page counts. Pair pages by pageNum rather than by list index.
     */
    public List<ConversionAlgoInfo> getBaseImageList() {
        return baseImageList;
    }

    public void setBaseImageList(List<ConversionAlgoInfo> baseImageList) {
        this.baseImageList = baseImageList;
    }

    public List<ConversionAlgoInfo> getCompareImageList() {
        return compareImageList;
    }

    public void setCompareImageList(List<ConversionAlgoInfo> compareImageList) {
        this.compareImageList = compareImageList;
    }
}
