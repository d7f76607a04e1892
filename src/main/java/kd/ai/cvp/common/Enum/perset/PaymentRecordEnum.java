/*
 * Maps seven field keys, such as "merchant", "money" and "datetime", to labels resolved through
 * loadKDString, and offers a lookup from key to label.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum PaymentRecordEnum implements PersetEnum {
    MERCHANT("merchant", new MultiLangEnumBridge("收款方","PaymentRecordEnum_0","ai-cvp-common")),
    MONEY("money", new MultiLangEnumBridge("支付金额","PaymentRecordEnum_1", "ai-cvp-common")),
    DATETIME("datetime", new MultiLangEnumBridge("支付时间", "PaymentRecordEnum_2","ai-cvp-common")),
    /**
     * The key is "state", not "status", so getValue("status") returns null and callers must pass
     * "state" to reach this label.
     */
    STATUS("state", new MultiLangEnumBridge("支付状态", "PaymentRecordEnum_3","ai-cvp-common")),
    POSTSCRIPT("postscript", new MultiLangEnumBridge("摘要/附言","PaymentRecordEnum_4","ai-cvp-common")),
    METHOD("method", new MultiLangEnumBridge("支付方式","PaymentRecordEnum_5", "ai-cvp-common")),
    DESCRIPTION("description", new MultiLangEnumBridge("商品说明","PaymentRecordEnum_6", "ai-cvp-common"));

    private String key;
    private MultiLangEnumBridge value;

    private PaymentRecordEnum(String key, MultiLangEnumBridge value) {
        this.key = key;
        this.value = value;
    }
    @Override
    public String getKey() {
        return key;
    }

    /**
     * Scans values() for an exact key match; a null or unknown key falls through to null, and any
     * constant can serve as receiver, since only the argument decides the result.
     */
    @Override
    public String getValue(String key) {
        for(PaymentRecordEnum item : PaymentRecordEnum.values()) {
            if(item.getKey().equals(key)) {
                return item.value.loadKDString();
            }
        }
        return null;
    }
    @Override
    public String getValue() {
        return value.loadKDString();
    }
}
