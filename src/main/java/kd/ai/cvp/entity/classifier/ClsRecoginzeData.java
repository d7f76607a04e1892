/*
 * Holds the recognition outcome for one image in a classification task. It records the matched
 * template, the table fields, the OCR result, an optional tie result, and per-plan results with
 * class-name-to-id pairs. Three static factories build the usual shapes: SUCCESS gives status
 * "success" with template, tables and OCR data; ERROR gives status "error" with template info
 * only; NO_REC gives only the image id, status "success" and a message. No constructor sets
 * templateType, pageNum, isRec, isMultiple, tieResult or the two multi-plan lists, so those come
 * only from setters.
 */
package kd.ai.cvp.entity.classifier;

import java.io.Serializable;
import java.util.List;

import kd.ai.cvp.entity.distinguish.OcrResult;
import kd.ai.cvp.entity.ie.MultipleClsName2Id;
import kd.ai.cvp.entity.ie.MultiplePlanResult;
import kd.ai.cvp.entity.template.Table;
import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

public class ClsRecoginzeData implements Serializable {
    private String imageId;
    private String templateId;
    private String templateNumber;
    private String templateName;
    private String templateType;
    /**
     * An Integer, so an unset page stays null, unlike the int pageNum of ClsPicTaskVO, which reads
     * as 0.
     */
    private Integer pageNum;
    /**
     * No constructor sets isRec or isMultiple, so both start as false.
     */
    private boolean isRec;
    private boolean isMultiple;
    private List<Table> tableField;
    private String status;
    private String progress;
    private OcrResult result;
    private TieResult tieResult;
    private List<MultiplePlanResult> multiplePlanResults;
    private List<MultipleClsName2Id> multipleClsName2Id;

    /**
     * These two literals are the only status values the factories write. Status is still a free
     * String, so setStatus can store any text.
     */
    private static final String success = "success";

    private static final String error = "error";

    /**
     * The parameter order differs from the constructor it calls. Here ocrResult comes before
     * progress, while the constructor takes status and progress before result, so the arguments
     * are rearranged in the call.
     */
    public static ClsRecoginzeData SUCCESS(String imageId, String templateId, String templateNumber, String templateName, List<Table> tableField, OcrResult ocrResult, String progress) {
        ClsRecoginzeData data = new ClsRecoginzeData(imageId, templateId, templateNumber, templateName, tableField, success, progress, ocrResult);
        return data;
    }

    /**
     * Leaves tableField and result null, so an error entry carries template identity but no OCR
     * data.
     */
    public static ClsRecoginzeData ERROR(String imageId, String templateId, String templateNumber, String templateName, String progress) {
        ClsRecoginzeData data = new ClsRecoginzeData(imageId, templateId, templateNumber, templateName, error, progress);
        return data;
    }

    /**
     * Puts its message in progress and marks status "success" while isRec stays false. A blank or
     * null desc is replaced by the localized text under key ClsRecoginzeData_0. For example,
     * NO_REC("img1", " ") stores that default text rather than the space.
     */
    public static ClsRecoginzeData NO_REC(String imageId, String desc) {
        ClsRecoginzeData data = new ClsRecoginzeData(imageId, success, StringUtils.isBlank(desc) ? ResManager.loadKDString("未匹配到模版信息","ClsRecoginzeData_0","ai-cvp-common", new Object[0]) : desc);
        return data;
    }

    public ClsRecoginzeData() {
    }

    /**
     * The three-field form that NO_REC uses. All template fields stay null.
     */
    public ClsRecoginzeData(String imageId, String status, String progress) {
        this.imageId = imageId;
        this.status = status;
        this.progress = progress;
    }

    public ClsRecoginzeData(String imageId, String templateId, String templateNumber, String templateName, String status, String progress) {
        this.imageId = imageId;
        this.templateId = templateId;
        this.templateNumber = templateNumber;
        this.templateName = templateName;
        this.status = status;
        this.progress = progress;
    }

    public ClsRecoginzeData(String imageId, String templateId, String templateNumber, String templateName, List<Table> tableField, String status, String progress, OcrResult result) {
        this.imageId = imageId;
        this.templateId = templateId;
        this.templateNumber = templateNumber;
        this.templateName = templateName;
        this.tableField = tableField;
        this.status = status;
        this.progress = progress;
        this.result = result;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public List<Table> getTableField() {
        return tableField;
    }

    public void setTableField(List<Table> tableField) {
        this.tableField = tableField;
    }

    public OcrResult getResult() {
        return result;
    }

    public void setResult(OcrResult result) {
        this.result = result;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Integer getPageNum() {
        return pageNum;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }

    public boolean getIsRec() {
        return isRec;
    }

    public void setIsRec(boolean rec) {
        isRec = rec;
    }

    public TieResult getTieResult() {
        return tieResult;
    }

    public void setTieResult(TieResult tieResult) {
        this.tieResult = tieResult;
    }

    public boolean getIsMultiple() {
        return isMultiple;
    }

    public void setIsMultiple(boolean multiple) {
        isMultiple = multiple;
    }

    public List<MultiplePlanResult> getMultiplePlanResults() {
        return multiplePlanResults;
    }

    public void setMultiplePlanResults(List<MultiplePlanResult> multiplePlanResults) {
        this.multiplePlanResults = multiplePlanResults;
    }

    public List<MultipleClsName2Id> getMultipleClsName2Id() {
        return multipleClsName2Id;
    }

    public void setMultipleClsName2Id(List<MultipleClsName2Id> multipleClsName2Id) {
        this.multipleClsName2Id = multipleClsName2Id;
    }
}
