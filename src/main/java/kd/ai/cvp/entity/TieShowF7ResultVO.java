/*
 * Returns the basic-data type chosen in the information extraction page's F7 lookup as a single
 * settable string.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

/**
 * 信息提取页面基础资料F7的返回内容
 */
public class TieShowF7ResultVO implements Serializable {

    private static final long serialVersionUID = -4452716120990513378L;

    /**
     * 基础资料类型，取自 TieShowF7VO
     */
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
