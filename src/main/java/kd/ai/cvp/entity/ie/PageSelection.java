package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * Page range of an extraction: the range type (see IeSelectRangeEnum) and, for a custom range,
 * the text the user entered such as "1-3,5".
 */
public class PageSelection implements Serializable {

    private static final long serialVersionUID = 1L;

    private int type;//提取范围类型
    private String freeSelection;//自定义提取范围内容

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFreeSelection() {
        return freeSelection;
    }

    public void setFreeSelection(String freeSelection) {
        this.freeSelection = freeSelection;
    }
}
