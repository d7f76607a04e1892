/*
 * Describes one page returned by large-model layout recognition: page number, time cost, page
 * height and width, and a list of layout blocks. Each PageData block has a type, subtype, index,
 * text and LayoutPosition. A block may also carry table cells as CellData spans or an image as
 * FigureData. TieExtractData keeps a list of these pages in its non-transient llmLayoutData.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

/**
 * Neither this class nor its nested classes declare serialVersionUID, so the JVM computes one from
 * each class's structure. Adding, removing or renaming a field changes that value, and Java
 * streams written before the change then fail to deserialize.
 */
public class VLLMComplexRecResultVO implements Serializable {
    private int pageNum;
    private long pageTimeCost;
    private int pageHeight;
    private int pageWidth;
    /**
     * Null until setPageData is called; a page without blocks may hold either null or an empty
     * list, so readers should check both.
     */
    private List<PageData> pageData;

    public List<PageData> getPageData() {
        return pageData;
    }

    public void setPageData(List<PageData> pageData) {
        this.pageData = pageData;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public long getPageTimeCost() {
        return pageTimeCost;
    }

    public void setPageTimeCost(long pageTimeCost) {
        this.pageTimeCost = pageTimeCost;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
    }

    public static class PageData implements Serializable {
        /** 版面类型 */
        private String layoutType;
        /**
         * Kept separately from the block's place in pageData, so reordering the list leaves each
         * block's own index unchanged.
         */
        private int layoutIdx;
        private String layoutText;
        private LayoutPosition layoutPosition;
        private String layoutSubType;
        /**
         * Filled for blocks that hold table content; each CellData gives the row and column span
         * of one cell.
         */
        private List<CellData> cellData;

        /**
         * Independent of cellData; both stay null unless set, and nothing here forces only one of
         * them to be present.
         */
        private FigureData figureData;

        public int getLayoutIdx() {
            return layoutIdx;
        }

        public void setLayoutIdx(int layoutIdx) {
            this.layoutIdx = layoutIdx;
        }

        public String getLayoutText() {
            return layoutText;
        }

        public void setLayoutText(String layoutText) {
            this.layoutText = layoutText;
        }

        public LayoutPosition getLayoutPosition() {
            return layoutPosition;
        }

        public void setLayoutPosition(LayoutPosition layoutPosition) {
            this.layoutPosition = layoutPosition;
        }

        public FigureData getFigureData() {
            return figureData;
        }

        public void setFigureData(FigureData figureData) {
            this.figureData = figureData;
        }

        public List<CellData> getCellData() {
            return cellData;
        }

        public void setCellData(List<CellData> cellData) {
            this.cellData = cellData;
        }

        public String getLayoutSubType() {
            return layoutSubType;
        }

        public void setLayoutSubType(String layoutSubType) {
            this.layoutSubType = layoutSubType;
        }

        public String getLayoutType() {
            return layoutType;
        }

        public void setLayoutType(String layoutType) {
            this.layoutType = layoutType;
        }
    }

    /**
     * Each constant holds the lowercase text returned by getType. The enum is private, so only
     * code inside VLLMComplexRecResultVO can refer to it. layoutSubType is a plain String that is
     * not checked against these values.
     */
    private enum LayoutSubTypeEnum {

       HANDWITTEN("handwritten"),STAMP("stamp"),CHART("chart"),QRCODE("qrcode"),BARCODE("barcode"),NORM("norm");

        private String type;

        LayoutSubTypeEnum(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * A table cell spanning rows startRow to endRow and columns startCol to endCol; the bounds are
     * plain ints with no check that start is at most end.
     */
    public static class CellData implements Serializable {

        private int startRow;
        private int startCol;
        private  int endRow;
        private int endCol;
        /**
         * Typed as List<Object>, so this class fixes no element type; readers must check each
         * element's type before casting.
         */
        private List<Object> content;

        public int getStartRow() {
            return startRow;
        }

        public void setStartRow(int startRow) {
            this.startRow = startRow;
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

        public int getEndCol() {
            return endCol;
        }

        public void setEndCol(int endCol) {
            this.endCol = endCol;
        }

        public List<Object> getContent() {
            return content;
        }

        public void setContent(List<Object> content) {
            this.content = content;
        }
    }

    /**
     * Same three properties as FigureData, with the position also typed LayoutPosition; unlike the
     * other nested classes it does not implement Serializable.
     */
    public static class Content {

        private LayoutPosition figurePosition;
        private String figurePath;
        private String figureContent;

        public LayoutPosition getFigurePosition() {
            return figurePosition;
        }

        public void setFigurePosition(LayoutPosition figurePosition) {
            this.figurePosition = figurePosition;
        }

        public String getFigurePath() {
            return figurePath;
        }

        public void setFigurePath(String figurePath) {
            this.figurePath = figurePath;
        }

        public String getFigureContent() {
            return figureContent;
        }

        public void setFigureContent(String figureContent) {
            this.figureContent = figureContent;
        }
    }

    /**
     * Image block data: the stored path, the recognized content and the image's LayoutPosition on
     * the page.
     */
    public static class FigureData implements Serializable {
        private String figurePath;
        private String figureContent;

        private LayoutPosition figurePosition;

        public String getFigurePath() {
            return figurePath;
        }

        public void setFigurePath(String figurePath) {
            this.figurePath = figurePath;
        }

        public String getFigureContent() {
            return figureContent;
        }

        public void setFigureContent(String figureContent) {
            this.figureContent = figureContent;
        }

        public LayoutPosition getFigurePosition() {
            return figurePosition;
        }

        public void setFigurePosition(LayoutPosition figurePosition) {
            this.figurePosition = figurePosition;
        }
    }

}
