/*
 * Holds the fixed strings and limits used by document comparison (proofreading), split into four
 * nested holders with no state or behaviour. Tda gathers the comparison service's API paths,
 * request and response JSON keys, page action keys, task status strings, button ids, file-type
 * lists and upload limits. TdaPlan names the plan entity and its fields, TdaPlanTask names the
 * columns of a comparison task bill, and TdaTaskImage names the entity that keeps per-page images.
 * Some strings recur across holders, such as "toolbarap", "businessobject" and "field", so
 * changing one value may leave its twin unchanged.
 */
package kd.ai.cvp.common;

public class TdaCommon {

    /**
     * Service paths, JSON keys, action keys and limits for running and browsing comparison tasks;
     * every member is a public static constant.
     */
    public static class Tda {

        public final static String APP_SURCE_TYPE = "nextCloud";

        // 请求创建比对任务api
        public final static String API_CREATE_TASK = "/vrsp/doc/createTask";

        // 原始文档json入参key值
        public final static String ORIGINAL_FILE = "originalFile";

        // 待比较文档json入参key值
        public final static String COMPARE_FILE = "compareFile";

        /**
         * Further JSON keys beside the two document keys above: business configuration, source
         * type and ignored items.
         */
        public final static String BUSINESS_CONFIG = "businessConfig";

        public final static String SOURCE_TYPE = "sourceType";

        public final static String IGNORE_ITEM = "ignoreItem";

        // 原始文件Id
        public final static String ORIGINAL_FILE_ID = "originalFileId";

        /**
         * Counterpart of ORIGINAL_FILE_ID for the compared document.
         */
        public final static String COMPARE_FILE_ID = "compareFileId";

        /**
         * Keys for the start and end of a time range.
         */
        public final static String BEGIN_TIME = "beginTime";

        public final static String END_TIME = "endTime";


        /**
         * Despite the constant's name, the key string is "resultTime", so reading this field must
         * use that value.
         */
        public final static String CREATE_TIME_NEW_API = "resultTime";

        // 按校稿方案查询历史任务的
        public final static String API_BATCH_QUERY_TASK = "/vrsp/doc/queryBatchTaskInfos";

        // 根据taskid查询比对任务详情api
        public final static String API_QUERY_TASK = "/vrsp/doc/queryCompareDataByTaskId";

        // 根据taskid取消比对任务api
        public final static String API_CANCEL_TASK = "/vrsp/doc/cancelTask";

        // 根据taskid删除比对任务api
        public final static String API_DELELE_TASKID = "/vrsp/doc/deleteByTaskId";

        // 增加调用次数接口
        public final static String API_CALL_NUM = "/vrsp/license/callApi";

        /**
         * Path for reading call counts. API_QUERY_CALL_NUM_PARAM names its "productId" parameter.
         */
        public final static String API_QUERY_CALL_NUM = "/vrsp/license/queryCallNumByType";

        public final static String API_QUERY_CALL_NUM_PARAM = "productId";


        // 下载单个文件api
        public final static String API_DOWNLOAD_ONE_FILE = "/vrsp/file/download";

        // 下载单个文件，传参名
        public final static String API_DOWNLOAD_ONE_FILE_KEY = "fileId";

        // 查询历史数据的关联单据实体
        public final static String ENTITY_KEY_HISTORY_TASK = "cvp_tda_task_history";

        // 校稿方案实体
        public final static String KEY_ENTITY_TDA_INFO = "cvp_tda_info";

        /**
         * Key "tda_plan_id" for a plan's primary key. KEY_TDA_BILL_PK below is the matching key
         * for the bill form id.
         */
        public final static String KEY_TDA_INFO_PK = "tda_plan_id";

        // 实体 表单 ID
        public final static String KEY_TDA_BILL_PK = "tda_bill_id";

        /**
         * 类型，
         * 储存校稿关联的外部业务 对象编码，用于储存校稿单据所关联的所有外部对象字段编码，多个之间用逗号分开
         */
        public final static String KEY_TDA_BUSINESS_OBJECT = "businessobject";

        /**
         * Keys for the page id and for the bill number and name.
         */
        public final static String KEY_PAGE_ID = "pageId";

