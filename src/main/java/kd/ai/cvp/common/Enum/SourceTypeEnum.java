/*
 * String codes "1" to "8" for where a record originates, such as custom or preset templates, file
 * comparison, classification and tamper detection.
 */
package kd.ai.cvp.common.Enum;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum SourceTypeEnum {

    /**
     * 自定义模板
     */
    SELFDESIGNTEMPLATE("1"),

    /**
     * 预设模板
     */
    PRESETTEMPLATE("2"),

    /**
     * 文件对比
     */
    FILEDIFFERENCE("3"),

    /**
     * 信息提取
     */
    INFOEXTRACT("4"),

    EXTRACT_VARIABLES_SITE("5"),

    /**
     * 复杂文档提取
     */
    COMPLEX_DOC_EXTRACT("6"),

    /**
     * 图文分类
     */
    CLASSIFIER("7"),

    /**
     * AI变造检测
     */
    TAMPER_DETECT("8");
    private String sourceType;

    SourceTypeEnum(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceType() {
        return sourceType;
    }

    /**
     * Collects every code in declaration order, giving "1" through "8". A newly added constant is
     * included automatically.
     */
    public static List<String> getAllValues() {
        return Arrays.stream(values())
                .map(SourceTypeEnum::getSourceType)
                .collect(Collectors.toList());
    }
}
