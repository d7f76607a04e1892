/*
 * Carries one picture taken from a local document: where it sat (zero-based row and column), its
 * name and bytes, its OCR text and lines, and its address after upload. Fields start null or 0 and
 * are filled one by one through setters, so picWords, textLines and picCosmicUrl may still be null
 * when read.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

/**
 * 本地文档中的图片信息
 */
public class PicInfoVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both indexes default to 0, which is also a valid position, so an unset picture looks like
     * one at row 0, column 0.
     */
    private int rowIdx;//所在行，从0开始
    private int colIdx;//所在列，从0开始
    private String picName;//图片名称
    /**
     * 图片内容
     */
    private byte[] bytes;
    /**
     * 图片文字（OCR combined_result）
     */
    private String picWords;
    /**
     * 图片文本行（OCR words_result）
     */
    private List<PicAndPdfTextLineVO> textLines;
    /**
     * 上传后的图片地址
     */
    private String picCosmicUrl;

    public int getRowIdx() {
        return rowIdx;
    }

    public void setRowIdx(int rowIdx) {
        this.rowIdx = rowIdx;
    }

    public int getColIdx() {
        return colIdx;
    }

    public void setColIdx(int colIdx) {
        this.colIdx = colIdx;
    }

    public String getPicName() {
        return picName;
    }

    public void setPicName(String picName) {
        this.picName = picName;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public String getPicWords() {
        return picWords;
    }

    public void setPicWords(String picWords) {
        this.picWords = picWords;
    }

    public List<PicAndPdfTextLineVO> getTextLines() {
        return textLines;
    }

    public void setTextLines(List<PicAndPdfTextLineVO> textLines) {
        this.textLines = textLines;
    }

    public String getPicCosmicUrl() {
        return picCosmicUrl;
    }

    public void setPicCosmicUrl(String picCosmicUrl) {
        this.picCosmicUrl = picCosmicUrl;
    }
}
