/*
 * Holds the string code stored for a license, telling temporary ("temp") from formal ("formal")
 * licenses.
 */
package kd.ai.cvp.common.Enum;

/**
 * 许可类型（计量计费类型）：临时许可或正式许可
 */
public enum LicenseTypeEnum {
    // 临时许可
    TEMP_LICENSE("temp"),
    // 正式许可
    FORMAL_LICENSE("formal");

    private String type;

    LicenseTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
