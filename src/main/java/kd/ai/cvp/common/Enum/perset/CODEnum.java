/*
 * Lists degree-certificate fields: student name, certificate number, education, major, degree and
 * school. Each has a key and a localized label read through PersetEnum.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum CODEnum implements PersetEnum {

    NAME("name", new MultiLangEnumBridge("学生姓名", "CODEnum_0", "ai-cvp-common")),
    DEGREECERTIFICATIONID("degreeCertificationId", new MultiLangEnumBridge("学位证编号", "CODEnum_1", "ai-cvp-common")),
    /**
     * The key is "education", not the constant name, so getValue("educationLevel") returns null.
     */
    EDUCATIONLEVEL("education", new MultiLangEnumBridge("学历", "CODEnum_2", "ai-cvp-common")),
    DISCIPLINE("discipline", new MultiLangEnumBridge("专业", "CODEnum_3", "ai-cvp-common")),
    DEGREE("degree", new MultiLangEnumBridge("学位", "CODEnum_4", "ai-cvp-common")),
    SCHOOL("school", new MultiLangEnumBridge("学校名称", "CODEnum_5", "ai-cvp-common"));

    private String key;

    private MultiLangEnumBridge value;

    CODEnum(String key, MultiLangEnumBridge value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Scans every constant, whichever one it is called on, and returns the label of the exact key
     * match, or null if there is none.
     */
    @Override
    public String getValue(String key) {
        for (CODEnum value : values()) {
            if (value.getKey().equals(key)) {
                return value.value.loadKDString();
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
