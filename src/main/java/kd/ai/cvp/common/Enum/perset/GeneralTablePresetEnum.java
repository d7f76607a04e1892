/*
 * Supplies the single field mapping for general table preset recognition. It pairs the algorithm's
 * pageNumber key with a page-number label that MultiLangEnumBridge localizes on each call.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 通用表格预设识别（OPM-GeneralTablePreset）。算法按页返回表格列表，结果整体放入通用表格结果，
 * 不按字段映射；每页结果带页码 pageNumber。
 */
public enum GeneralTablePresetEnum implements PersetEnum {
    PAGENUMBER("pageNumber", new MultiLangEnumBridge("页码", "GeneralTablePresetEnum_0", "ai-cvp-common"));

    private String key;

    private MultiLangEnumBridge value;

    GeneralTablePresetEnum(String key, MultiLangEnumBridge value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getValue(String key) {
        // Although it is called on an instance, the lookup scans all constants, so the receiver
        // does not affect the result. Keys match case-sensitively, and a null key returns null.
        for (GeneralTablePresetEnum value : values()) {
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
