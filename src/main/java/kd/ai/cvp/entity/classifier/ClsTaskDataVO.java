/*
 * Serializable pair of lists used as a classification task's data: per-file info and per-image
 * recognition results. The constructor stores both list references as given. Nothing here keeps
 * the two lists the same length or in step with each other.
 */
package kd.ai.cvp.entity.classifier;

import java.io.Serializable;
import java.util.List;

public class ClsTaskDataVO implements Serializable {

    private List<ClsFileInfo> claFileInfos;

    private List<ClsRecoginzeData> claRecoginzeDatas;

    public ClsTaskDataVO() {
    }

    public ClsTaskDataVO(List<ClsFileInfo> claFileInfos, List<ClsRecoginzeData> claRecoginzeDatas) {
        this.claFileInfos = claFileInfos;
        this.claRecoginzeDatas = claRecoginzeDatas;
    }

    public List<ClsFileInfo> getClaFileInfos() {
        return claFileInfos;
    }

    public void setClaFileInfos(List<ClsFileInfo> claFileInfos) {
        this.claFileInfos = claFileInfos;
    }

    public List<ClsRecoginzeData> getClaRecoginzeDatas() {
        return claRecoginzeDatas;
    }

    public void setClaRecoginzeDatas(List<ClsRecoginzeData> claRecoginzeDatas) {
        this.claRecoginzeDatas = claRecoginzeDatas;
    }
}
