/*
 * Maps eight fixed field keys, such as "diplomaId" and "startYear", to display labels. Each label
 * is held in a MultiLangEnumBridge and resolved by loadKDString when it is read. Callers use
 * getKey for the field key and getValue for the label, or use getValue(String) to go from a key to
 * its label without holding a constant.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum DiplomaEnum implements PersetEnum {
    NAME("name", new MultiLangEnumBridge("学生姓名", "DiplomaEnum_0", "ai-cvp-common")),
    DIPLOMAID("diplomaId", new MultiLangEnumBridge("毕业证编号", "DiplomaEnum_1", "ai-cvp-common")),
    STARTYEAR("startYear", new MultiLangEnumBridge("入学年月", "DiplomaEnum_2", "ai-cvp-common")),
    ENDYEAR("endYear", new MultiLangEnumBridge("毕业年月", "DiplomaEnum_3", "ai-cvp-common")),
    YEARS("years", new MultiLangEnumBridge("学制", "DiplomaEnum_4", "ai-cvp-common")),
    DISCIPLINE("discipline", new MultiLangEnumBridge("专业", "DiplomaEnum_5", "ai-cvp-common")),
    EDUCATION("education", new MultiLangEnumBridge("学历", "DiplomaEnum_6", "ai-cvp-common")),
    SCHOOL("school", new MultiLangEnumBridge("学校名", "DiplomaEnum_7", "ai-cvp-common"));
    private String key;
    private MultiLangEnumBridge value;

    private DiplomaEnum(String key,MultiLangEnumBridge value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Ignores the receiver and scans values() for an exact, case-sensitive key match: "endYear"
     * gives the ENDYEAR label, while "endyear" or null gives null.
     */
    @Override
    public String getValue(String key){
        for (DiplomaEnum diplomaEnum : DiplomaEnum.values()) {
            if (diplomaEnum.getKey().equals(key)){
                return diplomaEnum.value.loadKDString();
            }
        }
        return null;
    }

    @Override
    public String getKey() {
        return key;
    }
    @Override
    public String getValue() {
        return value.loadKDString();
    }
}
