/*
 * Sorts further constants into nested static classes by topic. These cover keys of a process sync
 * entity, licence and environment settings, preset recognition service paths, preset template
 * numbers and the fields and status letters of an API call log entity. The outer class and each
 * nested class have private constructors, so none is instantiated from outside and members are
 * read through their path, as in OcrConstantCommon.PresetApi.API_ID_CARD. No method runs logic.
 */
package kd.ai.cvp.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Only a holder for the nested classes below; the private constructor keeps it from being
 * instantiated elsewhere.
 */
public class OcrConstantCommon {

    private OcrConstantCommon() {
    }

    /**
     * Entity and field keys of the process sync record. Its PLAN_NUMBER is "plannumber", while
     * OcrConstant.PLAN_NUMBER is "number", so the two cannot be swapped even though their names
     * match.
     */
    public static class OcrSynBusiness {


        public static final String ENTITY_KEY = "cvp_plan_syn_business";
        public static final String ID = "id";
        //流程同步 方案编号
        public static final String PLAN_NUMBER = "plannumber";

        public static final String ENTITY_NUMBER = "entitynumber";
        public static final String CREATOR_ID = "creatorid";

        public static final String CREATE_DATE = "createdate";
        private OcrSynBusiness() {
        }

    }

    /**
     * Licence group codes and ids, HTTP parameter kind names, function point codes, cloud type
     * markers and a cache key.
     */
    public static class OcrCommon {
        private OcrCommon() {
        }

        public static final String BEGIN_DATE = "beginDate";
        public static final String END_DATE = "endDate";

        public static final String LIC_GROUP_AI_CVP_EXT = "AI_CVP_EXT";
        public static final String LIC_GROUP_AI_CVP_COM = "AI_CVP_COM";
        public static final String LIC_GROUP_AI_CVP_DIF = "AI_CVP_DIF";
        public static final String LIC_GROUP_AI_CVP_LIC = "AI_CVP_LIC";

        /**
         * These ids are far beyond the int range, which is why each literal carries the L suffix;
         * without it the code would not compile.
         */
        public static final long LIC_GROUP_AI_CVP_EXT_ID = 2280612511766340608L;
        public static final long LIC_GROUP_AI_CVP_COM_ID = 2280612672735339520L;
        public static final long LIC_GROUP_AI_CVP_DIF_ID = 2280612814711168000L;
        public static final long LIC_GROUP_AI_CVP_LIC_ID = 2280612972519023616L;

        /**
         * An int literal widened to long, so it can be compared directly with other long group
         * ids.
         */
        public static final long LICENSE_FLOW_EDITION_GROUP_ID = 506;

        /**
         * Two names that tell string parameters apart from file parameters; they are distinct
         * strings, so a check for one never matches the other.
         */
        public static final String HTTP_PARAMS_TYPE_STRING = "stringParams";
        public static final String HTTP_PARAMS_TYPE_FILE = "fileParams";

        //共有云 算法功能点编号
        //图片检测,图片识别,变量抽取,条款对比, 全文对比, 一体机 权益
        public final static String PRO_CVPD = "PROCVPD";
        public final static String PRO_CVPR = "PROCVPR";
        public final static String PRO_CVPRN = "PROCVPRN";
        //产品CVPB = 智能文档抽取,产品CVPP = 物料图档自动挂接
        public final static String CVPB = "AI_CVPB";
        public final static String CVPP = "AI_CVPP";

        public final static long LICENSE_LOCK_WAIT_TIME = 2000;

        // ture:公有云  false:其他环境
        public final static String USER_CLOUD_TYPE_PUBLIC = "ture";
        public final static String USER_CLOUD_TYPE_PRIVATE = "false";
        public final static String USER_CLOUD_TYPE_OTHER = "";

        // tos 设计器权益
        public final static long LICENSE_DESIGN_GROUP_ID = 126;
        public final static int LICENSE_PRESET_GENERALTABLE_CONSUMED_TIMES = 5;
        public final String[] LIC_VOLIAD_CODES = new String[]{
                "0",
                "30001",
                "30002",
                "30003",
                "30005",
                "30006",
                "30007",
                "30008",
        };

        public static final String OCR_RIGHT_PERM_ITEM_ID = "4WJRLTE6NY56";
        public static final String SAVE_PERM_ITEM_ID = "0=KX5+QVF5+R";

