/*
 * Integer codes for the extraction strategy, from plain extraction (0) to automatic (6), with a
 * lookup from a stored code back to its constant.
 */
package kd.ai.cvp.common.Enum;

public enum IeExtractTypeEnum {
    COMMON_EXTRACT(0), //普通抽取
    LLM_EXTRACT(1), //大模型抽取
    COMMON_AND_LLM_EXTRACT(2), //组合
    COMMON_TABLE_EXTRACT(3),//通用表格抽取
    COMMON_SPLIT(4),//整体拆分
    COMMON_AND_VLLM_EXTRACT(5), // 视觉语言大模型
    AUTO_EXTRACT(6); // 自动抽取

    private int extractType;

    IeExtractTypeEnum(int extractType) {
        this.extractType = extractType;
    }

    public int getExtractType() {
        return extractType;
    }

    /**
     * True only for 4 (whole split) and 5 (vision-language model). Every other code, including 6,
     * gives false.
     */
    public static boolean byVLLM(int intTieType) {
        return COMMON_SPLIT.getExtractType() == intTieType || COMMON_AND_VLLM_EXTRACT.getExtractType() == intTieType;
    }

    /**
     * Returns the constant whose code matches; for example, 3 gives COMMON_TABLE_EXTRACT. Codes
     * outside 0 to 6 give null.
     */
    public static IeExtractTypeEnum getTypeEnum(int type) {
        for (IeExtractTypeEnum value : IeExtractTypeEnum.values()) {
            if (value.getExtractType() == type) {
                return value;
            }
        }
        return null;
    }
}
