/*
 * Describes which pages to extract: an integer type for the kind of range and freeSelection for
 * the free-form text when a custom range is chosen.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 提取页码范围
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
