/*
 * Serializable description of a combined recognizer. It holds the recognizer's code, name and
 * description, its classification method, the large-model type, the file extraction mode, two
 * model numbers, a supportmix setting and the list of templates it combines. Only getters and
 * setters are present, so any check on values is done by the code that fills it.
 */
package kd.ai.cvp.entity.classifier;

import java.io.Serializable;
import java.util.List;

public class CombinedClsInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps earlier serialized instances readable after compatible field
     * changes. Changing it makes those instances fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 2609373613120521637L;
    private String clsNumber;
    private String clsName;
    private String desc;
    private String clsMethod;
    private String clsLlmType;
    private String clsFileExtractModel;
    private String clsLlmNumber;//组合识别器关联大模型编码
    private String clsMultiLlmNumber;

    /**
     * An int rather than a boolean, so it defaults to 0 and nothing here limits it to 0 or 1.
     */
    private int supportmix;

    /**
     * Holds the list reference passed to the setter. When the list has elements, serializing this
     * object needs CombinedClsTemplateInfo to be serializable too.
     */
    private List<CombinedClsTemplateInfo> templateInfos;

    public String getClsNumber() {
        return clsNumber;
    }

    public void setClsNumber(String clsNumber) {
        this.clsNumber = clsNumber;
    }

    public String getClsName() {
        return clsName;
    }

    public void setClsName(String clsName) {
        this.clsName = clsName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getClsMethod() {
        return clsMethod;
    }

    public void setClsMethod(String clsMethod) {
        this.clsMethod = clsMethod;
    }

    public String getClsLlmNumber() {
        return clsLlmNumber;
    }

    public void setClsLlmNumber(String clsLlmNumber) {
        this.clsLlmNumber = clsLlmNumber;
    }

    public List<CombinedClsTemplateInfo> getTemplateInfos() {
        return templateInfos;
    }

    public void setTemplateInfos(List<CombinedClsTemplateInfo> templateInfos) {
        this.templateInfos = templateInfos;
    }

    public String getClsLlmType() {
        return clsLlmType;
    }

    public void setClsLlmType(String clsLlmType) {
        this.clsLlmType = clsLlmType;
    }

    public String getClsFileExtractModel() {
        return clsFileExtractModel;
    }

    public void setClsFileExtractModel(String clsFileExtractModel) {
        this.clsFileExtractModel = clsFileExtractModel;
    }

    public String getClsMultiLlmNumber() {
        return clsMultiLlmNumber;
    }

    public void setClsMultiLlmNumber(String clsMultiLlmNumber) {
        this.clsMultiLlmNumber = clsMultiLlmNumber;
    }

    public int getSupportmix() {
        return supportmix;
    }

    public void setSupportmix(int supportmix) {
        this.supportmix = supportmix;
    }
}
