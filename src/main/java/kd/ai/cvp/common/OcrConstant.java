/*
 * Gathers the string and numeric constants of the template recognition feature in one place. Other
 * code uses them by name for form control keys, entity and field names, status and result codes,
 * request parameter names, algorithm service paths and size limits, instead of repeating literals.
 * Every member is public static final and set from a constant expression, so Java copies each
 * value into the code that reads it, and a changed value only takes effect where that code is
 * recompiled. Several constants hold the same string, so one value can match more than one name.
 * Nothing here holds state or runs logic.
 */
package kd.ai.cvp.common;

/**
 * No constructor is declared, so Java supplies a public no-argument one; since every member is
 * static, an instance carries nothing and all access goes through the class name.
 */
public class OcrConstant {
    //开元图片智能识别功能
    public static final String OCR_CVP_APP_NUMBER = "cvp";
    public static final String KEY_DB = "aidb";
    public static final String OCR_BTLBILL_SAVE = "btnsave";  // 保存
    public static final String OCR_BTLBILL_CANCEL = "btncancel"; //取消
    public static final String OCR_BTLBILL_PREV = "btnprev";//上一步
    public static final String OCR_BTLBILL_NEXT = "btnnext";//下一步
    public static final String OCR_BTLBILL_TESTIMAGE = "testimage";  // 重新取图
    public static final String OCR_BTLBILL_COMPLETE = "btncomplete";  // 完成
    public static final String OCR_NEW = "new";
    public static final String OCR_ENTITY_NEW = "tb_new";  // 新增
    public static final String OCR_ENTITY_DEL = "tb_del";  // 删除
    public static final String OCR_MODIFY = "modify";   // 编辑
    public static final String OCR_COPY = "copy";  // 复制
    public static final String OCR_DISABLE = "tbldisable";  // 禁用
    public static final String OCR_ENABLE = "btnenable";  // 启用
    /**
     * Both this key and the next are marked as delete, but "tbldel" and "delete" are different
     * strings, so code reacting to a delete has to match each key it expects.
     */
    public static final String OCR_LIST_BTDELETE = "tbldel";  // 削除
    public static final String OCR_LIST_DELETE = "delete";  // 削除
    public static final String OCR_LIST_TEST = "tbltest";
    public static final String OCR_BTN_IMAGE = "btnimage"; //上传图片
    public static final String OCR_BTN_IMAGE_AGAIN = "btnimageagain"; //再次上传
    public static final String OCR_BTN_IMAGE_TEST_AGAIN = "btnimagetestagain"; //重新上传
    public static final String OCR_TEST_INFO = "testlabelap"; //测试信息

    // 列表页模板引用
    public static final String OCR_LIST_CITATION = "templatecitation";
    // 模板引用
    public static final String OCR_TEMPLATE_CITATION = "cvp_template_citation";

    //导入导出
    public static final String OCR_TEMPLATE_EXPORT = "exportdata";
    public static final String OCR_TEMPLATE_IMPORT = "importdata";

    //模板相关内容
    public static final String OCR_TEMPLATE = "cvp_template";  // 识别模板
    public static final String OCR_FTEMPNAME = "name";    // 模板名称
    public static final String OCR_FTEMPNUMBER = "number"; // 模板编码
    /**
     * Template code prefix; it already ends in a hyphen, so text joined after it needs no
     * separator of its own.
     */
    public static final String OCR_TEMPLATE_NUMBER_PER = "OCRTEMPLATE-"; // 模板编码前缀
    public static final String OCR_OCRREASON = "description"; // 模板说明
    public static final String OCR_FTEMPIMG = "templateimg"; // 模板图片
    /**
     * The binding flag is kept as the strings "1" and "0", not a boolean or int, so it has to be
     * compared by string equality against these constants.
     */
    public static final String OCR_BINDINGDATA = "bindingdata"; // 是否绑定solution数据
    public static final String OCR_BINDINGDATA_Y = "1";// 是否绑定solution数据-是
    public static final String OCR_BINDINGDATA_N = "0"; // 是否绑定solution数据-否
    public static final String OCR_BINDINGID = "bindingid"; //算法方案id
    public static final String OCR_FUPDNAME = "modifierid"; // 修改人
    public static final String OCR_FCREATENAME = "creatorid"; // 创建人
    public static final String OCR_FCREATETM = "createdate"; // 创建时间
    public static final String OCR_FUPDTM = "modifydate"; // 修改时间
    public static final String OCR_FSTATUS = "status";

