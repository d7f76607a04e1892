/*
 * Bundles the inputs for starting an extraction: the file, the page range and the id of the chosen
 * plan, all null until set.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

import kd.ai.cvp.entity.tda.StartComparisonFile;

/**
 * 开始提取入参：文件、页码范围及方案
 */
public class StartExtract implements Serializable {

    private static final long serialVersionUID = 1L;

    private StartComparisonFile file;//文件
    private PageSelection pageSelection;//提取范围
    /**
     * The plan is held only as a string id, not as an object, so its details have to be looked up
     * separately.
     */
    private String planId;//提取方案id

    public StartComparisonFile getFile() {
        return file;
    }

    public void setFile(StartComparisonFile file) {
        this.file = file;
    }

    public PageSelection getPageSelection() {
        return pageSelection;
    }

    public void setPageSelection(PageSelection pageSelection) {
        this.pageSelection = pageSelection;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }
}
