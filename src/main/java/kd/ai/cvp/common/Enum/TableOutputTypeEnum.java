/*
 * Normalizes a caller's table output format request for complex document extraction into a
 * comma-separated list of supported formats.
 */
package kd.ai.cvp.common.Enum;

import java.util.ArrayList;
import java.util.List;

/**
 * 复杂文档提取的表格输出格式
 */
public enum TableOutputTypeEnum {
    JSON("json"),
    MARKDOWN("markdown");

    private String type;

    TableOutputTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * 规范调用方传入的输出格式（可逗号分隔多个，忽略大小写），只保留支持的格式；
     * 没有支持的格式时为 json
     */
    public static String getOutputType(String outputType) {
        List<String> types = new ArrayList<>(2);
        if (outputType != null) {
            for (String t : outputType.split(",")) {
                for (TableOutputTypeEnum e : values()) {
                    // Each supported format is kept once, in the order it was first requested: "
                    // Markdown, json,markdown" becomes "markdown,json".
                    if (e.type.equalsIgnoreCase(t.trim()) && !types.contains(e.type)) {
                        types.add(e.type);
                    }
                }
            }
        }
        // Null, empty or wholly unsupported input such as "xml" yields "json".
        return types.isEmpty() ? JSON.type : String.join(",", types);
    }
}
