/*
 * Describes one image made from an original file (a PDF page or the image itself), or one listed
 * classification file: where it is, how it is stored, which page it came from, and its
 * classification status and progress. The five-argument constructor fills the identity and
 * location fields, and name, type, status, progress and original URL are set afterwards through
 * setters. Status is kept as the enum's text, not as the enum value.
 */
package kd.ai.cvp.entity.classifier;

import java.io.Serializable;

import kd.ai.cvp.common.Enum.StorageTypeEnum;

/**
 * 分类文件信息：分类时为原始文件转换出的一张图片（PDF的一页），查询结果中为一个分类文件
 */
public class ClsFileInfo implements Serializable {

    private static final long serialVersionUID = -8036225171940958315L;

    /**
     * 原始文件id，0表示没有原始文件
     */
    private long originalfileid;
    /**
     * 图片id
     */
    private String imageId;
    /**
     * 图片地址
     */
    private String imagePath;
    /**
     * 图片存储类型
     */
    private StorageTypeEnum storagetype;
    /**
     * 图片在原始文件中的页码，从1开始
     */
    private Integer pageNum;
    private String imageName;
    /**
     * 文件类型（后缀）
     */
    private String imageType;
    /**
     * 分类状态，见 ClsFileTaskStatusEnum
     */
    private String status;
    private String progress;
    /**
     * 原始文件地址
     */
    private String originalFileUrl;

    public ClsFileInfo() {
    }

    /**
     * pageNum arrives as an int and is boxed, so an object built here always has a page, while the
     * no-argument constructor leaves it null. For example, the third page of a PDF gets pageNum 3.
     */
    public ClsFileInfo(long originalfileid, String imageId, String imagePath, StorageTypeEnum storagetype, int pageNum) {
        this.originalfileid = originalfileid;
        this.imageId = imageId;
        this.imagePath = imagePath;
        this.storagetype = storagetype;
        this.pageNum = pageNum;
    }

    /**
     * Returns a primitive long, so an id that was never set reads as 0, the value that means there
     * is no original file.
     */
    public long getOriginalfileid() {
        return originalfileid;
    }

    public void setOriginalfileid(long originalfileid) {
        this.originalfileid = originalfileid;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public StorageTypeEnum getStoragetype() {
        return storagetype;
    }

    public void setStoragetype(StorageTypeEnum storagetype) {
        this.storagetype = storagetype;
    }

    /**
     * Returns the boxed Integer, which is null for objects made with the no-argument constructor
     * until setPageNum is called.
     */
    public Integer getPageNum() {
        return pageNum;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getImageType() {
        return imageType;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Accepts any text; it is not checked against the ClsFileTaskStatusEnum values.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getOriginalFileUrl() {
        return originalFileUrl;
    }

    public void setOriginalFileUrl(String originalFileUrl) {
        this.originalFileUrl = originalFileUrl;
    }
}
