/*
 * Layout block types that come from OCR recognition, including headings h1 to h9. fromString maps
 * a raw layout label back to its constant.
 */
package kd.ai.cvp.common.Enum;

public enum OcrLayoutTypeEnum {
    FORMULA("formula"),
    H1("h1"),
    H2("h2"),
    H3("h3"),
    H4("h4"),
    H5("h5"),
    H6("h6"),
    H7("h7"),
    H8("h8"),
    H9("h9"),
    TEXT("text"),
    HEADER("header"),
    FOOTER("footer"),
    TABLE("table"),
    FIGURE("figure"),
    CONTENT("content"); // 这个是自定义的，做成目录树时用到的需要，其它都是识别后得到的layouttype

    private String type;

    OcrLayoutTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Matching ignores case, so "Table" gives TABLE. Unknown labels and null give null.
     */
    public static OcrLayoutTypeEnum fromString(String type) {
        for (OcrLayoutTypeEnum op : OcrLayoutTypeEnum.values()) {
            if (op.type.equalsIgnoreCase(type)) {
                return op;
            }
        }
        return null;
    }
}
