/*
 * Pairs the two field keys "authority" and "validDate" with labels resolved by loadKDString, and
 * offers a lookup from key to label.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum IDCFEnum implements PersetEnum {
    AUTHORITY("authority", new MultiLangEnumBridge("发证机关", "IDCFEnum_0", "ai-cvp-common")),
    VALIDDATE("validDate", new MultiLangEnumBridge("证件有效期", "IDCFEnum_1", "ai-cvp-common"));
    private String key;
    private MultiLangEnumBridge value;

    private IDCFEnum(String key,MultiLangEnumBridge value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Returns null when no key matches, so a caller passing "validdate" in lower case, or null,
     * gets null rather than an exception.
     */
    @Override
    public String getValue(String key){
        for (IDCFEnum idcbEnum : IDCFEnum.values()) {
            if (idcbEnum.getKey().equals(key)){
                return idcbEnum.value.loadKDString();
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
