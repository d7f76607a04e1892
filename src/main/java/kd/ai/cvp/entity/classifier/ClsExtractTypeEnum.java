/*
 * Lists the three recognition modes of a classifier. Each mode is tied to a string code "1", "2"
 * or "3", and a code can be mapped back to its constant.
 */
package kd.ai.cvp.entity.classifier;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 分类识别器识别类型
 */
public enum ClsExtractTypeEnum {

    COMMON_EXTRACT("1"),              //普通识别
    TEXT_LLM_PRE_EXTRACT("2"),        //前置大模型：版式化
    MULTIMODAL_LLM_PRE_EXTRACT("3");  //前置大模型：非版式化

    private String extractType;

    ClsExtractTypeEnum(String extractType) {
        this.extractType = extractType;
    }

    public String getExtractType() {
        return extractType;
    }

    /**
     * The code lives in a shared enum constant, so calling this changes it for the whole JVM and
     * alters what getTypeByExtractType matches.
     */
    public void setExtractType(String extractType) {
        this.extractType = extractType;
    }

    /**
     * Scans all constants in declaration order and returns the first whose code equals the
     * argument, or null if none does. For example, "2" gives TEXT_LLM_PRE_EXTRACT, while "4" or
     * null gives null.
     */
    public static ClsExtractTypeEnum getTypeByExtractType(String extractType){
        List<ClsExtractTypeEnum> collect = Arrays.stream(ClsExtractTypeEnum.values()).filter(type -> type.getExtractType().equals(extractType)).collect(Collectors.toList());
        if(!collect.isEmpty()){
            return collect.get(0);
        }else {
            return null;
        }
    }
}
