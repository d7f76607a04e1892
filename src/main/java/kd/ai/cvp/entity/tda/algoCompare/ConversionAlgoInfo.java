/*
 * Describes one page image produced by the algorithm's conversion: its file id, image and preview
 * addresses, pixel size, page number and a token count. The five-argument constructor leaves
 * previewPath null and tokens 0. Those two are filled later through setters when needed.
 */
package kd.ai.cvp.entity.tda.algoCompare;

import java.io.Serializable;

/**
 * @desc: 算法转换出的单页图片信息
 */
public class ConversionAlgoInfo implements Serializable {

    private static final long serialVersionUID = 1629937159334980141L;

    private Long imageId; //算法文件id
    private String imagePath; //图片地址
    private String previewPath; //预览地址（原图地址）
    /**
     * Boxed Integer, as are the height and page number, so each can be null. Unboxing them without
     * a check throws NullPointerException.
     */
    private Integer imageWidth; //图片宽度
    private Integer imageHeight; //图片高度
    private Integer pageNum; //页码
    /**
     * A primitive int, unlike the size fields, so an unset count reads 0 rather than null. Summing
     * over pages gives a document total; for example, three pages of 800 tokens make 2400.
     */
    private int tokens; //图片折算的大模型token数

    public ConversionAlgoInfo() {
    }

    public ConversionAlgoInfo(Long imageId, String imagePath, Integer imageWidth, Integer imageHeight, Integer pageNum) {
        this.imageId = imageId;
        this.imagePath = imagePath;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.pageNum = pageNum;
    }

    public Long getImageId() {
        return imageId;
    }

    public void setImageId(Long imageId) {
        this.imageId = imageId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    public Integer getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(Integer imageWidth) {
        this.imageWidth = imageWidth;
    }

    public Integer getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(Integer imageHeight) {
        this.imageHeight = imageHeight;
    }

    public Integer getPageNum() {
        return pageNum;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }

    public int getTokens() {
        return tokens;
    }

    public void setTokens(int tokens) {
        this.tokens = tokens;
    }
}
