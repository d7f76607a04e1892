/*
 * Pairs six field keys, from "name" to "idNum", with labels kept in MultiLangEnumBridge objects;
 * getKey gives the key and getValue resolves the label through loadKDString on every call.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum IDCBEnum implements PersetEnum {
    NAME("name", new MultiLangEnumBridge("姓名", "IDCBEnum_0", "ai-cvp-common")),
    SEX("sex", new MultiLangEnumBridge("性别", "IDCBEnum_1", "ai-cvp-common")),
    NATION("nation", new MultiLangEnumBridge("民族", "IDCBEnum_2", "ai-cvp-common")),
    BIRTH("birth", new MultiLangEnumBridge("出生日期", "IDCBEnum_3", "ai-cvp-common")),
    ADDRESS("address", new MultiLangEnumBridge("地址", "IDCBEnum_4", "ai-cvp-common")),
    IDNUM("idNum", new MultiLangEnumBridge("身份证号", "IDCBEnum_5", "ai-cvp-common"));
    private String key;
    private MultiLangEnumBridge value;

    private IDCBEnum(String key,MultiLangEnumBridge value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Works the same on any constant: it walks values() in declaration order and returns the label
     * of the first key equal to the argument, so "idNum" finds IDNUM while "IDNUM", the constant's
     * name, yields null.
     */
    @Override
    public String getValue(String key){
        for (IDCBEnum idcbEnum : IDCBEnum.values()) {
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
