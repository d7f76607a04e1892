/*
 * Mutable bean filled through setters with the page count, scheduler file id and file type that
 * the algorithm scheduler returns.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

/**
 * 文件页数及算法调度文件id（/vrsp/license/queryFilePageCountAndFileId 返回的 data）
 */
public class AlgoPageNumAndFileIdVO implements Serializable {

    private static final long serialVersionUID = 1934472190851766037L;

    /**
     * 文件页数
     */
    private int pageNum;
    /**
     * 算法调度中的文件id，文件未上传到算法调度时为空
     */
    private Long fileId;
    /**
     * 文件类型
     */
    private String fileType;

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    /**
     * Boxed Long, so an absent id stays null instead of becoming 0; check for null before
     * unboxing.
     */
    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
