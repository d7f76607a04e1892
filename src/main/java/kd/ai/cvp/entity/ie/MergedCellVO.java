/*
 * Describes one merged rectangle of cells on a numbered sheet by its start and end row and column,
 * plus the text it holds. equals and hashCode use only the sheet number and the four bounds, so
 * two instances with different cellValue count as one cell in sets and maps. All fields are
 * mutable, so changing a bound after putting an instance in a hash set or map makes later lookups
 * miss it.
 */
package kd.ai.cvp.entity.ie;

import java.util.Objects;

public class MergedCellVO  {

    private int startRow;

    private int endRow;

    private int startCol;

    private int endCol;

    /**
     * Starts as empty text rather than null, though the six-argument constructor can still store
     * null.
     */
    private String cellValue="";

    /**
     * Sheet index compared in equals; the constructors take it as sheetNo, while the field and its
     * accessors use sheeNo.
     */
    private int sheeNo;

    public MergedCellVO(){
    }

    /**
     * Leaves cellValue at the empty string.
     */
    public MergedCellVO(int startRow, int endRow, int startCol, int endCol,int sheetNo) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.startCol = startCol;
        this.endCol = endCol;
        this.sheeNo=sheetNo;
    }

    public MergedCellVO(int startRow, int endRow, int startCol, int endCol,int sheetNo, String cellValue) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.startCol = startCol;
        this.endCol = endCol;
        this.sheeNo=sheetNo;
        this.cellValue = cellValue;
    }

    public int getEndCol() {
        return endCol;
    }

    public void setEndCol(int endCol) {
        this.endCol = endCol;
    }

    public int getStartCol() {
        return startCol;
    }

    public void setStartCol(int startCol) {
        this.startCol = startCol;
    }

    public int getEndRow() {
        return endRow;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false; an instance of a subclass
        // with the same bounds compares equal from this side.
        if (obj instanceof MergedCellVO) {
            int startRow = ((MergedCellVO) obj).getStartRow();
            int endRow = ((MergedCellVO) obj).getEndRow();
            int startCol = ((MergedCellVO) obj).getStartCol();
            int endCol = ((MergedCellVO) obj).getEndCol();
            int sheeNo = ((MergedCellVO) obj).getSheeNo();
            // Example: sheet 0, rows 2 to 3, columns 1 to 4 holding "Total" equals the same bounds
            // holding "", because cellValue is not compared; sheet 1 with those bounds does not.
            if (this.getSheeNo()==sheeNo&&this.getStartRow() == startRow && this.getEndRow() == endRow && this.getStartCol() == startCol && this.getEndCol() == endCol) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the five ints that equals compares, so equal instances always get equal
        // hashes; leaving cellValue out keeps the two methods in step.
        return Objects.hash(sheeNo, startRow, endRow, startCol, endCol);
    }


    public String getCellValue() {
        return cellValue;
    }

    public void setCellValue(String cellValue) {
        this.cellValue = cellValue;
    }

    public int getSheeNo() {
        return sheeNo;
    }

    public void setSheeNo(int sheeNo) {
        this.sheeNo = sheeNo;
    }
}