        public final static String KEY_TDA_BILL_NUMBER = "tda_bill_number";

        public final static String KEY_TDA_BILL_NAME = "tda_bill_name";

        /**
         * 校验原始文件是否合法
         * HeaderFileUtil
         */
        public final static String KEY_AFTER_SELECT_BASE_FILE = "validBaseFile";


        /**
         * 校验对比文件是否合法
         * HeaderFileUtil
         */
        public final static String KEY_AFTER_SELECT_COMPARE_FILE = "validCompareFile";

        //      TdaInfoUtils 是否重复校验
        public final static String KEY_REPEAT_VALID = "validRepeatFile";


        /**
         * Keys for the temporary file ids of the compared and base documents.
         */
        public final static String KEY_COMPARE_TEMP_FILE_ID = "compareTempFileId";

        public final static String KEY_BASE_TEMP_FILE_ID = "baseTempFileId";


        /**
         * 校验结果
         * HeaderFileUtil
         */
        public final static String KEY_VALID_RESULT = "validResult";

        /**
         * 上传原始文件或者比对文件的key
         */
        public final static String KEY_BASE_File = "baseFile";
        /**
         * Same "compareFile" string as COMPARE_FILE, so the upload key and the JSON key for the
         * compared document share one value.
         */
        public final static String KEY_COMPARE_File = "compareFile";

        /**
         * 开启比对
         */
        public final static String KEY_START_COMPARISON = "startComparison";
        /**
         * Action keys for polling, closing, listing attachments or history, breaking off, viewing
         * or deleting one history entry, and cancelling. Each value must differ from every other
         * action key, or two actions would share one string.
         */
        public final static String KEY_POLLING = "polling";
        public final static String KEY_CLOSE_TDA = "closeTda";
        public final static String KEY_GET_ATTACHMENT_LIST = "getAttachmentList";
        public final static String KEY_GET_HISTORY_LIST = "getHistoricalDataList";
        public final static String KEY_BREAK_OFF = "tdaBreakOff";
        public final static String KEY_GET_HISTORY_ONE_DETAIL = "getHistoricalDetailById";
        public final static String KEY_DEL_HISTORY_ONE = "deleteHistoricalDetailById";
        public final static String KEY_CANCEL_TASK = "cancelComparison";


        // 进行比对中，返回的json中比对状态
        public final static String TASK_TYPE_RUNNING = "running";
        // 比对成功，返回的json中比对状态
        public final static String TASK_TYPE_SUCCESS = "success";
        // 比对失败，返回的json中比对状态
        public final static String TASK_TYPE_ERROR = "error";

        // 比对取消，返回的json中比对状态
        public final static String TASK_TYPE_CANCEL = "cancel";

        // 校稿工具栏
        public final static String BTN = "toolbarap";

        // 校稿按钮
        public final static String BTN_TEST = "tda_test_task";

        public final static String BTN_CREATE_TASK = "tda_create_task";

        // 历史任务查看按钮(用于识别是所有方案的还是单个方案)
        public final static String BTN_TASK_HISTORY_VIEW = "taskhistoryview";

        // 历史任务查看按钮(用于识别是所有方案的还是单个方案)
        public final static String BTN_TDA_PLLAN_TASK_HISTORY_VIEW = "tdaplantaskhistoryview";

        // 历史任务删除按钮
        public final static String BTN_TASK_HISTORY_DEL = "deltaskhistory";

        public final static String KEY_CUSTOMTDA = "customtda";

        // 校稿模式
        public final static String OPERATE_TYPE = "tda_operate_type";
        // 模式：预设方案校稿任务
        public final static String OPERATE_TYPE_TDA = "tda";
        // 模式：校稿方案对应全部历史任务
        public final static String OPERATE_TYPE_HISTORYS = "tdahistory";

        /**
         * 预设方案编号增加前缀
         */
        public final static String TDA_PLAN_NUMBER_PER = "DOCDIFF-";

        /**
         * Parameter keys for a task id and, on the next line, a plan id.
         */
        public final static String TDA_TASK_ID = "taskId";

