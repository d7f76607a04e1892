/*
 * Controls how difference tabs are shown: whether entity differences are split from ordinary ones,
 * whether second-level add, modify and delete categories appear, and the tab order. It is carried
 * in DiffSummary's diffShowListV2.
 */
package kd.ai.cvp.entity.tda.algoCompare;

import java.io.Serializable;
import java.util.List;

/**
 * @desc: 差异页签显示设置：是否区分要素差异、是否显示二级要素及页签顺序
 */
public class DiffEntityVO implements Serializable {

    private static final long serialVersionUID = 8872194228595013304L;

    private boolean supportEntity; //区分要素差异和普通差异
    private boolean showLevel2Detail; //显示二级分类新增、修改、删除
    private List<TabInfo> sequenceObj; //页签顺序

    public boolean isSupportEntity() {
        return supportEntity;
    }

    public void setSupportEntity(boolean supportEntity) {
        this.supportEntity = supportEntity;
    }

    public boolean isShowLevel2Detail() {
        return showLevel2Detail;
    }

    public void setShowLevel2Detail(boolean showLevel2Detail) {
        this.showLevel2Detail = showLevel2Detail;
    }

    /**
     * List order is the display order. For example, a list of total, entityDiff and commonDiff
     * shows the total tab first.
     */
    public List<TabInfo> getSequenceObj() {
        return sequenceObj;
    }

    public void setSequenceObj(List<TabInfo> sequenceObj) {
        this.sequenceObj = sequenceObj;
    }
}