        public final static String KEY_CACHE = "ai_cvp_cache";

    }

    /**
     * Paths of preset recognition services. Like the template paths in OcrConstant they start with
     * a slash and hold no host, but their leading segments differ, some under /presetocr, /table,
     * /template or /nlpservice and some bare, so each has to be used exactly as written.
     */
    public static class PresetApi {
        private PresetApi() {
        }

        public static final String API_RECOGNIZE = "/presetocr/bankcard/recognize";//银行卡识别
        public static final String API_DEMISSION = "/demission/recognize";//离职证明识别
        public static final String API_EDUCATION = "/education/recognize";//学历证明
        public static final String API_DIPLOMA = "/diploma/recognize";//diploma/recognize/五星证件识别算法
        public static final String API_TRAIN = "/train/recognition"; //火车票
        public static final String API_RECOGNITION_FIV = "/vatinvoice/recognition/five"; //增值税发票
        public static final String API_BANK_TICKET_WITH_NLP = "/template/bankTicketWithNlp"; //银行回单
        public static final String API_BANK_TICKET = "/template/bankTicket"; //银行回单
        public static final String API_ID_CARD = "/presetocr/idcard/recognize";// 二代身份证

        //驾驶证
        public static final String API_DLF = "/presetocr/drivingLicense/recognize/front";


        //护照
        public static final String API_PASSPORT = "/presetocr/passport/recognize";

        public static final String API_DELIVERY_BILL = "/delivery/recognize";

        // 流式模板
        //通用识别
        public static final String API_GR = "/presetocr/general/recognition";

        //通用检测
        public static final String API_GD = "/presetocr/general/detection";

        //通用定位识别
        public static final String API_GS = "/presetocr/general/spotting";

        //通用表格
        public static final String API_GT = "/table/generalTableRec/pdf";

        //流水清单识别
        public static final String API_GT_SR = "/table/generalTableRec/statesmentRec";

        //通用表格
        public static final String API_GT_PRESET = "/table/generalTableRec/rec";

        //付款回单
        public static final String API_PAYMENT_RECORD = "/nlpservice/paymentExtract";
    }

    /**
     * Preset template numbers, each starting with "OPM-", plus form ids and keys of the preset
     * template test page; the private constructor at the end blocks instances.
     */
    public static class PersetTemplate {

        // 对应智能财务的未开启设置模板编码
        public final static String NUM_GT_SR = "OPM-StatesmentRec";//流水明细
        public final static String NUM_GR = "OPM-GeneralRecognition";//通用识别
        public final static String NUM_GD = "OPM-GeneralDetection";//通用检测
        public final static String NUM_GS = "OPM-GeneralSpotting";//通用定位识别
        public final static String NUM_GT = "OPM-GeneralTable";//通用表格
        public final static String NUM_DLF = "OPM-DrivingLicenseFront";//驾驶证
        public final static String NUM_DLB = "OPM-DrivingLicenseBack";//驾驶证
        public final static String NUM_PASSPORT = "OPM-Passport";//护照
        public final static String NUM_COR = "OPM-CertificateOfResignation";//离职证明
        public final static String NUM_BC = "OPM-BankCard";//银行卡
        public final static String NUM_COD = "OPM-CertificateOfDegree";  // 学历证明
        public final static String NUM_DIPLOMA = "OPM-Diploma";  // 五星证件认证
        public final static String NUM_TT = "OPM-TrainTicket";  // 火车票
        public final static String NUM_INVOICE_FIV = "OPM-Invoice";  // 增值税发票
        public final static String NUM_BR_NLP = "OPM-BankReceipt";  // 银行回单
        /**
         * Holds the same string as NUM_BR_NLP, so comparing template numbers by value cannot tell
         * these two constants apart.
         */
        public final static String NUM_BR = "OPM-BankReceipt";  // 银行回单
        public final static String NUM_BL = "OPM-BusinessLicense";  // 营业执照
        public final static String NUM_QI = "OPM-QuataInvoice";  // 定额发票
        public final static String NUM_IDCF = "OPM-IDCardFront";  // 二代证
        /**
         * Its casing, "IdCard", differs from "IDCard" in NUM_IDCF, and String comparison is
         * case-sensitive, so each value has to be used as written.
         */
        public final static String NUM_IDCB = "OPM-IdCardBack";  // 二代证
        public final static String NUM_DELIVERY = "OPM-Delivery";
        /**
         * Upper-case side markers; since string equality is case-sensitive, "front" or "back" in
         * lower case would not match them.
         */
        public final static String PARAM_FRONT = "FRONT";
        public final static String PARAM_BACK = "BACK";
        // 通用表格
        public final static String NUM_GT_PRESET = "OPM-GeneralTablePreset";

