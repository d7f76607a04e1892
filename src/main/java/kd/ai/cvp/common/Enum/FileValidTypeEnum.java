/*
 * Resolves the one-letter role code sent with a difference-analysis file to the base or comparison
 * role, using an exact, case-sensitive scan.
 */
package kd.ai.cvp.common.Enum;

/**
 * 差异分析待校验文件的角色：原文档 b、比对文档 c
 */
public enum FileValidTypeEnum {
    // 原文档
    BASE("b"),
    // 比对文档
    COMPARISON("c");

    private String type;

    FileValidTypeEnum(String type) {
        this.type = type;
    }

    /**
     * 按类型取枚举，未知类型返回null
     */
    public static FileValidTypeEnum getTypeEnum(String type) {
        for (FileValidTypeEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }

    /**
     * True only for "b" or "c"; "B", null or any other value gives false.
     */
    public static boolean exist(String type) {
        return getTypeEnum(type) != null;
    }
}
