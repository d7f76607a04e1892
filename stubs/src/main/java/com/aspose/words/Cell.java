/*
 * Stand-in for Aspose.Words' table cell: its text (ending with the cell mark) and merge format.
 */
package com.aspose.words;

public class Cell extends Node {
    private final String text;
    private final CellFormat format;

    Cell(String text, int horizontalMerge, int verticalMerge) {
        super(NodeType.CELL);
        this.text = text;
        this.format = new CellFormat(horizontalMerge, verticalMerge);
    }

    @Override
    public String getText() {
        return text + "\u0007";
    }

    public CellFormat getCellFormat() {
        return format;
    }
}