    /**
     * isvalid is a three-state string code, "0", "1" or "2", kept apart from the status field and
     * its A to D letters below, so the two can be set independently.
     */
    public static final String OCR_ISVALID = "isvalid";// 预留字段 用来判断预置模板启禁等
    public static final String OCR_ISVALID_ZERO = "0";// 预留字段 禁用
    public static final String OCR_ISVALID_ONE = "1";// 预留字段  启用
    public static final String OCR_ISVALID_TWO = "2"; // 预留字段 删除

    public static final String OCR_ALGOID = "algoid";   // 算法id
    public static final String OCR_TEMPTAGE_INFO = "temptageinfo";    // 模板标签信息
    public static final String OCR_FOCRTEMPMAP = "templatemap"; // 识别信息

    /**
     * Four distinct status letters for the status field; as strings they have no numeric order, so
     * a check has to compare against each letter it means.
     */
    public static final String OCR_FSTATUS_A = "A";// 状态
    public static final String OCR_FSTATUS_B = "B";
    public static final String OCR_FSTATUS_C = "C";
    public static final String OCR_FSTATUS_D = "D";

    // 复制替换页面标识
    public static final String OCR_IS_COPY = "iscopy";
    // 算法服务图片上传路径
    public static final String OCR_BILL_ID = "billId";
    // 算法服务识别内容
    public static final String OCR_REFERENCEIMG = "referenceimg";
    // 图片
    public static final String OCR_TEST_IMGPATH = "testimgpath";

    public static final String OCR_RENFENCE_INFO = "temprenfenceinfo";
    public static final String OCR_IDENTEXT_INFO = "identextinfo";
    public static final String OCR_IDENTABLE_INFO = "identableinfo";
    //上传图片大小 4M
    public static final int OCR_IMAGE_SIZE = 4194304;
    /**
     * Data URI prefixes (RFC 2397) for PNG, PDF and JPEG content. OCR_FILE_PER, ";base64,", is the
     * tail all three share, so finding it locates the start of the Base64 payload whatever the
     * media type; in "data:application/pdf;base64,..." the payload is everything after that tail.
     * The OCR_IMAGE_SIZE limit just above is 4 * 1024 * 1024 = 4194304.
     */
    public static final String OCR_IMAGE_PER = "data:image/png;base64,";
    public static final String OCR_PDF_PER = "data:application/pdf;base64,";
    public static final String OCR_JPEG_PER = "data:image/jpeg;base64,";
    //PDF文件的图片前缀
    public static final String OCR_FILE_PER = ";base64,";

    // 模板副本
    public static final String OCR_BLTTABLE_OCRTEMPCOPY = "ocrtempcopy";
    // 上传图片
    public static final String OCR_IMAGEAP = "imageap";
    // 测试图片
    public static final String OCR_TEST_IMAGEAP = "testimageap";
    public static final String OCR_TEST_IMAGEAP_ERROR = "errorMessage";


    public static final String OCR_CUSTOMCONTROL_ONE = "customrenfence";
    public static final String OCR_CUSTOMCONTROL_TWO = "customdistinguish";

    // 完成标签标记
    public static final String OCR_CUSTOMCONTROL_THREE = "customcomlete";
    // 测试标签隐藏
    public static final String OCR_CUSTOMCONTROL_FOUR = "customtexttable";
    /**
     * 操作指引
     */
    public static final String OCR_GUIDE = "guidecontent";

    /**
     * 操作指引
     */
    public static final String OCR_GUIDE_ONE = "templateinfo";

    /**
     * 操作指引
     */
    public static final String OCR_GUIDE_TWO = "renfencefiled";

    /**
     * 操作指引
     */
    public static final String OCR_GUIDE_THREE = "distinguishfiled";

    /**
     * 操作指引
     */
    public static final String OCR_GUIDE_FOUR = "templatetest";

    /**
     * 操作指引
     */
    public static final String OCR_GUIDE_FIV = "templatecomplete";

    // 提交事件信息
    public static final String OCR_OPERATION_COMSUMER_SAVE_ONE = "saveReferenceData";
    /**
     * Submit, close and next each have one name for the reference step and one for the distinguish
     * step, and all six strings differ, so a handler has to test the name of the step it serves.
     */
    public static final String OCR_OPERATION_COMSUMER_SAVE_TWO = "saveDistinguishData";
    // 关闭事件信息
    public static final String OCR_OPERATION_COMSUMER_CLOSE_ONE = "closeReferenceData";
    public static final String OCR_OPERATION_COMSUMER_CLOSE_TWO = "closeDistinguishData";

    // 下一步标识
    public static final String OCR_NEXT_REFERENCE = "bnextReference";
    public static final String OCR_NEXT_DISTINGUISH = "bnextDistinguish";

