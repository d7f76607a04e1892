/*
 * Describes one file to be classified: its address, id, name, suffix, size, page count and storage
 * type. The id, size and page count are held as text, so anyone needing numbers must parse them.
 */
package kd.ai.cvp.entity.classifier;

import java.io.Serializable;

import kd.ai.cvp.common.Enum.StorageTypeEnum;

/**
 * 待分类的目标文件
 */
public class ClsTargetFile implements Serializable {

    private static final long serialVersionUID = 6349218753096124011L;

    /**
     * 文件地址（附件或临时文件路径）
     */
    private String url;
    /**
     * 文件id（分类文件或原始文件的主键），数字文本
     */
    private String fileId;
    private String fileName;
    /**
     * 文件后缀，如 pdf、jpg
     */
    private String fileType;
    private String fileSize;
    /**
     * 文件页数
     */
    private String pageNum;
    /**
     * 文件存储类型
     */
    private StorageTypeEnum storageType;

    public ClsTargetFile() {
    }

    /**
     * Sets every field except pageNum, which stays null until setPageNum is called.
     */
    public ClsTargetFile(String url, String fileId, String fileName, String fileType, String fileSize, StorageTypeEnum storageType) {
        this.url = url;
        this.fileId = fileId;
        this.fileName = fileName;
        this.fileType = fileType;
        this.fileSize = fileSize;
        this.storageType = storageType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getPageNum() {
        return pageNum;
    }

    public void setPageNum(String pageNum) {
        this.pageNum = pageNum;
    }

    public StorageTypeEnum getStorageType() {
        return storageType;
    }

    public void setStorageType(StorageTypeEnum storageType) {
        this.storageType = storageType;
    }

    /**
     * Used when the file list is logged.
     */
    @Override
    public String toString() {
        // Prints every field except pageNum; a null field appears as the text null.
        return "ClsTargetFile{fileId=" + fileId + ", fileName=" + fileName + ", fileType=" + fileType
                + ", fileSize=" + fileSize + ", storageType=" + storageType + ", url=" + url + "}";
    }
}
