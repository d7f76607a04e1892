/*
 * Maps twelve field keys, from "countryCode" to "authority", to labels held in MultiLangEnumBridge
 * objects and resolved through loadKDString on each read. getValue(String) lets a caller holding
 * only a key string get the label, and getKey gives the string to store or compare.
 */
package kd.ai.cvp.common.Enum.perset;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum PassportEnum implements PersetEnum {
    COUNTRYCODE("countryCode", new MultiLangEnumBridge("国家码", "PassportEnum_0", "ai-cvp-common")),
    PASSPORTNUMBER("passportNumber", new MultiLangEnumBridge("护照号码", "PassportEnum_1", "ai-cvp-common")),
    NAME("name", new MultiLangEnumBridge("姓名", "PassportEnum_2", "ai-cvp-common")),
    /**
     * The constant name has "PINGYIN" while the key is "nameOfPinyin"; lookups go by the key, so
     * only "nameOfPinyin" finds this entry.
     */
    NAMEOFPINGYIN("nameOfPinyin", new MultiLangEnumBridge("姓名拼音", "PassportEnum_3", "ai-cvp-common")),
    SEX("sex", new MultiLangEnumBridge("性别", "PassportEnum_4", "ai-cvp-common")),
    NATIONALITY("nationality", new MultiLangEnumBridge("国籍", "PassportEnum_5", "ai-cvp-common")),
    BIRTHDATE("birthDate", new MultiLangEnumBridge("出生日期", "PassportEnum_6", "ai-cvp-common")),
    BIRTHPLACE("birthPlace", new MultiLangEnumBridge("出生地点", "PassportEnum_7", "ai-cvp-common")),
    ISSUEDATE("issueDate", new MultiLangEnumBridge("签发日期", "PassportEnum_8", "ai-cvp-common")),
    ISSUEPLACE("issuePlace", new MultiLangEnumBridge("签发地点", "PassportEnum_9", "ai-cvp-common")),
    EXPIRYDATE("expiryDate", new MultiLangEnumBridge("有效期至", "PassportEnum_10", "ai-cvp-common")),
    AUTHORITY("authority", new MultiLangEnumBridge("签发机关", "PassportEnum_11", "ai-cvp-common"));
    private String key;
    private MultiLangEnumBridge value;

    private PassportEnum(String key,MultiLangEnumBridge value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Matching is exact, so "countrycode" returns null instead of the COUNTRYCODE label, and the
     * receiver constant plays no part in the result.
     */
    @Override
    public String getValue(String key){
        for (PassportEnum passportEnum : PassportEnum.values()) {
            if (passportEnum.getKey().equals(key)){
                return passportEnum.value.loadKDString();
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