    // 修改内容标识
    public static final String OCR_OPERATION_COMSUMER_UPD_ONE = "updateFieldByBase64";
    public static final String OCR_OPERATION_COMSUMER_ROTATE = "rotate";

    // 返回值
    public static final String OCR_WEB_RESULTDATA = "resultData";
    public static final String OCR_RESULT_CODE = "code";
    public static final String OCR_RESULT_MESSAGE = "message";
    public static final String UPLOAD_IMAGE_STATUS = "error";
    public static final String ALGO_OPERATE_TYPE = "algoOperateType";
    //ERROR
    public static final String OCR_RESULT_OK = "100";
    /**
     * Result codes are strings: success is "100" and error is "0". The algorithm codes below are
     * ints where 0 means OK, so the same digit means opposite things depending on which set is
     * checked, and a String "0" never equals the int 0.
     */
    public static final String OCR_RESULT_ERROR = "0";

    //kd cloud error
    public static final int KD_CLOUD_ERROR = -1;

    // algo error
    public static final int OCR_ALGO_OK = 0;
    /**
     * OCR_ALGO_OK above is 0; this code and that one are ints and are compared as numbers, unlike
     * the string result codes above.
     */
    public static final int OCR_ALGO_RENFENCE = 20010;

    // algo 算法接口
    public static final String RENFRENCE_API = "/template/textRecognize";
    /**
     * Algorithm service paths, each starting with a slash and holding no scheme or host, so a base
     * address has to be put in front of them before a request can be made.
     */
    public static final String DIST_API = "/template/recognize";
    public static final String TEST_API = "/template/test";
    public static final String CREAT_TEMPLATE_API = "/template/create";
    public static final String SYN_TEMPLATE_API = "/template/synchronize";
    public static final String QUERY_TEMPLATE_API = "/template/query";
    //查询模板对应的字段属性
    public static final String QUERY_POST_CORRECT_TYPE = "/template/postCorrectType";
    //抽取变量位置
    public static final String EXTRACT_VARIABLE_SITE = "/ieservice/nlp_service/keywords_extract";
    //抽取红头条款
    public static final String EXTRACT_RED_CLAUSE_ALTER = "/ieservice/nlp_service/red_line_differ";
    //通用溯源比对
    public static final String ALGO_QUICK_DOC_DIFF_API = "/ieservice/generalDocDiff";
    //流式
    public static final String KD_LLM_EXTRACT_API = "/infoextract/v1/chat/completions";
    // 算法参数名
    public static final String ALGO_PARAM_IBASE64 = "imageBase64";
    //OCR标识
    public static final String OCR_ID = "ocrId";
    public static final String ALGO_QUICK_DOC_DIFF = "docContent";

    /**
     * Plan entity and its field keys. Several repeat other constants: PLAN_BASE and MUL_BASE_DATA
     * are both "fbasedataid", PLAN_SIZE and CVP_CONFIG_TEMPLATE_NUMBER are both "templatenumber",
     * and PLAN_CONFIG and CVP_CONFIG_TEMPLATE_MAP are both "templateconfig". Renaming a stored
     * field therefore means updating every constant that holds its key.
     */
    public static final String PLAN_NAME = "cvp_plan";
    public static final String PLAN_BASE = "fbasedataid";
    public static final String PLAN_NUMBER = "number";
    /**
     * Plan code prefix, built the same way as the "OCRTEMPLATE-" template prefix, with its own
     * trailing hyphen.
     */
    public static final String PLAN_CODE_PER = "OCRPLAN-";
    public static final String PLAN_TEMPLATE_NAME = "choosetemplate";
    public static final String PLAN_BUSINESS_OBJECT = "businessobject";
    public static final String PLAN_CONFIG = "templateconfig";
    //分类配置
    public static final String PLAN_CLASSIFIER_CONFIG = "classifierconfig";
    public static final String PLAN_CURRENT_TEMPLATE = "currenttemplatenum";
    public static final String PLAN_SIZE = "templatenumber";
    public static final String PLAN_DESCRIPTION = "description";
    /**
     * Same strings as OCR_FUPDNAME and OCR_FUPDTM above, and "modifydate" is also
     * HELP_MODIFY_DATE, so these field keys are shared between the template, plan and helper
     * entities.
     */
    public static final String PLAN_MODIFIER_ID = "modifierid";
    public static final String PLAN_MODIFY_DATE = "modifydate";
    public static final String PLAN_TEMPLATE_BASE = "choosetemplatebase";
    public static final String PLAN_CUSTOM_PROGRAMME = "customprogramme";
    public static final String PLAN_BT_SAVE = "saveplan";
    public static final String PLAN_BT_REFRESH = "refreshplan";
    /**
     * Same "toolbarap" key as PersetTemplate.TOOLBARAP in OcrConstantCommon.
     */
    public static final String PLAN_TOOLBARAP = "toolbarap";

