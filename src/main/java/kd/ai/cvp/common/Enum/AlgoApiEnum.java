/*
 * Maps each preset template code to the algorithm endpoint path used to recognize it, so the
 * recognition dispatcher can resolve an API from a template code alone. Lookup is a linear scan
 * over the constants, and the first constant whose code matches wins. Several codes may share one
 * path; for example, both ID card sides use API_ID_CARD.
 */
package kd.ai.cvp.common.Enum;

import kd.ai.cvp.common.OcrConstant;
import kd.ai.cvp.common.OcrConstantCommon.PersetTemplate;
import kd.ai.cvp.common.OcrConstantCommon.PresetApi;

/**
 * 预置模板编码与算法接口路径的对应关系。未列出的模板编码走通用识别接口 /template/recognize
 */
public enum AlgoApiEnum {
    //离职证明
    COR(PersetTemplate.NUM_COR, PresetApi.API_DEMISSION),
    //学位证
    COD(PersetTemplate.NUM_COD, PresetApi.API_EDUCATION),
    //毕业证
    DIPLOMA(PersetTemplate.NUM_DIPLOMA, PresetApi.API_DIPLOMA),
    //增值税发票
    INVOICE_FIV(PersetTemplate.NUM_INVOICE_FIV, PresetApi.API_RECOGNITION_FIV),
    //银行回单
    BR(PersetTemplate.NUM_BR, PresetApi.API_BANK_TICKET),
    //银行卡
    BC(PersetTemplate.NUM_BC, PresetApi.API_RECOGNIZE),
    //火车票
    TT(PersetTemplate.NUM_TT, PresetApi.API_TRAIN),
    //居民身份证(正面)
    IDCF(PersetTemplate.NUM_IDCF, PresetApi.API_ID_CARD),
    //居民身份证(反面)
    IDCB(PersetTemplate.NUM_IDCB, PresetApi.API_ID_CARD),
    //驾驶证
    DLF(PersetTemplate.NUM_DLF, PresetApi.API_DLF),
    //护照
    PASSPORT(PersetTemplate.NUM_PASSPORT, PresetApi.API_PASSPORT),
    //物流运单
    DELIVERY(PersetTemplate.NUM_DELIVERY, PresetApi.API_DELIVERY_BILL),
    //通用识别
    GR(PersetTemplate.NUM_GR, PresetApi.API_GR),
    //通用检测
    GD(PersetTemplate.NUM_GD, PresetApi.API_GD),
    //通用定位识别
    GS(PersetTemplate.NUM_GS, PresetApi.API_GS),
    //通用表格
    GT(PersetTemplate.NUM_GT, PresetApi.API_GT),
    //流水清单
    GT_SR(PersetTemplate.NUM_GT_SR, PresetApi.API_GT_SR),
    //通用表格预设
    GT_PRESET(PersetTemplate.NUM_GT_PRESET, PresetApi.API_GT_PRESET),
    //付款回单
    PAYMENTRECORD(PersetTemplate.NUM_PAYMENTRECORD, PresetApi.API_PAYMENT_RECORD);

    /**
     * Preset template code compared with the caller's value. getValue calls equals on it, so every
     * constant must supply a non-null code.
     */
    private String templateNumber;

    private String api;

    AlgoApiEnum(String templateNumber, String api) {
        this.templateNumber = templateNumber;
        this.api = api;
    }

    /**
     * 按模板编码取算法接口路径，未配置时返回通用识别接口 /template/recognize
     */
    public static String getValue(String templateNumber) {
        for (AlgoApiEnum e : values()) {
            // equals is called on the constant's code, so a null argument matches nothing and
            // falls through to the default instead of throwing.
            if (e.templateNumber.equals(templateNumber)) {
                return e.api;
            }
        }
        // A custom template code or a null argument also ends up here.
        return OcrConstant.DIST_API;
    }
}
