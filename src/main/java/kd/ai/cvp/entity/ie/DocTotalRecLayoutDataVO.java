/*
 * One layout block of a recognized document page, identified by page number and block index and
 * typed by a layout-type text. Text, lines, table, images and location are independent fields.
 * Which of them are filled follows the layout type: a table block has a table, an image block has
 * images, and other blocks leave them null.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

/**
 * 文档版面块（标题、正文、表格、图片、页眉等）
 */
public class DocTotalRecLayoutDataVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 页码
     */
    private int pageNum;
    /**
     * 版面序号
     */
    private int layoutIdx;
    /**
     * 版面类型，见 OcrLayoutTypeEnum
     */
    private String layoutType;
    /**
     * 版面文本
     */
    private String text;
    /**
     * 文本行
     */
    private List<PicAndPdfTextLineVO> textLines;
    /**
     * 表格，非表格版面为空
     */
    private PicAndPdfTableVO table;
    /**
     * 图片，图片版面使用
     */
    private List<HtmlImage> images;
    /**
     * 版面位置
     */
    private LayoutLocation layoutLocation;

    /**
     * pageNum and layoutIdx are primitive ints, so an unset value reads as 0 and cannot be told
     * apart from a real 0.
     */
    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getLayoutIdx() {
        return layoutIdx;
    }

    public void setLayoutIdx(int layoutIdx) {
        this.layoutIdx = layoutIdx;
    }

    public String getLayoutType() {
        return layoutType;
    }

    /**
     * Any text is accepted; it is not checked against OcrLayoutTypeEnum.
     */
    public void setLayoutType(String layoutType) {
        this.layoutType = layoutType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<PicAndPdfTextLineVO> getTextLines() {
        return textLines;
    }

    public void setTextLines(List<PicAndPdfTextLineVO> textLines) {
        this.textLines = textLines;
    }

    /**
     * Returns null for blocks that are not tables, so check for null before reading cells.
     */
    public PicAndPdfTableVO getTable() {
        return table;
    }

    public void setTable(PicAndPdfTableVO table) {
        this.table = table;
    }

    public List<HtmlImage> getImages() {
        return images;
    }

    public void setImages(List<HtmlImage> images) {
        this.images = images;
    }

    public LayoutLocation getLayoutLocation() {
        return layoutLocation;
    }

    public void setLayoutLocation(LayoutLocation layoutLocation) {
        this.layoutLocation = layoutLocation;
    }
}
