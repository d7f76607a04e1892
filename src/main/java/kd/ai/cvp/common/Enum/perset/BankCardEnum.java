/*
 * Names three bank card fields (card number, bank information and validity date) with localized
 * labels that PersetEnum can look up by key.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum BankCardEnum implements PersetEnum {

    CARDNO("cardNo", new MultiLangEnumBridge("卡号", "BankCardEnum_0", "ai-cvp-common")),
    BANKINFO("bankInfo", new MultiLangEnumBridge("银行信息", "BankCardEnum_1", "ai-cvp-common")),
    VALIDDATE("validDate", new MultiLangEnumBridge("有效期", "BankCardEnum_2", "ai-cvp-common"));

    private String key;

    private MultiLangEnumBridge value;

    BankCardEnum(String key, MultiLangEnumBridge value) {
        this.key = key;
        this.value = value;
    }


    /**
     * An exact key match over all constants, whatever the receiver; e.g. "validDate" gives the
     * validity-date label and "validdate" gives null.
     */
    @Override
    public String getValue(String key) {
        for (BankCardEnum value : values()) {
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
