/*
 * One attachment that a business bill passes to the difference-analysis or information-extraction
 * page, read back from JSON in the page cache.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

/**
 * 业务单据预置给差异分析、信息提取页面的附件信息（来源页面缓存中的 JSON）
 */
public class InitTdaTieAttData implements Serializable {

    private static final long serialVersionUID = 7737406264182805172L;

    /**
     * 附件地址
     */
    private String url;
    /**
     * File name of the attachment as provided by the bill.
     */
    private String fileName;
    /**
     * 文件大小（字节）
     */
    private String fileSize;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The size is a string, so callers must parse it before comparing it against any limit.
     */
    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }
}
