/*
 * Lists employment record fields with localized labels that PersetEnum can retrieve by key. The
 * fields are company, name, department, ID number, entry and leave dates, position and leave
 * reason.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum COREnum implements PersetEnum {

    COMPANY("company", new MultiLangEnumBridge("公司名", "COREnum_0", "ai-cvp-common")),
    USERNAME("userName", new MultiLangEnumBridge("姓名", "COREnum_1", "ai-cvp-common")),
    DEPARTMENT("department", new MultiLangEnumBridge("部门", "COREnum_2", "ai-cvp-common")),
    /**
     * The key is all lowercase "idcard" while the other keys use camel case; lookup is
     * case-sensitive, so "idCard" finds nothing.
     */
    IDCARD("idcard", new MultiLangEnumBridge("身份证号", "COREnum_3", "ai-cvp-common")),
    ENTRYDATE("entryDate", new MultiLangEnumBridge("入职日期", "COREnum_4", "ai-cvp-common")),
    LEAVEDATE("leaveDate", new MultiLangEnumBridge("离职日期", "COREnum_5", "ai-cvp-common")),
    POSITION("position", new MultiLangEnumBridge("职位", "COREnum_6", "ai-cvp-common")),
    LEAVEREASON("leaveReason", new MultiLangEnumBridge("离职原因", "COREnum_7", "ai-cvp-common"));

    private String key;

    private MultiLangEnumBridge value;

    COREnum(String key, MultiLangEnumBridge value) {
        this.key = key;
        this.value = value;
    }


    /**
     * Scans all values regardless of the receiver; returns null when no key equals the argument.
     */
    @Override
    public String getValue(String key) {
        for (COREnum value : values()) {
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
