/*
 * Pairs the base document with the document to compare against, as the input that starts a
 * comparison. The same pair serves as a history task's file data in InitCustomVO and
 * TdaOneTaskInfo. Either side stays null when built with the no-argument constructor and left
 * unset.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;

/**
 * @desc: 开始比对入参：原文档与比对文档
 */
public class StartComparison implements Serializable {

    private static final long serialVersionUID = 750811332826341022L;

    private StartComparisonFile baseFile; //原文档
    private StartComparisonFile compareFile; //比对文档

    public StartComparison() {
    }

    public StartComparison(StartComparisonFile baseFile, StartComparisonFile compareFile) {
        this.baseFile = baseFile;
        this.compareFile = compareFile;
    }

    public StartComparisonFile getBaseFile() {
        return baseFile;
    }

    public void setBaseFile(StartComparisonFile baseFile) {
        this.baseFile = baseFile;
    }

    public StartComparisonFile getCompareFile() {
        return compareFile;
    }

    public void setCompareFile(StartComparisonFile compareFile) {
        this.compareFile = compareFile;
    }
}
