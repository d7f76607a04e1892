package kd.ai.cvp.core.ocr;

import kd.ai.cvp.entity.classifier.param.ClsRecParams;

/**
 * 识别接口
 */
public interface IRecognize {

    /**
     * 识别一张图片
     *
     * @param params {@link ClsRecParams}
     * @return 算法返回的原始结果
     */
    String recognize(ClsRecParams params);
}
