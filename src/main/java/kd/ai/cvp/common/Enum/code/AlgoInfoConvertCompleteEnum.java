/*
 * Associates numeric result codes with localized error messages. getMessage checks every constant
 * for an equal code and returns that constant's loaded text, or null when no constant carries the
 * code.
 */
package kd.ai.cvp.common.Enum.code;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum AlgoInfoConvertCompleteEnum {

    A(20001,new MultiLangEnumBridge("视觉识别服务错误,请联系管理员处理。", "AlgoInfoConvertCompleteEnum_0", "ai-cvp-common")),
    B(20002,new MultiLangEnumBridge("该模板存入数据库失败，请联系管理员处理。", "AlgoInfoConvertCompleteEnum_1", "ai-cvp-common")),
    C(20007,new MultiLangEnumBridge("模板信息存在未知错误，请检查标注信息后再发布。", "AlgoInfoConvertCompleteEnum_2", "ai-cvp-common")),
    D(20008,new MultiLangEnumBridge("模板图片存入数据库失败，请联系管理员处理。", "AlgoInfoConvertCompleteEnum_3", "ai-cvp-common"));

    private  int code;

    private  MultiLangEnumBridge message;

    AlgoInfoConvertCompleteEnum(int code, MultiLangEnumBridge message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Linear scan over values(); the codes here are unique, so the first match is the only one,
     * e.g. 20008 gives D's text.
     */
    public static String getMessage(int code) {
        for (AlgoInfoConvertCompleteEnum value : values()) {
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
