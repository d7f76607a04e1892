/*
 * Base parameters for recognizing one page after classification: where the page is stored, its
 * path and the template code. Subclasses add what each kind of recognition needs. The setter does
 * not check the storage type, so the limit to TMP and ATTACHMENT is kept by the code that reads
 * it.
 */
package kd.ai.cvp.entity.classifier.param;

import java.io.Serializable;

import kd.ai.cvp.common.Enum.StorageTypeEnum;

/**
 * 分类后单页识别的参数，自定义模板见 ClsRecOcrParams，预置模板见 ClsRecPreParams
 */
public class ClsRecParams implements Serializable {

    private static final long serialVersionUID = -2461990381720534592L;

    /**
     * 待识别文件的存储类型，仅支持 TMP 和 ATTACHMENT
     */
    private StorageTypeEnum storageType;
    /**
     * 待识别文件地址
     */
    private String filePath;
    /**
     * 模板编码
     */
    private String templateNumber;

    public StorageTypeEnum getStorageType() {
        return storageType;
    }

    public void setStorageType(StorageTypeEnum storageType) {
        this.storageType = storageType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }
}
