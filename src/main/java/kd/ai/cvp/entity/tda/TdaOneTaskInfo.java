/*
 * Bundles one history task for display: a type tag, the file pair and the comparison result. All
 * three are fixed at construction and have getters only. It carries the same fileData and tdaData
 * pair that InitCustomVO's history constructor takes.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;

/**
 * @desc: 单个历史比对任务信息（文件+比对结果）
 */
public class TdaOneTaskInfo implements Serializable {

    private static final long serialVersionUID = 1663127219858548872L;

    private String type; //展示类型，如 taskhistoryview
    private StartComparison fileData; //原文档与比对文档
    private CompareData tdaData; //比对结果

    public TdaOneTaskInfo(String type, StartComparison fileData, CompareData tdaData) {
        this.type = type;
        this.fileData = fileData;
        this.tdaData = tdaData;
    }

    public String getType() {
        return type;
    }

    public StartComparison getFileData() {
        return fileData;
    }

    public CompareData getTdaData() {
        return tdaData;
    }
}