        //付款回单
        public final static String NUM_PAYMENTRECORD = "OPM-PaymentRecord";

        //这些算法使用的是百度ocr
        public final static List<String> BAIDU_TEMPLATE_NUMBERS = Collections.unmodifiableList(
                Arrays.asList(NUM_INVOICE_FIV, NUM_DLF, NUM_IDCF,NUM_IDCB)
        );

        /**
         * BAIDU_TEMPLATE_NUMBERS just above is a read-only view over four template numbers, so
         * add, remove or set on it throws UnsupportedOperationException. Its contains test uses
         * string equality, so it matches only the exact values of NUM_INVOICE_FIV, NUM_DLF,
         * NUM_IDCF and NUM_IDCB.
         */
        public final static String FROM_ID_PERSET = "cvp_perset_template_test";
        public final static String FROM_ID_VIEW = "cvp_perset_template_view";
        // 前端试算接口标识
        public final static String PERSET_PKID = "pkId";
        // 预置模板
        public static final String OPERATE_KEY = "operate_key";
        public static final String OPERATE_TEST = "operate_test";
        public static final String KEY_TEST_PATH = "testImagePath";
        /**
         * Same "toolbarap" key as OcrConstant.PLAN_TOOLBARAP.
         */
        public static final String TOOLBARAP = "toolbarap";
        //预置模板刷新
        public static final String BNTREFRESH = "bntrefresh";

        //预置模板试算
        public static final String BTN_TEST_PERSET_TEMPLATE = "testpersettemplate";

        //label标签
        public static final String BTN_SAMPLE_DRAWING = "sampledrawing";

        //模板model
        public static final String KEY_MODELTEST = "modelTest";

        // 默认生成的模板
        public static final String  KEY_CALLDEMO = "initData";

        private PersetTemplate() {

        }
    }

    /**
     * Table key, field keys and status letters of the API call log; the private constructor blocks
     * instances.
     */
    public static class OcrInvokeInfo {
        private OcrInvokeInfo() {

        }
        // 表
        public final static String KEY_CVP_API =  "cvp_api_invoke_info";

        // 字段
        public final static String TRACE_ID =  "traceid";
        public final static String CREATE_DATE =  "createdate";
        public final static String CALL_OBJECT_ID =  "callobjectid";
        public final static String CALL_OBJECT_NAME =  "callobjectname";
        public final static String TEMPLATE_ID =  "templateid";
        public final static String TEMPLATE_NAME =  "templatename";
        public final static String ERROR_CODE =  "errorcode";
        public final static String CALL_TIME =  "calltime";
        public final static String USER_ID =  "userid";
        public final static String USER_NAME =  "username";
        public final static String result_info =  "resultinfo";
        public final static String STATUS =  "status";
        // 状态
        public final static String STATUS_A =  "A";
        /**
         * Eighteen one-letter status values, A through R, for the STATUS field; they are plain
         * strings, so nothing here enforces an order or restricts STATUS to these letters.
         */
        public final static String STATUS_B =  "B";
        public final static String STATUS_C =  "C";
        public final static String STATUS_D =  "D";
        public final static String STATUS_E =  "E";
        public final static String STATUS_F =  "F";
        public final static String STATUS_G =  "G";
        public final static String STATUS_H =  "H";
        public final static String STATUS_I =  "I";
        public final static String STATUS_J =  "J";
        public final static String STATUS_K =  "K";
        public final static String STATUS_L =  "L";
        public final static String STATUS_M =  "M";
        public final static String STATUS_N =  "N";
        public final static String STATUS_O =  "O";
        public final static String STATUS_P =  "P";
        public final static String STATUS_Q =  "Q";
        public final static String STATUS_R =  "R";

    }
}
