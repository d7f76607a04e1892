/*
 * Names the services whose page usage is counted against a traffic-package license, and gives each
 * a per-page consumption multiplier that is looked up by service name.
 */
package kd.ai.cvp.common.Enum;

/**
 * 流量包许可计数的服务名称及每页消耗倍率
 */
public enum LicenseCountServiceNameEnum {
    // 文档差异分析
    TDA_SERVICE_FOR_PDF("tdaServiceForPdf", 1),
    // 信息提取
    TIE_SERVICE_FOR_PDF("tieServiceForPdf", 1),
    // 复杂文档提取
    COMPLEX_DOC_EXTRACT("complexDocExtract", 1),
    // 组合识别
    COMBINATION_OCR("combinationOcr", 1),
    // 图片篡改检测
    TAMPER_DETECT("tamperDetect", 1);

    private String name;

    private int countTimes;

    LicenseCountServiceNameEnum(String name, int countTimes) {
        this.name = name;
        this.countTimes = countTimes;
    }

    public String getName() {
        return name;
    }

    /**
     * 按服务名称取消耗倍率，未知名称按1计
     */
    public static int getLicenseCountTimesByName(String name) {
        for (LicenseCountServiceNameEnum e : values()) {
            if (e.name.equals(name)) {
                return e.countTimes;
            }
        }
        // Unknown names, including null, fall back to 1. Every listed rate is also 1, so an
        // unlisted name currently counts the same as a listed one.
        return 1;
    }
}
