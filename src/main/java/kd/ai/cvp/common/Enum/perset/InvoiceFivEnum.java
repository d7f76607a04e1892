/*
 * Maps 25 field keys, short lower-case codes such as "fpdm" and "jym", to labels held in
 * MultiLangEnumBridge objects. getKey returns the code, getValue resolves the constant's label
 * through loadKDString, and getValue(String) finds the label for a code by scanning every
 * constant. Because values() follows declaration order, FPMC comes first even though its resource
 * id ends in _5 while FPDM's ends in _0.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum InvoiceFivEnum implements PersetEnum {
    FPMC("fpmc", new MultiLangEnumBridge("发票名称", "InvoiceFivEnum_5", "ai-cvp-common")),
    FPDM("fpdm", new MultiLangEnumBridge("发票代码", "InvoiceFivEnum_0", "ai-cvp-common")),
    FPHM("fphm", new MultiLangEnumBridge("发票号码", "InvoiceFivEnum_1", "ai-cvp-common")),
    KPRQ("kprq", new MultiLangEnumBridge("发票日期", "InvoiceFivEnum_2", "ai-cvp-common")),
    FPJE("fpje", new MultiLangEnumBridge("合计金额","InvoiceFivEnum_3", "ai-cvp-common")),
    JYM("jym", new MultiLangEnumBridge("校验码","InvoiceFivEnum_4", "ai-cvp-common")),
    GMFMC("gmfmc", new MultiLangEnumBridge("购方名称", "InvoiceFivEnum_6", "ai-cvp-common")),
    GFNSRSBH("gfnsrsbh", new MultiLangEnumBridge("购方纳税人识别号", "InvoiceFivEnum_7", "ai-cvp-common")),
    /**
     * The key here is "gmfdzdh", which is not the constant name in lower case, so lookups must use
     * this string; the same holds for GFKHHJZH with "gmfkhhzh".
     */
    GFDZJDH("gmfdzdh", new MultiLangEnumBridge("购方地址及电话", "InvoiceFivEnum_8", "ai-cvp-common")),
    GFKHHJZH("gmfkhhzh", new MultiLangEnumBridge("购方开户行及账号", "InvoiceFivEnum_9", "ai-cvp-common")),
    XSFMC("xsfmc", new MultiLangEnumBridge("销售方名称", "InvoiceFivEnum_10", "ai-cvp-common")),
    XSFNSRSBH("xsfnsrsbh", new MultiLangEnumBridge("销售方纳税人识别号", "InvoiceFivEnum_11", "ai-cvp-common")),
    XSFDZJDH("xsfdzjdh", new MultiLangEnumBridge("销售方地址及电话", "InvoiceFivEnum_12", "ai-cvp-common")),
    XSFKHHJZH("xsfkhhjzh", new MultiLangEnumBridge("销售方开户行及账号", "InvoiceFivEnum_13", "ai-cvp-common")),
    FPSE("fpse", new MultiLangEnumBridge("合计税额", "InvoiceFivEnum_14", "ai-cvp-common")),
    JSHJDX("jshjdx", new MultiLangEnumBridge("价税合计(大写) ", "InvoiceFivEnum_15", "ai-cvp-common")),
    JSHJXX("jshjxx", new MultiLangEnumBridge("价税合计(小写) ", "InvoiceFivEnum_16", "ai-cvp-common")),
    HWMC("hwmc", new MultiLangEnumBridge("货物名称", "InvoiceFivEnum_17", "ai-cvp-common")),
    GGXH("ggxh", new MultiLangEnumBridge("规格型号", "InvoiceFivEnum_18", "ai-cvp-common")),
    DW("dw", new MultiLangEnumBridge("单位", "InvoiceFivEnum_19", "ai-cvp-common")),
    /**
     * "sl" and "slv" are distinct keys, and equals matches whole strings, so a lookup for "sl"
     * never returns the SLV label.
     */
    SL("sl", new MultiLangEnumBridge("数量", "InvoiceFivEnum_20", "ai-cvp-common")),
    DJ("dj", new MultiLangEnumBridge("单价", "InvoiceFivEnum_21", "ai-cvp-common")),
    SLV("slv", new MultiLangEnumBridge("税率", "InvoiceFivEnum_22","ai-cvp-common")),
    JE("je", new MultiLangEnumBridge("金额", "InvoiceFivEnum_23", "ai-cvp-common")),
    SE("se", new MultiLangEnumBridge("税额", "InvoiceFivEnum_24","ai-cvp-common"));

    private String key;
    private MultiLangEnumBridge value;

    private InvoiceFivEnum(String key,MultiLangEnumBridge value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Each call scans up to 25 constants, and the receiver plays no part in the result; a key
     * absent from the list, such as "FPDM" in upper case, returns null.
     */
    @Override
    public String getValue(String key){
        for (InvoiceFivEnum invoiceFivEnum : InvoiceFivEnum.values()) {
            if (invoiceFivEnum.getKey().equals(key)){
                return invoiceFivEnum.value.loadKDString();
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
