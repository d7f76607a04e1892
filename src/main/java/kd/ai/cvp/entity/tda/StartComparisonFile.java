/*
 * Describes one input file for a comparison task: its location, name, an optional temporary file
 * id and a type, all as strings. It is Serializable and filled either through a constructor or the
 * setters.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;

/**
 * @desc: comparison task file param entity StartComparisonFile
 */
public class StartComparisonFile implements Serializable {

    private String url; //文件路径
    private String fileName; //文件名称
    private String tempFileId; //文件Id
    private String fileType;

    public StartComparisonFile() {
    }

    /**
     * Leaves tempFileId and fileType null; the three-argument form below also sets tempFileId.
     */
    public StartComparisonFile(String url, String fileName) {
        this.url = url;
        this.fileName = fileName;
    }
    public StartComparisonFile(String url, String fileName, String tempFileId) {
        this.url = url;
        this.fileName = fileName;
        this.tempFileId = tempFileId;
    }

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

    public String getTempFileId() {
        return tempFileId;
    }

    public void setTempFileId(String tempFileId) {
        this.tempFileId = tempFileId;
    }

    public String getFileType() {
        return fileType;
    }

    /**
     * fileType has no constructor parameter, so this setter is the only way to fill it.
     */
    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

}
