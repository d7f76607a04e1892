/*
 * Serializable tally of interface calls for license metering, with a total plus one counter per
 * kind of call. Each counter is a boxed Long that starts at 0L, so a new instance reads zero
 * everywhere until a setter is used. The class does no arithmetic: totalCount is set on its own
 * and is never summed from the other counters here.
 */
package kd.ai.cvp.entity.license;

import java.io.Serializable;

/**
 * @desc: 接口授权计次接口调用信息实体
 */
public class LicenseCallDosageModel implements Serializable {
    /**
     * Leaves every counter at 0L through the field initializers.
     */
    public LicenseCallDosageModel() {
    }
    // 合计调用的数量
    private Long totalCount = 0L;
    // 预设模板调用的数量
    private Long presetTemplateCallCount = 0L;
    // 自设计模板调用的数量
    private Long selfDesignTemplateCallCount = 0L;
    // 获取文件差异接口调用的数量
    private Long fileDifferenceCallCount = 0L;
    // 文档识别接口调用的数量
    private Long fileExtractCallCount = 0L;
    // 复杂解析接口调用的数量
    private Long complexFileCallCount  = 0L;
    // 分类器接口调用的数量
    private Long classifierCallCount  = 0L;
    // 防篡改接口调用的数量
    private Long tamperDetectCallCount = 0L;

    /**
     * Because the counters are Long objects, a setter given null makes the matching getter return
     * null instead of 0.
     */
    public Long getTotalCount() {
        return totalCount;
    }

    /**
     * Setting fileExtractCallCount to 3 leaves this total at 0; callers must keep the total in
     * step themselves.
     */
    public void setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
    }

    public Long getFileExtractCallCount() {
        return fileExtractCallCount;
    }

    public void setFileExtractCallCount(Long fileExtractCallCount) {
        this.fileExtractCallCount = fileExtractCallCount;
    }

    public Long getPresetTemplateCallCount() {
        return presetTemplateCallCount;
    }

    public void setPresetTemplateCallCount(Long presetTemplateCallCount) {
        this.presetTemplateCallCount = presetTemplateCallCount;
    }

    public Long getSelfDesignTemplateCallCount() {
        return selfDesignTemplateCallCount;
    }

    public void setSelfDesignTemplateCallCount(Long selfDesignTemplateCallCount) {
        this.selfDesignTemplateCallCount = selfDesignTemplateCallCount;
    }

    public Long getFileDifferenceCallCount() {
        return fileDifferenceCallCount;
    }

    public void setFileDifferenceCallCount(Long fileDifferenceCallCount) {
        this.fileDifferenceCallCount = fileDifferenceCallCount;
    }

    public Long getComplexFileCallCount() {
        return complexFileCallCount;
    }

    public void setComplexFileCallCount(Long complexFileCallCount) {
        this.complexFileCallCount = complexFileCallCount;
    }

    public Long getClassifierCallCount() {
        return classifierCallCount;
    }

    public void setClassifierCallCount(Long classifierCallCount) {
        this.classifierCallCount = classifierCallCount;
    }

    public Long getTamperDetectCallCount() {
        return tamperDetectCallCount;
    }

    public void setTamperDetectCallCount(Long tamperDetectCallCount) {
        this.tamperDetectCallCount = tamperDetectCallCount;
    }
}