        public final static String TDA_PLAN_ID = "planId";

        /**
         * 默认白名单
         */
        public final static String[] TDA_FILTER_TYPES = {
                "pdf", "png", "jpg", "jpeg", "bmp", "tiff",
                "PDF", "PNG", "JPG", "JPEG", "BMP", "TIFF",
                "doc", "DOC", "docx", "DOCX", "ofd", "OFD", "wps", "WPS"};

        /**
         * TDA_FILTER_TYPES above lists each extension in both lower and upper case and includes
         * tiff. This comma-separated list is lower case only and has no tiff. It does include bmp,
         * which has no FileTypeValidEnum entry, so getSuitableTypeByName("bmp") returns an empty
         * list.
         */
        public final static String TDA_FILE_TYPE_HEAD_VALID = "jpg,jpeg,png,bmp,pdf,doc,docx,ofd,wps";

        /**
         * 200 * 1024 * 1024 = 209,715,200 bytes (200 MiB). The product is computed in int and only
         * then widened to long. It fits below Integer.MAX_VALUE, but a factor of 2048 or more in
         * place of 200 would overflow before widening.
         */
        public final static long TDA_MAX_FILESIZE = 200 * 1024 * 1024;

        /**
         * Upper limit of 500 on the file count.
         */
        public final static int TDA_MAX_FILENUM = 500;

        public final static String TDA_TASK_INCLUDE_FILE = "resultIncludeFileContent";
        /**
         * 校差方案状态设置 init_标识有值的，或不可编辑的状态
         */
        public final static String TDA_CUSTOM_STATUS_INIT = "init";

        /**
         * Counterpart of TDA_CUSTOM_STATUS_INIT for plans that have no values and stay editable.
         */
        public final static String TDA_CUSTOM_STATUS_NON_INIT = "non_init";
        /**
         * Key "sourceCode" paired with the value "visual_recognition_service"; AICC_LOG_KEY is a
         * separate key.
         */
        public static final String SOURCE_CODE_KEY = "sourceCode";
        public static final String SOURCE_CODE_VALUE = "visual_recognition_service";
        public static final String AICC_LOG_KEY = "aiccLogKey";

    }

    /**
     * Control ids and field keys for the plan entity "cvp_tda_plan" and its form.
     */
    public static class TdaPlan {

        // 校稿方案下，测试校稿用户是否有问题
        public final static String BTN_TEST = "btntest";

        /**
         * Operation key for the test action, separate from the btntest button id above.
         */
        public final static String OPERATE_TEST = "tdatest";

        //删除校稿差异, 左侧删除校稿点
        public final static String BTN_DEL_LIST = "btndel";

        // 取消按钮
        public final static String BTN_CANCEL = "cancelbtn";

        // 校稿方案下，保存按钮Id
        public final static String BTN_SAVEBTN = "savebtn";

        /**
         * Same "toolbarap" id as Tda.BTN, naming the toolbar on the plan form.
         */
        public final static String PLAN_TOOLBARAP = "toolbarap";

        // 校稿方案实体
        public final static String ENTITY_KEY = "cvp_tda_plan";

        /**
         * Header field keys of the plan entity.
         */
        public final static String ID = "id";

        public final static String NUMBER = "number";

        public final static String NAME = "name";

        /**
         * Same "businessobject" key as Tda.KEY_TDA_BUSINESS_OBJECT, which stores linked object
         * codes separated by commas.
         */
        public final static String BUSINESS_OBJECT = "businessobject";

        /**
         * 存储外部业务对象字段的编码-cvp-新增关联字段添加功能
         */
        public final static String BUSINESS_FIELD = "field";

        public final static String DESCRIPTION = "description";


        /**
         * Same "field" string as BUSINESS_FIELD, so both constants refer to one property.
         */
        public final static String FIELD = "field";

        public final static String ISSYS = "issys";


        // ==========系统字段===========

        public final static String CREATE_DATE = "createdate";

        public final static String CREATOR_ID = "creatorid";

        public final static String MODIFIER_ID = "modifierid";

        public final static String MODIFY_DATE = "modifydate";


        public final static String MUL_CATALOG = "mulcatalog";

