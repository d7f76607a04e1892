/*
 * One difference tab, pairing a type key with the text shown on it. DiffEntityVO keeps a list of
 * these in display order.
 */
package kd.ai.cvp.entity.tda.algoCompare;

import java.io.Serializable;

/**
 * @desc: 差异页签：类型与显示名称
 */
public class TabInfo implements Serializable {

    private static final long serialVersionUID = 2799384145479846360L;

    private String type; //差异类型：total/entityDiff/commonDiff
    private String showName; //显示名称

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }
}
