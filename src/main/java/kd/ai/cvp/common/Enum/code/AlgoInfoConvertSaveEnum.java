/*
 * Pairs the single code 20001 with a localized message.
 */
package kd.ai.cvp.common.Enum.code;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum AlgoInfoConvertSaveEnum {
    A(20001,new MultiLangEnumBridge("视觉识别服务错误,请联系管理员处理。", "AlgoInfoConvertSaveEnum_0", "ai-cvp-common"));

    private  int code;

    private  MultiLangEnumBridge message;

    AlgoInfoConvertSaveEnum(int code, MultiLangEnumBridge message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Unlike the sibling enums, this lookup is an instance method, so it must be called on a
     * constant such as A; it returns null for any code but 20001.
     */
    public  String getMessage(int code) {
        for (AlgoInfoConvertSaveEnum value : values()) {
            if (value.code == code) {
                return value.message.loadKDString();
            }
        }
        return null;
    }

    public  int getCode() {
        return code;
    }

}
