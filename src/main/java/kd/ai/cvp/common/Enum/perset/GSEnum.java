/*
 * Holds a single constant whose key "combined_result" maps to one label, resolved through
 * loadKDString each time getValue is called.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum GSEnum implements PersetEnum {
    COMBINEDRESULT("combined_result", new MultiLangEnumBridge("通用文字", "GSEnum_0", "ai-cvp-common"));
    private String name;
    private MultiLangEnumBridge value;

    GSEnum(String name, MultiLangEnumBridge value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Compares the argument against each constant's key, so only "combined_result" returns a
     * label; every other input, including null, returns null.
     */
    @Override
    public String getValue(String key) {
        for (PersetEnum item : GSEnum.values()) {
            if (item.getKey().equals(key)) {
                return item.getValue();
            }
        }
        return null;
    }

    @Override
    public String getKey() {
        return name;
    }

    @Override
    public String getValue() {
        return value.loadKDString();
    }
}
