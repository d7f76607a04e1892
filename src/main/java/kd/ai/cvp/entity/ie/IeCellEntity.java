/*
 * Identifies a table cell by row and column with value equality, so two instances for the same
 * cell count as one key in hash maps and sets.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.Objects;

/**
 * 表格单元格位置（行、列）
 */
public class IeCellEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private int cellRow;//行
    private int cellCol;//列

    public int getCellRow() {
        return cellRow;
    }

    public void setCellRow(int cellRow) {
        this.cellRow = cellRow;
    }

    public int getCellCol() {
        return cellCol;
    }

    public void setCellCol(int cellCol) {
        this.cellCol = cellCol;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IeCellEntity)) {
            return false;
        }
        IeCellEntity that = (IeCellEntity) o;
        // Compares only the two indexes, so a cell (2,3) equals any other (2,3) however it was
        // built.
        return cellRow == that.cellRow && cellCol == that.cellCol;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal cells hash alike; changing a field after
        // use as a key leaves the entry unreachable.
        return Objects.hash(cellRow, cellCol);
    }
}
