/*
 * Keeps one page's result together with its page number; the result is typed as Object, so readers
 * cast it to whatever type was stored.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

public class PageRecResult implements Serializable {

    /**
     * Fixed at 1 so that serialized copies stay readable as long as field changes remain
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primitive int, so an unset page number reads 0.
     */
    private int pageNum;

    private Object pageRecResult;

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public Object getPageRecResult() {
        return pageRecResult;
    }

    public void setPageRecResult(Object pageRecResult) {
        this.pageRecResult = pageRecResult;
    }
}
