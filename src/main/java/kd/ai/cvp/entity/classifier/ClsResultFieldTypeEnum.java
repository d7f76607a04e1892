/*
 * Lists the three kinds of result field a classifier can produce, each tied to a string code "1"
 * to "3". Unlike ClsExtractTypeEnum, it offers no lookup from a code back to a constant.
 */
package kd.ai.cvp.entity.classifier;

/**
 * 分类识别器的结果字段类型
 */
public enum ClsResultFieldTypeEnum {

    COMMON_FIELD("1"),  //普通字段
    LLM_FIELD("2"),        //只有LLM字段
    MIXED_FIELD("3");  //普通+LLM字段

    private String resultFieldType;

    ClsResultFieldTypeEnum(String resultFieldType) {
        this.resultFieldType = resultFieldType;
    }

    public String getResultFieldType() {
        return resultFieldType;
    }

    /**
     * Changes the code on a shared enum constant for the whole JVM.
     */
    public void setResultFieldType(String resultFieldType) {
        this.resultFieldType = resultFieldType;
    }

}
