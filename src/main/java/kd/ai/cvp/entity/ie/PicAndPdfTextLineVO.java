/*
 * Represents one recognised line of text with its corner box and page. Table cells and pictures
 * both use it as their line type.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 识别出的文本行
 */
public class PicAndPdfTextLineVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 文字内容
     */
    private String words;
    /**
     * 位置
     */
    private LayoutLocation location;
    /**
     * 页码
     */
    private int pageNum;
    /**
     * Start of each character as a fraction of the line width. The OCR reply names it
     * "positions".
     */
    @JSONField(name = "positions")
    private List<Double> position;

    public String getWords() {
        return words;
    }

    public void setWords(String words) {
        this.words = words;
    }

    public LayoutLocation getLocation() {
        return location;
    }

    public void setLocation(LayoutLocation location) {
        this.location = location;
    }

    /**
     * Primitive int, so a line without a page reads as 0.
     */
    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    /**
     * The field annotation makes fastjson read and write this list under the key positions, while
     * Java code uses the singular name.
     */
    public List<Double> getPosition() {
        return position;
    }

    public void setPosition(List<Double> position) {
        this.position = position;
    }
}
