/*
 * Lists supplier name, address and telephone fields for PersetEnum, using each Chinese default
 * label itself as the key.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum DelveryEnum implements PersetEnum {

    /**
     * The keys are the label text, so getValue(String) must be given that text rather than the
     * constant names CARDNO, BANKINFO or VALIDDATE.
     */
    CARDNO("供应商名称", new MultiLangEnumBridge("供应商名称", "DelveryEnum_0", "ai-cvp-common")),
    BANKINFO("供应商地址", new MultiLangEnumBridge("供应商地址", "DelveryEnum_1", "ai-cvp-common")),
    VALIDDATE("供应商电话", new MultiLangEnumBridge("供应商电话", "DelveryEnum_2", "ai-cvp-common"));

    private String key;

    private MultiLangEnumBridge value;

    DelveryEnum(String key, MultiLangEnumBridge value) {
        this.key = key;
        this.value = value;
    }


    @Override
    public String getValue(String key) {
        for (DelveryEnum value : values()) {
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
