/*
 * Integer codes that tell attachment storage (1) apart from temporary files (2).
 */
package kd.ai.cvp.common.Enum;

public enum CosmicFileTypeEnum {
    // 附件
    TYPE_ATTACHEMENT(1),
    // 临时文件
    TYPE_TEMP(2);

    private int fileType;

    CosmicFileTypeEnum(int fileType) {
        this.fileType = fileType;
    }

    public int getFileType() {
        return fileType;
    }
}
