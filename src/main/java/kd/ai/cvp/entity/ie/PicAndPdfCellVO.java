/*
 * Describes one table cell by its row and column span and its text, given both as one combined
 * string and as recognised lines with positions. A PicAndPdfTableVO holds a list of these.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

/**
 * 表格单元格
 */
public class PicAndPdfCellVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All four span bounds default to 0, so a cell left unfilled looks like one at the top-left
     * corner.
     */
    private int startRow;//起始行
    private int endRow;//结束行
    private int startCol;//起始列
    private int endCol;//结束列
    /**
     * 单元格文本
     */
    private String combinedText;
    /**
     * 单元格文本行
     */
    private List<PicAndPdfTextLineVO> textLines;

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public int getEndRow() {
        return endRow;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public void setStartCol(int startCol) {
        this.startCol = startCol;
    }

    public int getEndCol() {
        return endCol;
    }

    public void setEndCol(int endCol) {
        this.endCol = endCol;
    }

    public String getCombinedText() {
        return combinedText;
    }

    public void setCombinedText(String combinedText) {
        this.combinedText = combinedText;
    }

    /**
     * May be null when only combinedText was filled; the two are stored separately and nothing
     * keeps them in step.
     */
    public List<PicAndPdfTextLineVO> getTextLines() {
        return textLines;
    }

    public void setTextLines(List<PicAndPdfTextLineVO> textLines) {
        this.textLines = textLines;
    }
}
