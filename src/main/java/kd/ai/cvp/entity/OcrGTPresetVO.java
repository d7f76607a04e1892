/*
 * One page's recognition result, stored as an ordered map with typed access to its pageNumber
 * entry.
 */
package kd.ai.cvp.entity;

import java.util.LinkedHashMap;

/**
 * 单页识别结果（PDF分片识别时每页一项）
 */
public class OcrGTPresetVO extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = -6900148162418522645L;

    private static final String PAGE_NUMBER = "pageNumber";

    /**
     * 页码，没有时为0
     */
    public int getPageNumber() {
        Object pageNumber = get(PAGE_NUMBER);
        if (pageNumber == null) {
            return 0;
        }
        // Numbers convert directly and anything else goes through its text. So "3" gives 3, while
        // a non-numeric string throws NumberFormatException.
        return pageNumber instanceof Number ? ((Number) pageNumber).intValue() : Integer.parseInt(pageNumber.toString());
    }

    public void setPageNumber(int pageNumber) {
        put(PAGE_NUMBER, pageNumber);
    }
}
