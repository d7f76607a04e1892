/*
 * Serializable holder for one type string, set and read through a plain getter and setter pair,
 * with no default or validation.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

/**
 * 信息提取页面打开基础资料F7的参数
 */
public class TieShowF7VO implements Serializable {

    private static final long serialVersionUID = 5880736051720418693L;

    /**
     * 基础资料类型，如 currency
     */
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
