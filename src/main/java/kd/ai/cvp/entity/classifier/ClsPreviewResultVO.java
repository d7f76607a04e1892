/*
 * Serializable preview result holding an error message and a list of file entries. Both start as
 * null until set.
 */
package kd.ai.cvp.entity.classifier;

import java.io.Serializable;
import java.util.List;

/**
 * 分类预览VO
 */
public class ClsPreviewResultVO implements Serializable {
    private String errorMsg;

    /**
     * When the list has elements, Java serialization of this object also needs ClsFileInfoVO to be
     * serializable.
     */
    private List<ClsFileInfoVO> files;

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public List<ClsFileInfoVO> getFiles() {
        return files;
    }

    public void setFiles(List<ClsFileInfoVO> files) {
        this.files = files;
    }
}
