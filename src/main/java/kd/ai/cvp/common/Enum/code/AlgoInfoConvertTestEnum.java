/*
 * Pairs the single code 20001 with a localized message; getMessage returns that text for 20001 and
 * null for every other code.
 */
package kd.ai.cvp.common.Enum.code;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum AlgoInfoConvertTestEnum {

    A(20001,new MultiLangEnumBridge("视觉识别服务错误,请联系管理员处理。", "AlgoInfoConvertTestEnum_0", "ai-cvp-common"));

    private  int code;

    private MultiLangEnumBridge message;

    AlgoInfoConvertTestEnum(int code,  MultiLangEnumBridge message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Static, so no constant is needed to call it; the scan covers the one entry.
     */
    public static String getMessage(int code) {
        for (AlgoInfoConvertTestEnum value : values()) {
            if (value.code == code) {
                return value.message.loadKDString();
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }
}
