/*
 * Maps the data of a cancel-task reply: whether the cancel succeeded, a reason code when it did
 * not, and page counts.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;

/**
 * @desc: 算法接口 /vrsp/doc/cancelTask 返回的 data
 */
public class TdaCancelTaskResultVO implements Serializable {

    private static final long serialVersionUID = 1253819672943395080L;

    private boolean cancelResult; //是否取消成功
    /**
     * Read this only when cancelResult is false. As a primitive int, it reads 0 when the reply
     * omits it.
     */
    private int code; //取消失败的原因码：30007已完成，30008已取消，30009异常任务
    /**
     * Together with usedNum, this shows how far recognition had got. For example, totalNum 10 and
     * usedNum 4 means 4 of 10 pages were processed before the cancel.
     */
    private int totalNum; //总页数
    private int usedNum; //已识别页数

    public boolean getCancelResult() {
        return cancelResult;
    }

    public void setCancelResult(boolean cancelResult) {
        this.cancelResult = cancelResult;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    public int getUsedNum() {
        return usedNum;
    }

    public void setUsedNum(int usedNum) {
        this.usedNum = usedNum;
    }
}
