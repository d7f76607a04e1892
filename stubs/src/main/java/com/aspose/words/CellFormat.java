/*
 * Stand-in for Aspose.Words' cell format. Only the members the Word classes call are declared; no
 * instance is ever made, as Document refuses to read a document here.
 */
package com.aspose.words;

public abstract class CellFormat {
    public abstract int getHorizontalMerge();

    public abstract int getVerticalMerge();
}
