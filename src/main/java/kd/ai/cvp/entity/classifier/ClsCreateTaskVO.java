/*
 * Serializable request for creating a classification task. It holds cloud file ids in one
 * comma-separated string, the combined recognizer code, and an isNew rule flag.
 */
package kd.ai.cvp.entity.classifier;

import java.io.Serializable;

public class ClsCreateTaskVO implements Serializable {

    private String fileIds;  //云文件对象Id，逗号分隔

    private String clsId;   //组合识别器编码
    /**
     * Starts as true, so a request that never calls setIsNew uses the new type rules.
     */
    private boolean isNew = true;//是否使用新版类型的规则

    public String getFileIds() {
        return fileIds;
    }

    public void setFileIds(String fileIds) {
        this.fileIds = fileIds;
    }

    public String getClsId() {
        return clsId;
    }

    public void setClsId(String clsId) {
        this.clsId = clsId;
    }

    public boolean getIsNew() {
        return isNew;
    }

    public void setIsNew(boolean aNew) {
        isNew = aNew;
    }
}