        public final static String MUL_IGNORE = "mulignore";

        // 外部业务对象
        public final static String SUPPORT_ENTITY = "supportentity";

        // 显示2级
        public final static String SHOW_LEVEL2 = "showlevel2";

        // 排除词
        public final static String ENTRY_ENTITY = "entryentity";

        /**
         * Keys for a row's sequence number, difference type and display name.
         */
        public final static String SEQ = "seq";

        public final static String DIFF_TYPE = "difftype";

        public final static String SHOW_NAME = "showname";

    }


    /**
     * Field keys of the comparison task bill "cvp_tda_comparison_task". They cover identity,
     * documents and their paths, timing, status, progress, counts and result.
     */
    public static class TdaPlanTask {

        // 查询历史数据的关联单据实体
        public final static String BILL_KEY_ENTITY = "cvp_tda_comparison_task";

        // 查看具体任务的按钮
        public final static String BTN_SHOW_VIEW = "tda_show_task";

        /**
         * Keys for the row's own id, an entry id and a bill id.
         */
        public final static String BILL_SELF_ID = "id";

        public final static String BILL_ENTRY_ID = "entryid";

        public final static String BILL_ID = "billid";

        // 校差任务编码
        public final static String BILL_NO = "billno";

        // 校差任务名称
        public final static String BILL_NAME = "billname";

        // 原始文档
        public final static String BILL_ORIGINAL_DOC = "billoriginaldoc";

        // 比较文档
        public final static String BILL_COMPARE_DOC = "billcomparedoc";

      //创建时间
        public final static String BILL_CREATE_DATE = "billcreatedate";

        //结束时间
        public final static String BILL_END_DATE = "billenddate";

        // 任务状态
        public final static String BILL_STATUS = "billstatus";

        // 任务进度
        public final static String BILL_PROGRESSINFO = "progressinfo";

        // 差异数量
        public final static String BILL_DIF_NUMBER = "billdifnumber";

        // 创建人
        public final static String BILL_CREATER_ID = "billcreaterid";

        // 原始文档路径
        public final static String BILL_ORIGINAL_DOC_PATH = "billoriginaldocpath";

        // 原始文档图片路径
        public final static String BILL_ORIGINAL_IMAGES_PATH = "billoriginalimagespath";

        // 比较文档路径
        public final static String BILL_COMPARE_DOC_PATH = "billcomparedocpath";

        // 比较文档图片路径
        public final static String BILL_COMPARE_IMAGES_PATH = "billcompareimagespath";

        // 任务结果
        public final static String BILL_TDA_RESULT = "billtdaresult";

        // 任务ID
        public final static String BILL_TASK_ID = "taskid";

        // 业务对象
        public final static String BILL_PLAN_BUSINESS_OBJ = "businessobj";

        // 方案名称
        public final static String BILL_PLAN_NAME = "planname";

        // 差异率
        public final static String BILL_VARIATION_RATE = "variationrate";

        // 总页数
        public final static String BILL_TOTAL_PAGE = "totalpage";

        // 是否有效
        public final static String BILL_VALID = "billvalid";

        /**
         * Stored values of BILL_VALID, kept as strings: "1" for valid and "0" for not valid.
         */
        public final static String BILL_VALID_Y = "1";

        public final static String BILL_VALID_N = "0";


    }

    /**
     * Field keys of the per-page image entity: task id, stored path and image id, width and
     * height, page number, creation date and source file type.
     */
    public static class TdaTaskImage {
        // 下载图片时，保存图片路径以及逻辑删除中间图片时用到的实体
        public final static String BILL_KEY = "cvp_tda_task_image";

        public final static String ENTRY_ID = "entryid";

        public final static String TASK_ID = "taskid";

        public final static String IMAGE_PATH = "imagepath";

        public final static String IMAGE_ID = "imageid";

        public final static String IMAGE_WIDTH = "imagewidth";

        public final static String IMAGE_HEIGHT = "imageheight";

        public final static String PAGE_NUM = "pagenum";

        public final static String CREATE_DATE = "createdate";

        public final static String SOURCE_FILE_TYPE = "sourcefiletype";

    }

}
