/*
 * Keeps one file's name and raw contents together as a serializable pair; both start null and are
 * set separately.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 本地提取的文件：文件名及文件内容
 */
public class ExtractFileInfoVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fileName;//文件名
    private byte[] bytes;//文件内容

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made by a caller show through this
     * object.
     */
    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
