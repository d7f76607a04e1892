/*
 * Request body model for an OpenAPI call. The @ApiModel and @ApiParam annotations let the API
 * framework describe its two fields: a list of file paths and the code of a combined recognizer.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class ClassifierOpenapiVO implements Serializable {
    /**
     * The list is stored as given, with no check on null, emptiness or size.
     */
    @ApiParam(value = "苍穹文件路径")
    private List<String> fileUrls;
    @ApiParam(value = "组合识别器编码")
    private String classifierNumber;

    public List<String> getFileUrls() {
        return fileUrls;
    }

    public void setFileUrls(List<String> fileUrls) {
        this.fileUrls = fileUrls;
    }

    public String getClassifierNumber() {
        return classifierNumber;
    }

    public void setClassifierNumber(String classifierNumber) {
        this.classifierNumber = classifierNumber;
    }
}
