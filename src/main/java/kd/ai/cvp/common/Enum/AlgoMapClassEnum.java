/*
 * Maps a recognition service key, such as "OPM-Passport", to the PersetEnum type tied to that
 * service. Each constant pairs one key with one class. getValue scans the constants in declaration
 * order and returns the class of the first exact key match. NUM_BR_NLP and NUM_BR carry the same
 * key and class, so "OPM-BankReceipt" resolves to BRNlpEnum whichever one matches.
 */
package kd.ai.cvp.common.Enum;

import kd.ai.cvp.common.Enum.perset.BRNlpEnum;
import kd.ai.cvp.common.Enum.perset.BankCardEnum;
import kd.ai.cvp.common.Enum.perset.CODEnum;
import kd.ai.cvp.common.Enum.perset.COREnum;
import kd.ai.cvp.common.Enum.perset.DLFEnum;
import kd.ai.cvp.common.Enum.perset.DelveryEnum;
import kd.ai.cvp.common.Enum.perset.DiplomaEnum;
import kd.ai.cvp.common.Enum.perset.GSEnum;
import kd.ai.cvp.common.Enum.perset.GeneralTablePresetEnum;
import kd.ai.cvp.common.Enum.perset.IDCBEnum;
import kd.ai.cvp.common.Enum.perset.IDCFEnum;
import kd.ai.cvp.common.Enum.perset.InvoiceFivEnum;
import kd.ai.cvp.common.Enum.perset.PassportEnum;
import kd.ai.cvp.common.Enum.perset.PaymentRecordEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;
import kd.ai.cvp.common.Enum.perset.QuataInvoiceEnum;
import kd.ai.cvp.common.Enum.perset.TrainTicketEnum;

/**
 * @description IntellisensePresetServiceEnum 调用的服务 和对应的映射关系
 */
public enum AlgoMapClassEnum {
    //离职证明
    NUM_COR("OPM-CertificateOfResignation", COREnum.class),
    //学位证
    NUM_COD("OPM-CertificateOfDegree", CODEnum.class),
    //毕业证
    NUM_DIPLOMA("OPM-Diploma", DiplomaEnum.class),
    //增值税普通发票（五联）
    NUM_INVOICE_FIV("OPM-Invoice", InvoiceFivEnum.class),
    //银行水单结构化
    NUM_BR_NLP("OPM-BankReceipt", BRNlpEnum.class),
    //银行水单结构化
    NUM_BR("OPM-BankReceipt", BRNlpEnum.class),
    //银行卡
    NUM_BC("OPM-BankCard", BankCardEnum.class),
    //火车票
    NUM_TT("OPM-TrainTicket", TrainTicketEnum.class),
    //定额发票
    NUM_QI("OPM-QuataInvoice", QuataInvoiceEnum.class),
    //居民身份证(正面)
    NUM_IDCF("OPM-IDCardFront", IDCFEnum.class),
    //居民身份证(反面)
    NUM_IDCB("OPM-IdCardBack", IDCBEnum.class),
    //物流运单识别
    NUM_DELIVERY("OPM-Delivery", DelveryEnum.class),
    //驾驶证正本
    NUM_DLF("OPM-DrivingLicenseFront", DLFEnum.class),
    //护照
    NUM_PASSPORT("OPM-Passport", PassportEnum.class),
    //通用票据要素识别
    NUM_GS("OPM-GeneralSpotting", GSEnum.class),
    //通用表格预设识别
    NUM_GT_PRESET("OPM-GeneralTablePreset", GeneralTablePresetEnum.class),
    //付款回单
    NUM_PAYMENTRECORD("OPM-PaymentRecord", PaymentRecordEnum.class);

    /**
     * Service key, matched case-sensitively. "OPM-IdCardBack" is not cased like "OPM-IDCardFront",
     * so callers must send each key exactly as written.
     */
    private String key;
    /**
     * Class returned for this key, limited to PersetEnum subtypes.
     */
    private Class<? extends PersetEnum> value;

    AlgoMapClassEnum(String key, Class<? extends PersetEnum> value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Linear scan using exact, case-sensitive equals. "OPM-Passport" yields PassportEnum.
     * "opm-passport", an unknown key or null yields null, since equals(null) is false, so callers
     * must handle a null result.
     */
    public static Class<? extends PersetEnum> getValue(String key) {
        for (AlgoMapClassEnum e : AlgoMapClassEnum.values()) {
            if (e.getKey().equals(key)) {
                return e.value;
            }
        }
        return null;
    }

    public String getKey() {
        return key;
    }
}
