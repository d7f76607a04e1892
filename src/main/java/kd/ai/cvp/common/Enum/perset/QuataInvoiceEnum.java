/*
 * Maps the three field keys "fphm", "fpdm" and "amount" to labels resolved through loadKDString on
 * each read, and looks up a label by key.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum QuataInvoiceEnum implements PersetEnum {
    FPHM("fphm", new MultiLangEnumBridge("发票号码", "QuataInvoiceEnum_0", "ai-cvp-common")),
    FPDM("fpdm", new MultiLangEnumBridge("发票代码", "QuataInvoiceEnum_1", "ai-cvp-common")),
    AMOUNT("amount", new MultiLangEnumBridge("金额", "QuataInvoiceEnum_2", "ai-cvp-common"));
    private String key;
    private MultiLangEnumBridge value;

    private QuataInvoiceEnum(String key,MultiLangEnumBridge value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    /**
     * The keys differ only in single letters, e.g. "fphm" and "fpdm", but equals compares whole
     * strings, so each key returns only its own label; anything else returns null.
     */
    @Override
    public String getValue(String key){
        for (QuataInvoiceEnum quataInvoiceEnum : QuataInvoiceEnum.values()) {
            if (quataInvoiceEnum.getKey().equals(key)){
                return quataInvoiceEnum.value.loadKDString();
            }
        }

        return null;
    }

    @Override
    public String getValue() {
        return value.loadKDString();
    }

}
