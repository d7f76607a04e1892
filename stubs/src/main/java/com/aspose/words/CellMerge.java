/*
 * Stand-in for Aspose.Words' cell merge codes (only those the Word classes read).
 */
package com.aspose.words;

public final class CellMerge {
    public static final int FIRST = 1;
    public static final int PREVIOUS = 2;

    private CellMerge() {
    }
}
