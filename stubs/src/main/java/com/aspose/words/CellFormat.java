/*
 * Stand-in for Aspose.Words' cell format: horizontal and vertical merge codes (CellMerge).
 */
package com.aspose.words;

public class CellFormat {
    private final int horizontalMerge;
    private final int verticalMerge;

    CellFormat(int horizontalMerge, int verticalMerge) {
        this.horizontalMerge = horizontalMerge;
        this.verticalMerge = verticalMerge;
    }

    public int getHorizontalMerge() {
        return horizontalMerge;
    }

    public int getVerticalMerge() {
        return verticalMerge;
    }
}
