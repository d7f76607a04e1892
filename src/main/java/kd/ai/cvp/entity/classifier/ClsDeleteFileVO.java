/*
 * Names files to delete by cloud file id and by url, each held as one plain string with no parsing
 * here.
 */
package kd.ai.cvp.entity.classifier;

public class ClsDeleteFileVO {
    private String fileIds;
    private String fileUrls;

    public String getFileIds() {
        return fileIds;
    }

    public void setFileIds(String fileIds) {
        this.fileIds = fileIds;
    }

    public String getFileUrls() {
        return fileUrls;
    }

    public void setFileUrls(String fileUrls) {
        this.fileUrls = fileUrls;
    }
}
