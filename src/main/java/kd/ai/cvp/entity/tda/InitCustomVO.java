/*
 * Bundles what the difference-analysis custom control needs when it initializes: the operation
 * kind and the attachment upload address. Depending on the operation, it may also carry a bill id,
 * a plan id, a previous task's files and result, preset base and compare attachments, or
 * quick-start file maps. operate, attUrl, billId, fileData and tdaData are fixed at construction
 * and have getters only. planId and the four attachment fields are set afterwards through setters.
 * Any field a constructor does not take stays null, or 0 for planId.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;
import java.util.Map;

import kd.ai.cvp.entity.InitTdaTieAttData;

/**
 * @desc: 差异分析自定义控件初始化（init）数据
 */
public class InitCustomVO implements Serializable {

    private static final long serialVersionUID = 2404847044089448452L;

    private String operate; //操作类型：tda_test_task/tda_show_task/tda_create_task 等
    private String attUrl; //附件上传地址
    private String billId; //业务单据id
    private long planId; //差异分析方案id
    private StartComparison fileData; //历史任务的文件信息
    private CompareData tdaData; //历史任务的比对结果
    private InitTdaTieAttData baseAttData; //预置原文档
    private InitTdaTieAttData compareAttData; //预置比对文档
    private Map<String, String> baseFile; //快速开始的原文档（url、fileName、tempFileId）
    private Map<String, String> compareFile; //快速开始的比对文档

    /**
     * Used when no bill is involved. billId, fileData and tdaData stay null.
     */
    public InitCustomVO(String operate, String attUrl) {
        this.operate = operate;
        this.attUrl = attUrl;
    }

    /**
     * Form tied to a bill but without history. fileData and tdaData stay null.
     */
    public InitCustomVO(String operate, String attUrl, String billId) {
        this.operate = operate;
        this.attUrl = attUrl;
        this.billId = billId;
    }

    /**
     * History form: carries the earlier task's file pair and comparison result together with the
     * bill id.
     */
    public InitCustomVO(String operate, String attUrl, String billId, StartComparison fileData, CompareData tdaData) {
        this.operate = operate;
        this.attUrl = attUrl;
        this.billId = billId;
        this.fileData = fileData;
        this.tdaData = tdaData;
    }

    public String getOperate() {
        return operate;
    }

    public String getAttUrl() {
        return attUrl;
    }

    public String getBillId() {
        return billId;
    }

    /**
     * Primitive long, so this reads 0 when setPlanId was never called.
     */
    public long getPlanId() {
        return planId;
    }

    public void setPlanId(long planId) {
        this.planId = planId;
    }

    public StartComparison getFileData() {
        return fileData;
    }

    public CompareData getTdaData() {
        return tdaData;
    }

    public InitTdaTieAttData getBaseAttData() {
        return baseAttData;
    }

    public void setBaseAttData(InitTdaTieAttData baseAttData) {
        this.baseAttData = baseAttData;
    }

    public InitTdaTieAttData getCompareAttData() {
        return compareAttData;
    }

    public void setCompareAttData(InitTdaTieAttData compareAttData) {
        this.compareAttData = compareAttData;
    }

    /**
     * The map is stored as given, not copied. Later changes the caller makes to it show through
     * here.
     */
    public Map<String, String> getBaseFile() {
        return baseFile;
    }

    public void setBaseFile(Map<String, String> baseFile) {
        this.baseFile = baseFile;
    }

    public Map<String, String> getCompareFile() {
        return compareFile;
    }

    public void setCompareFile(Map<String, String> compareFile) {
        this.compareFile = compareFile;
    }
}