    public static final String PLAN_QUIT = "quit";// 退出
    /**
     * 识别标签
     */
    public static final String BUSINESS_FIELDS = "businessFields";

    /**
     * 保存方案
     */
    public static final String PLAN_CUSTOM_SAVE = "saveProgramme";

    /**
     * 设置方案
     */
    public static final String PLAN_CUSTOM_SET = "programme";
    /**
     * 修改方案
     */
    public static final String PLAN_CUSTOM_UPDATE = "updateProgramme";
    /**
     * 方案添加
     */
    public static final String PLAN_CUSTOM_ADD = "add";
    /**
     * 方案删除
     */
    public static final String PLAN_CUSTOM_DELETE = "delete";

    /**
     *  分类方案配置表
     */
    public static final String CVP_PLAN_CONFIG = "cvp_plan_config";
    /**
     * 方案配置编码
     */
    public static final String CVP_CONFIG_PLANNUMBER = "plannumber";
    /**
     * 配置模板数量
     */
    public static final String CVP_CONFIG_TEMPLATE_NUMBER = "templatenumber";
    /**
     * 配置模板信息
     */
    public static final String CVP_CONFIG_TEMPLATE_MAP = "templateconfig";

    // 动态切换f7
    public static final String OCR_OPERATE_F7 = "ocrOperatef7";
    public static final String OCR_PRESET = "preset";
    // 自定义模板
    public static final String OCR_CUSTOM = "custom";
    //分类相关 功能开关
    public static final String KEY_OCR_USECLASSIFIER = "useclassifier";
    //分类集合
    public static final String KEY_OCR_CLASSIFIER = "classifier";

    //表头 标识
    public static final String KEY_FOOTER = "footer";
    public static final String KEY_HEADER = "header";
    public static final String KEY_CONTENTS = "contents";

    public static final String OCR_BT = "tbmain";   // 图片识别

    public static final String CVP_DISTINGUISH = "cvp_distinguish";// 工作流内的识别表
    public static final String OCR_DISTINGUISH_TEMPLATE = "ocrtemplate";// 识别表内的模板信息

    // 批量生成
    public static final String IE_BUSINESSOBJ = "businessobj";
    public static final String IE_MULIEPLAN = "mulieplan";
    public static final String IE_CURRENTIENAME = "currentmould";
    // 批量生成给算法服务传参信息表
    public static final String IE_RELATE_CONFIG = "cvp_ie_relateconfig";
    public static final String IE_MOULD = "cvp_ie_mould";
    public static final String IE_RELATE_BILLNO = "billno";

    // 开关页面 的基础资料信息
    public static final String MUL_BASE_DATA = "fbasedataid";

    // 模板配置
    public static final String CVP_TEMPLATE_CONFIG = "cvp_template_config";
    /**
     * The step 2 and step 3 helper statuses each have a status key here and a save event name
     * below; the display states are the strings "1" and "0", not ints or booleans.
     */
    public static final String HELPER_RENFENCE = "step2HelperStatus";
    public static final String HELPER_DISTINGUISH = "step3HelperStatus";

    public static final String KEY_USERID = "userid";
    public static final String HELP_MODIFY_DATE = "modifydate";

    public static final String SAVE_HELPER_TWO  = "saveStep2HelperStatus";
    public static final String SAVE_HELPER_THREE = "saveStep3HelperStatus";

    public static final String HELPER_DISPLAY = "1";
    public static final String HELPER_HIDE = "0";

    //异常文件类型
    public static final String EXCEPT_FILE_TYPESTR = "52494646";

    public static final String META_OCR_IMPORT_START = "cvp_batch_bos_importstart";  // 批量导入事件

    /**
     * 30 * 1024 * 1024 = 31457280, computed in int arithmetic, where it fits, and then widened to
     * long. For comparison, OCR_IMAGE_SIZE is 4 * 1024 * 1024 = 4194304 and FILE_MAX_SIZE below is
     * 8 * 1024 * 1024 = 8388608, so the three limits differ and each check has to use the one
     * meant for it.
     */
    public static final long UPLOAD_PIC_MAX_SIZE = 1024 * 1024 * 30;

    public static final int NUMBER_COL_SITE = 2;

    /**
     * 文件大小最大值
     */
    public static final int FILE_MAX_SIZE = 1024 * 1024 * 8;


}
