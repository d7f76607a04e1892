/*
 * Lists driving licence fields with labels that PersetEnum can retrieve by key. The fields are
 * licence number, name, sex, nationality, address, birth date, first-issue date, vehicle class,
 * issuing authority and expiry.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum DLFEnum implements PersetEnum {

    /**
     * The key "cardNumber" differs from the constant name CARDCODE, and lookups must use the key.
     */
    CARDCODE("cardNumber", new MultiLangEnumBridge("证号", "DLFEnum_0", "ai-cvp-common")),
    NAME("name", new MultiLangEnumBridge("姓名", "DLFEnum_1", "ai-cvp-common")),
    SEX("sex", new MultiLangEnumBridge("性别", "DLFEnum_2", "ai-cvp-common")),
    NATIONALITY("nationality", new MultiLangEnumBridge("国籍", "DLFEnum_3", "ai-cvp-common")),
    ADDRESS("address", new MultiLangEnumBridge("住址", "DLFEnum_4", "ai-cvp-common")),
    BIRTHDATE("birthDate", new MultiLangEnumBridge("出生日期", "DLFEnum_5", "ai-cvp-common")),
    ISSUEDATE("issueDate", new MultiLangEnumBridge("初次领证日期", "DLFEnum_6", "ai-cvp-common")),
    DRIVINGCLASS("drivingClass", new MultiLangEnumBridge("准驾车型", "DLFEnum_7", "ai-cvp-common")),
    AUTHORITY("authority", new MultiLangEnumBridge("发证单位", "DLFEnum_8", "ai-cvp-common")),
    EXPIRYDATE("expiryDate", new MultiLangEnumBridge("有效期限", "DLFEnum_9", "ai-cvp-common"));

    private String key;

    private MultiLangEnumBridge value;

    DLFEnum(String key, MultiLangEnumBridge value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Checks every constant in order and returns the label of the first exact key match; e.g.
     * "drivingClass" gives the vehicle-class label, and an unknown key gives null.
     */
    @Override
    public String getValue(String key) {
        for (DLFEnum value : values()) {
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
