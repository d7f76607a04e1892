/*
 * Holds the codes the recognition step can report, each with a localized message. The static
 * getMessage returns the text for a code, or null when the code is unknown.
 */
package kd.ai.cvp.common.Enum.code;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum AlgoInfoConvertRecognizeEnum {
    A(30004,new MultiLangEnumBridge("图片仅支持 jpg、jpeg、png三种格式，请更换。", "AlgoInfoConvertRecognizeEnum_0", "ai-cvp-common")),
    B(20010,new MultiLangEnumBridge("图片大小超出范围 [0kb, 8M]，请更换。", "AlgoInfoConvertRecognizeEnum_1", "ai-cvp-common")),
    C(20013,new MultiLangEnumBridge("请上传未经特殊处理的图片。", "AlgoInfoConvertRecognizeEnum_2", "ai-cvp-common")),
    D(30006,new MultiLangEnumBridge("图片内容不完整，请重新上传待识别图片。", "AlgoInfoConvertRecognizeEnum_3", "ai-cvp-common")),
    E(20008,new MultiLangEnumBridge("图片内容不完整，请重新上传待识别图片。", "AlgoInfoConvertRecognizeEnum_3", "ai-cvp-common")),
    H(20018,new MultiLangEnumBridge("框选的参考字段需分布均匀，且有效字段至少4个。请联系管理员。", "AlgoInfoConvertRecognizeEnum_4", "ai-cvp-common")),
    G(20021,new MultiLangEnumBridge("表格识别失败,请联系管理员。", "AlgoInfoConvertRecognizeEnum_5", "ai-cvp-common")),
    I(10014,new MultiLangEnumBridge("系统错误,请联系管理员。", "AlgoInfoConvertRecognizeEnum_6", "ai-cvp-common")),
    J(20016,new MultiLangEnumBridge("系统错误,请联系管理员。", "AlgoInfoConvertRecognizeEnum_6", "ai-cvp-common"));

    private int code;

    private MultiLangEnumBridge message;

    AlgoInfoConvertRecognizeEnum( int code, MultiLangEnumBridge message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Each enum keeps its own table: here 20008 gives the incomplete-image text, while
     * AlgoInfoConvertCompleteEnum maps the same code to a different message.
     */
    public static String getMessage(int code) {
        for (AlgoInfoConvertRecognizeEnum value : values()) {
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
