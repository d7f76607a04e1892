/*
 * Immutable result returned to the parent page after extracted data is imported into a business
 * bill. The code, message and untyped payload are fixed by the constructor and only read
 * afterwards.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

/**
 * 提取结果导入业务单据的返回结果，返回给父页面
 */
public class AlgoResultDataVO implements Serializable {

    private static final long serialVersionUID = 3340121959871716224L;

    /**
     * 返回代码，0表示成功
     */
    private int repCode;
    /**
     * 返回信息
     */
    private String repMessage;
    /**
     * 导入数据
     */
    private Object data;

    public AlgoResultDataVO(int repCode, String repMessage, Object data) {
        this.repCode = repCode;
        this.repMessage = repMessage;
        this.data = data;
    }

    public int getRepCode() {
        return repCode;
    }

    public String getRepMessage() {
        return repMessage;
    }

    public Object getData() {
        return data;
    }
}
