/*
 * Lists bank transaction fields such as trade number, payer, payee, their accounts and banks,
 * date, amount, currency and purpose. Each field pairs a key with a localized label exposed
 * through PersetEnum. getValue(String) finds a label by key across all constants, while getValue()
 * gives the label of the constant it is called on.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum BRNlpEnum implements PersetEnum{

    //详细信息
    FTRADEID("ftradeId", new MultiLangEnumBridge("银行流水号", "BRNlpEnum_0", "ai-cvp-common")),
    FPAYEENAME("fpayeeName", new MultiLangEnumBridge("收款人户名", "BRNlpEnum_1", "ai-cvp-common")),
    FPAYEEACCOUNT("fpayeeAccount", new MultiLangEnumBridge("收款人账号", "BRNlpEnum_2", "ai-cvp-common")),
    FPAYEEBANK("fpayeeBank", new MultiLangEnumBridge("收款方开户行", "BRNlpEnum_3", "ai-cvp-common")),
    FPAYMENTNAME("fpaymentName", new MultiLangEnumBridge("付款人户名", "BRNlpEnum_4", "ai-cvp-common")),
    FPAYMENTACCOUNT("fpaymentAccount", new MultiLangEnumBridge("付款人账号", "BRNlpEnum_5", "ai-cvp-common")),
    FPAYMENTBANK("fpaymentBank", new MultiLangEnumBridge("付款方开户行", "BRNlpEnum_6", "ai-cvp-common")),
    FTRADEDATE("ftradeDate", new MultiLangEnumBridge("交易日期", "BRNlpEnum_7", "ai-cvp-common")),
    FAMOUNT("famount", new MultiLangEnumBridge("交易金额", "BRNlpEnum_8", "ai-cvp-common")),
    FUSE("fuse", new MultiLangEnumBridge("用途", "BRNlpEnum_9", "ai-cvp-common")),
    FTRADETYPE("ftradeType", new MultiLangEnumBridge("借贷方向", "BRNlpEnum_10", "ai-cvp-common")),
    FTRADENUMBER("ftradeNumber", new MultiLangEnumBridge("回单编号", "BRNlpEnum_11", "ai-cvp-common")),
    FCURRENCY("fcurrency", new MultiLangEnumBridge("币别", "BRNlpEnum_12", "ai-cvp-common")),
    FABSTRACT("fabstract", new MultiLangEnumBridge("摘要", "BRNlpEnum_13", "ai-cvp-common")),
    FREFERENCENUMBER("freferenceNumber", new MultiLangEnumBridge("业务参考号", "BRNlpEnum_14", "ai-cvp-common"));

    /**
     * The key used by getValue(String); matching is exact and case-sensitive, so "ftradeid" does
     * not find FTRADEID.
     */
    private String key;

    private MultiLangEnumBridge value;

    BRNlpEnum(String key, MultiLangEnumBridge value) {
        this.key = key;
        this.value = value;
    }


    /**
     * Ignores the constant it is called on and scans all values; a key that is absent, or null,
     * returns null because equals fails.
     */
    @Override
    public String getValue(String key) {
        for (BRNlpEnum value : values()) {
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

    /**
     * Calls loadKDString on each call; nothing is cached here.
     */
    @Override
    public String getValue() {
        return value.loadKDString();
    }

}
