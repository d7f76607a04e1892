/*
 * Holds a table from a layout block as row and column counts plus a flat list of cells, each of
 * which gives its own span.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

/**
 * 版面块中的表格
 */
public class PicAndPdfTableVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private int rowNumber;//行数
    private int colNumber;//列数
    /**
     * Cells are kept in one list rather than a grid, so finding a cell means matching its row and
     * column fields.
     */
    private List<PicAndPdfCellVO> cells;//单元格

    public int getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(int rowNumber) {
        this.rowNumber = rowNumber;
    }

    public int getColNumber() {
        return colNumber;
    }

    public void setColNumber(int colNumber) {
        this.colNumber = colNumber;
    }

    public List<PicAndPdfCellVO> getCells() {
        return cells;
    }

    public void setCells(List<PicAndPdfCellVO> cells) {
        this.cells = cells;
    }
}
