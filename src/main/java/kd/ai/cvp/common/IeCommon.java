/*
 * Holds only static final constants, grouped in nested classes, that the information-extraction
 * code uses as form and entity identifiers, field keys, operation keys, request parameter names,
 * relative service paths, upload limits, task status values and large-model prompt templates.
 * There is no state and no required call order; the code just reads the values. Several values
 * recur across the nested classes with identical text, such as "businessConfig", "running",
 * "name", "id" and "iemould", so data written through a key from one class is matched when read
 * through a key from another. The prompt and parameter templates use java.util.Formatter
 * conversions (%s, %d), so callers must supply arguments in slot order and of matching type.
 */
package kd.ai.cvp.common;

/**
 * 信息提取的核心字段定义与标识
 *  cvp_ie_info : 信息提取计划
 *  IeCommon : 信息提取的公共类
 */
public class IeCommon {

	/**
	 * Request keys, form identifiers, upload limits, task states and service paths for extracting
	 * from complex documents.
	 */
	public static class ComplexDocExtract {
		// 公共业务定义
		public final static String BUSINESS_CONFIG = "businessConfig";
		/**
		 * These three keys and BUSINESS_CONFIG above carry the same strings as the same-named
		 * constants in InfoExtract, so a request map built with either set has identical keys.
		 */
		public final static String SOURCE_TYPE = "sourceType";
		public final static String TENANT_CODE = "tenantCode";
		public final static String TENANT_NAME = "tenantName";
		public final static String EXTRACT_TABLE = "extractTable";
    	/**
    	 * Same value as InfoExtract.TIE_FILE_ID, so both name the same request parameter.
    	 */
    	public final static String ALGO_FILE_iD = "fileId";
		public final static String ALGO_COMPLEX_API_TYPE = "type";
		public final static String EXTRACT_IMAGE_INDOC = "extractImageInDoc";
		/**
		 * Identical string to InfoExtract.TIE_WORD_WITH_SITE_AND_PAGE.
		 */
		public final static String EXTRACT_WORD_WITH_SITE_AND_PAGE = "docWithSiteAndPageNum";

		// 本地存储 表单标识
		public final static String FORMID_CTIE_HISTORY = "cvp_ctie_history";
		/**
		 * Form identifiers of the local history records; each is a distinct string, so records
		 * saved under one form are not found when querying another.
		 */
		public final static String FORMID_SIMPLE_EXTRACT = "cvp_simple_ctie_history";
		public final static String FORMID_KDLLM_HISTORY = "cvp_ie_kdllm_task";

		/**
		 * Comma-separated with no spaces, eleven extensions, all lower case. Compared with
		 * InfoExtract.TIE_FILE_TYPE_HEAD_VALID_WITH_EXCEL it has the same eleven entries in a
		 * different order, so an order-insensitive check treats them alike.
		 */
		public final static String COMPLEX_EXTRACT_SUPPORT_FILE_TYPE =  "jpg,jpeg,png,bmp,pdf,doc,docx,ofd,wps,xls,xlsx";
		/**
		 * 50 * 1024 * 1024 is computed in int arithmetic as 52,428,800 bytes and then widened to
		 * long. A limit written the same way with 2048 or more as the first factor would overflow
		 * int before widening.
		 */
		public final static long COMPLEX_EXTRACT_MAX_FILESIZE = 50 * 1024 * 1024;
		/**
		 * Same count as InfoExtract.TIE_MAX_FILENUM, 500 files.
		 */
		public final static int COMPLEX_EXTRACT_MAX_FILENUM = 500;
		/**
		 * 10 * 1024 * 1024 = 10,485,760 bytes, one fifth of the general 52,428,800-byte limit
		 * above.
		 */
		public final static long COMPLEX_EXTRACT_MAX_EXCEL_FILESIZE = 10 * 1024 * 1024;

		/**
		 * Same four status strings as InfoExtract.TASK_TYPE_RUNNING through TASK_TYPE_CANCEL, so a
		 * status stored through one class compares equal via String.equals with the other.
		 * InfoExtract additionally defines "extract_suc" and "llm_suc".
		 */
		public final static String TASK_TYPE_RUNNING = "running";// 正在执行
		public final static String TASK_TYPE_SUCCESS = "success";// 全部文件提取成功
		public final static String TASK_TYPE_ERROR = "error";// 文件提取失败
		public final static String TASK_TYPE_CANCEL = "cancel";// 取消抽取

		// 上传文件
		public final static String API_URL_LLM_CREATE_TASK = "/vrsp/complexTie/createTask";
		// 查询任务
    	public final static String API_URL_LLM_QUERY_TASK = "/vrsp/complexTie/queryComplexExtractResult";
	}

	// 发票识别中的核心字段定义与标识
	public static class InfoExtract {

		/**
		 * Key pair used with the multiple-plan setting: one names the flag and the other the plan
		 * value.
		 */
		public final static String KEY_IS_MULTIPLE_PLAN = "ismultiple";
		public final static String KEY_MULTIPLE_PLAN = "multipleplan";
		public final static String SYS_IE_PLAN_NUMBER = "ie_mp_A39B74A5" ;
		public final static String OPERATE_TEST = "testinfoextract" ;// 模板页面试测

		/**
		 * Entity identifier paired with the primary-key field name below.
		 */
		public final static String KEY_ENTITY_IE_INFO = "cvp_ie_info";
		public final static String KEY_IE_INFO_PK = "ie_plan_id";

		public final static String KEY_ENTITY_MIX_ALERT = "cvp_cls_mix_alert"; //图片混合提取计划表单

		public final static String KD_VL_LLM_MODEL = "model"; //vllm模型

		// 字段
		public final static String KEY_IE_BUS_CONFIG = "businessconfig";
		/**
		 * "name" is also the value of KEY_IEMOULD_NAME and InfoExtractTemplate.OCR_FTEMPNAME.
		 */
		public final static String KEY_IE_PLAN_NAME = "name";
		public final static String KEY_IE_COMMON_EXTRACT_FLAG = "commonextract";
		public final static String KEY_IE_LLM_EXTRACT_FLAG = "usellmextract";
		/**
		 * Property keys of the extraction plan; KEY_IE_BUS_CONFIG is lower-case "businessconfig",
		 * which differs from the camel-case request key BUSINESS_CONFIG.
		 */
		public final static String KEY_IE_COMPLEX_TYPE = "ie_extract_type";
		public final static String KEY_IE_BUSINESS_OBJECT = "businessobject";
		public final static String KEY_DEFAULT_MOULD_ID = "mouldId";

		// 操作标识
		public final static String OPERATE_TYPE = "ie_operate_type";
        public final static String KEY_AFTER_SELECT_FILE = "validExtractFile";

		//信息提取发票识别(旧) 查看历史记录
		public final static String KEY_SHOW_F7 = "showF7";
		//信息提取发票识别(旧) 提交计算
		public final static String KEY_START_EXTRACT = "startExtract";
		//轮询操作
		public final static String KEY_POLLING = "polling";
		//发票识别
		public final static String KEY_RECOGNIZE = "recognize";
        //保存ai识别结果
        public final static String KEY_SAVE_EXTRACT_INFO = "saveExtractInfo";
        //导入结构化结果识别
        public final static String KEY_IMPORT_EXTRACT_INFO = "importExtractInfo";
        //取消任务
        public final static String KEY_CANCEL_TASK = "cancelExtract";
		//获取信息提取关联附件信息
		public final static String KEY_GET_ATTACHMENT_LIST = "getAttachmentList";
		//查询发票识别历史记录
		public final static String KEY_GET_HISTORY_LIST = "ie_history_task";
		//查看发票识别详情
		public final static String KEY_GET_HISTORY_ONE_DETAIL = "ie_show_task";
		//删除发票识别历史记录
		public final static String KEY_DEL_HISTORY_ONE = "ie_delhistory_task";

        //终止识别
        public final static String KEY_BREAK_OFF = "ieBreakOff";

		// 模板中的核心前端按钮字段定义与标识
		public final static String BTN_TEST = "ie_test_task" ;
		/**
		 * Same string as KEY_GET_HISTORY_ONE_DETAIL ("ie_show_task"). Because the values are
		 * equal, a Java switch cannot use both constants as case labels (duplicate case constants
		 * do not compile), and a string comparison cannot tell the button from that operation.
		 */
		public final static String BTN_SHOW_VIEW = "ie_show_task" ;
		public final static String BTN_CREATE_TASK = "ie_create_task" ;

        //相关配置
        public final static String RELATE_CONFIG_KEY = "cvp_ie_relateconfig";

		//计划父表
		public final static String IE_MOULD_PLAN = "cvp_ie_mouldplan";

		//历史任务信息子表
		public final static String ENTITY_KEY_HISTORY_TASK = "cvp_ie_history";

        //非结构化表格提取历史记录表
        public final static String IE_COMMON_EXTRACT = "cvp_ie_extract_common";

		//非结构化表格提取图片记录表
		public final static String EXTRACT_IMAGES = "cvp_tda_task_image";

		//ie文件内容提供方接口的历史表
		public final static String IE_LLM_HISTORY = "cvp_ie_llm_history";

		//识别任务预拆分历史表
		public final static String MULTILLM_PRE_SPLIT_HISTORY = "cvp_ie_filesplit";
        //公共的任务状态 初始化状态
        public final static String IE_CUSTOM_STATUS_INIT = "init";
		// 识别历史分组表属性定义
		public final static String BILL_ID = "billid";
		/**
		 * PAGE_ID is camel-case "pageId", unlike the lower-case bill field keys around it.
		 */
		public final static String PAGE_ID = "pageId";
		public final static String BILL_NO = "billno";
		public final static String BUS_BILL_NO = "busbillno";
		public final static String BILL_NAME = "busbillname";
		// 流程单据承接结构化结果单据名称（billName）
		public final static String BOSEXT_BILL_NAME =  "billName";
		// 流程单据承接结构化结果单据名称（billNumber）
		public final static String BOSEXT_BILL_NUMBER = "billNumber";
		/**
		 * BILL_DOC and BILL_DOC_PATH hold the same values as FIELD_FILE_NAME and FIELD_FILE_PATH,
		 * so either constant addresses the same field.
		 */
		public final static String BILL_CREATER_ID = "creator";
		/**
		 * Holds one of BILL_VALID_Y ("1") or BILL_VALID_N ("0") defined below.
		 */
		public final static String BILL_VALID = "billvalid";
		public final static String BILL_CREATE_DATE = "billcreatedate";
		public final static String BILL_DOC = "billdoc";
		public final static String BILL_DOC_PATH = "billdocpath";

		/**
		 * Equal to FIELD_EXTRACT_STATUS; the status values are the TASK_TYPE_* strings below.
		 */
		public final static String BILL_STATUS = "extractstatus";
		public final static String BILL_REQMODEL = "reqmodel";
		/**
		 * Same value as FIELD_TASK_ID, "taskid".
		 */
		public final static String BILL_TASK_ID = "taskid";

		/**
		 * "iemould" is also InfoExtractHistory.KEY_MOULD, and BILL_PLAN_BUSINESS_OBJ equals
		 * BUSINESS_OBJECT and ExtractRelateConfig.IE_BUSINESSOBJ.
		 */
		public final static String BILL_PLAN = "iemould";
		public final static String BILL_PLAN_BUSINESS_OBJ = "businessobj";
		public final static String BILL_REQVRSP = "reqvrsp";
		/**
		 * BILL_PAGES and BILL_PROGRESS equal FIELD_EXTRACT_PAGES and FIELD_PROGRESS.
		 */
		public final static String BILL_PAGES = "extractpages";
		public final static String BILL_PROGRESS = "progressinfo";
		public final static String BILL_TOTALCOUNT = "totalpage";

		public final static String BILL_ISTEST = "istest";

		public final static String BILL_TIE_TYPE = "tietype";
		public final static String BILL_TIE_LLM_TASKID = "llmtaskid";
		public final static String BILL_TIE_CALL_BACK_INFO = "callback";// 子任务回掉字段
		/**
		 * Same string as FIELD_CALLRESULT.
		 */
		public final static String BILL_TIE_CALL_BACK_RESULT = "callresult";// 是否回调成功
		public final static String BILL_TIE_LLM_RESULT = "llmresult_tag";
		public final static String LLM_RESULT_REAL_TAG = "llmresultreal_tag";
		public final static String BILL_TIE_SUBTASK_INTEGRATED_LLM_RESULT = "integratedllmresult_tag";
		public final static String BILL_PLAN_LLM_INFO_TAG = "iemould_llm_info_tag";
		public final static String KEY_IEMOULD_NAME = "name";
	    public final static String KEY_CUSTOMTDA = "customtda";
	    public final static String BUSINESS_OBJECT = "businessobj";
		/**
		 * Same value as ExtractRelateConfig.IE_MULIEPLAN.
		 */
		public final static String KEY_MOULD = "mulieplan";
		/**
		 * "file" differs from FILEPAGE_PARAM_NAME ("tieFile"), so the two requests send the file
		 * under different parameter names.
		 */
		public final static String GET_FILEPAGE_PARAM_NAME = "file";
		// 请求算法的相关参数
		public final static String FILEPAGE_PARAM_NAME = "tieFile";
		public final static String TIE_FILE_ID = "fileId";

		public final static String BUSINESS_CONFIG = "businessConfig";
		public final static String SOURCE_TYPE = "sourceType";
		public final static String TENANT_CODE = "tenantCode";
		public final static String TENANT_NAME = "tenantName";
		/**
		 * Request keys for the extraction call; PAGE_LISTSTR names the parameter carrying the
		 * target page numbers.
		 */
		public final static String PAGE_LISTSTR = "targetPageNums";
		public final static String TIE_EXTRACT_TYPE = "tieType";
		public final static String TIE_WORD_WITH_SITE_AND_PAGE = "docWithSiteAndPageNum";

		public final static String KEY_IE_BILL_NUMBER = "ie_bill_number";
		public final static String KEY_IE_BILL_NAME = "ie_bill_name";
		public final static String KEY_IE_BILL_MOULD = "ie_mould_id";

		//任务最长执行时间7200000ms = 2h
		public final static int IE_TASK_MAX_EXECUTE_MILLIS = 7200000;

		/**
		 * String flags, not booleans: a check written as "1".equals(value) is false for null and
		 * for any other text.
		 */
		public final static String BILL_VALID_Y = "1";
		public final static String BILL_VALID_N = "0";

		// 任务状态标识
		//running
		public final static String TASK_TYPE_RUNNING = "running";
		//success
		public final static String TASK_TYPE_SUCCESS = "success";
		//error
		public final static String TASK_TYPE_ERROR = "error";
		//cancel 取消
		public final static String TASK_TYPE_CANCEL = "cancel";
		// extract_suc 提取完成待大模型处理
		public final static String TASK_TYPE_EXTRACT_SUC = "extract_suc";
		// llm_suc 调用大模型完成
		public final static String TASK_TYPE_LLM_SUC = "llm_suc";

		// 参数相关
		//查询结果参数key
		public final static String PARAM_TASKID = "taskId";
		//查询任务结果taskId
		public final static String QUERY_EXTRACT_RESULT_PARMA_TASKID = "taskIds";
		//批量请求下载接口生成zip包并返回fileId
		public final static String BATCH_DOWNLOAD_FILES_PARAM_FILEIDS = "fileIdList";
		//业务配置表格型
		public final static String BUSINESS_CONFIG_TYPE_TABLE = "B";
		//业务配置合同型
		public final static String BUSINESS_CONFIG_TYPE_CONTRACT = "A";
		//业务配置CAD型
		public final static String BUSINESS_CONFIG_TYPE_CAD = "C";
		//自定义大模型提示词表名注入
		public final static String LLM_CUSTOM_TABNAME = "llmtabname";

		/**
		 * Service paths are relative and start with "/"; the two page-count queries differ only in
		 * the "AndFileId" suffix.
		 */
		public final static String API_QUERY_FILE_PAGE_NUM = "/vrsp/license/queryFilePageCount";
		public final static String API_QUERY_FILE_PAGE_NUM_RET_PATH = "/vrsp/license/queryFilePageCountAndFileId";

		// 上传文件
		public final static String API_CREATE_EXTRACT_TASK = "/vrsp/tie/createTask";

		// CAD提取识别
		public final static String API_EXTRACT_CAD = "/ocr/cadRec";
		// 查询提取结果
		public final static String API_QUERY_EXTRACT_TASK = "/vrsp/tie/queryTieDataByTaskIds";
		// 请求下载
		public final static String API_BATCH_DOWNLOAD_IMAGES = "/vrsp/file/batchDownload";
		// 查询中间ZIP包中的文件列表
		public final static String API_QUERY_ZIP_FILES = "/vrsp/file/queryDivideFileIds";
		// 删除中间的ZIP包和临时文件的下载地址
		public final static String API_DELETE_ZIP_AND_TEMP_FILES = "/vrsp/file/deleteTempFiles";

		// 请求表是当前的操作标识
		public final static String FIELD_EXTRACT_RESULT = "billieresult";
        public final static String FIELD_FILE_NAME = "billdoc";
        public final static String FIELD_FILE_PATH = "billdocpath";
		public final static String FIELD_EXTRACT_STATUS = "extractstatus";

		public final static String FIELD_TASK_ID = "taskid";

		/**
		 * Field keys on the request record: an end date, an update flag with its data, and a
		 * document-site tag.
		 */
		public final static String FIELD_TASK_END_DATE = "billenddate";

		public final static String FIELD_IS_UPDATE = "isupdate";
		public final static String FIELD_UPDATE_DATA = "updatedata";

		public final static String FIELD_EXTRACT_PAGES = "extractpages";
		public final static String FIELD_PROGRESS = "progressinfo";
		public final static String FIELD_WITHCTIERESULT = "withctieresult";
		public final static String FIELD_CALLRESULT = "callresult";
		public final static String FIELD_DOCSITE = "docsite_tag";

		/**
		 * Field keys of the per-page image records; PAGE_NUM is "pagenum", distinct from PAGE_ID
		 * ("pageId").
		 */
		public final static String IMAGE_SOURCE_FILE_TYPE = "sourcefiletype";
		public final static String IMAGE_ID = "imageid";
		public final static String IMAGE_PATH = "imagepath";
		public final static String IMAGE_WIDTH = "imagewidth";
		public final static String IMAGE_HEIGHT = "imageheight";
		public final static String PAGE_NUM = "pagenum";

		// 所属图片来源
		public final static String SOURCE_PATH = "sourcepath";

		/**
		 * "id" is shared with InfoExtractHistory.KEY_HISTORY_ID and
		 * ExtractRelateConfig.IE_RELATE_FID.
		 */
		public final static String HISTORY_FID = "id";

		/**
		 * Holds both lower- and upper-case forms, so a case-sensitive lookup accepts "pdf" and
		 * "PDF" but not "Pdf". It includes tiff and omits ofd, the reverse of
		 * TIE_FILE_TYPE_HEAD_VALID.
		 */
		public final static String[] TIE_FILTER_TYPES = new String[]{"pdf", "png", "jpg", "jpeg", "bmp",
				"tiff", "doc", "docx", "PDF", "PNG", "JPG", "JPEG", "BMP", "TIFF", "DOC", "DOCX", "wps", "WPS"};

		// 上传文件的前端校验
		public final static String TIE_FILE_TYPE_HEAD_VALID = "jpg,jpeg,png,bmp,pdf,doc,docx,wps,ofd";

		//发票提取识别上传具有附件类型校验，需要新增xls和xlsx
		public final static String TIE_FILE_TYPE_HEAD_VALID_WITH_EXCEL = "jpg,jpeg,png,bmp,pdf,doc,docx,wps,ofd,xlsx,xls";

		// 上传文件大小的前端校验
		public final static long TIE_MAX_FILESIZE = 50 * 1024 * 1024;
		/**
		 * Same cap as ComplexDocExtract.COMPLEX_EXTRACT_MAX_FILENUM.
		 */
		public final static int TIE_MAX_FILENUM = 500;
		//表格提取增加自定义表格，展示提取条数进行限制
		public final static int ROW_COMMON_MAX_COUNT =  100;
		/**
		 * Both row caps are 100; the custom-table limit is 80 and a new custom table starts with
		 * 20 rows, below that limit.
		 */
		public final static int ROW_TABLE_MAX_COUNT =  100;
		public final static int CUSTOM_TABLE_LIMIT = 80;
		public final static int CUSTOM_TABLE_INIT_ROW_COUNT = 20;

		public final static String AICC_DOUBAO_32K_SERVICE_NUMBER = "DOUBAO_PRO_32K";
		public final static String AICC_DOUBAO_128K_SERVICE_NUMBER = "DOUBAO_PRO_128K";

		public final static String DOUBAO_32K_MODEL_ENDPOINT = "ep-placeholder-32k";
		public final static String DOUBAO_128K_MODEL_ENDPOINT = "ep-placeholder-128k";

		// 大模型文档描述/单据名称取文本前LEN行
		public final static int LLM_TEXT_SPACE_LEN = 30;
		// 非表格、表格字段统计大模型字段时，取LEN行字段
		public final static int LLM_TABLE_LINE_LEN = 30;

		/**
		 * These exact strings are the top-level keys in the example JSON of the prompt templates
		 * below, so a reply that follows the example can be read with them.
		 */
		public final static String KEY_LLM_COMMON = "非表格字段";
		public final static String KEY_LLM_TABLE = "表格字段";

		public final static String FORM_LLM_CONFIG = "cvp_llm_config";

		/**
		 * Prompt numbers: four distinct keys, one per prompt kind.
		 */
		public final static String CLASSIFY_LLM_PROMPT_NUMBER = "classify_llm_prompt";
		public final static String CLASSIFY_MULTI_LLM_PROMPT_NUMBER = "classify_multi_llm_prompt";
		public final static String KD_CLASSIFY_MULTI_LLM_PROMPT_NUMBER = "classify_kd_multi_llm_prompt";
		public final static String KD_IE_MULTIPLE_LLM_PROMPT_NUMBER = "tie_kd_multi_llm_prompt";

		public final static int TIE_SEGMENTED_PROCESS_BACKTRACK_LENGTH = 500;

		//大模型api的提示词模板，最后的%s对应于抽取的文字段落
		public final static String TIE_LLM_PROMPT = "你的任务是从给定的拆分好的文档片段中提取和总结信息。这个文档描述的内容是：%s。请帮我从片段中提取如下几个非表格字段和表格字段，表格字段以格式化表格的形式的json输出（按照下方输出示例中的示例输出），需注意表格字段的key和value也是按照一一对应的样式输出，非表格字段以标准json形式输出。字段的要求、类型、描述、和输出结果的要求如下：\n"
				+ "%s\n"
				+ "输出要求：\n"
				+ "1.用标准的json输出\n"
				+ "2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n"
				+ "3.json里表格1字段中的key分别为上方{表格1-字段1名称}、{表格1-字段2名称}....{表格1-字段n名称}，表格2字段中的key分别为上方{表格2-字段1名称}、{表格2-字段2名称}....{表格2-字段n名称}，以此类推。\n"
				+ "4.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n"
				+ "5.要提取的表格行比较多的情况下请全部输出，不要只输出部分行。\n"
				+ "6.输出结果示例（示例中“非表格字段”、“表格字段”、“表格1字段”等分类标识需连带一起输出）:\n"
				+ "```json"
				+ "{\n"
				+ 	"\"非表格字段\": {\n"
				+ 		"\"商品名称\": \"xxxxx\",\n"
				+ 		"\"甲方\": \"xx\"\n"
				+ 	"},\n"
				+ 	"\"表格字段\": {\n"
				+ 		"\"表格1字段\": [{\n"
				+ 			"\"姓名\": \"张三\",\n"
				+ 			"\"语文成绩\": 88,\n"
				+ 			"\"数学成绩\": 77\n"
				+ 		"},\n"
				+ 		"{\n"
				+ 			"\"姓名\": \"李四\",\n"
				+ 			"\"语文成绩\": 98,\n"
				+ 			"\"数学成绩\": 67\n"
				+ 		"}\n"
				+ 	"],\n"
				+ 	"\"表格2字段\": [{\n"
				+ 			"\"序号\": \"01\",\n"
				+ 			"\"商品名称\": \"咖啡\",\n"
				+ 			"\"价格\": 77\n"
				+ 		"},\n"
				+ 		"{\n"
				+ 			"\"序号\": \"02\",\n"
				+ 			"\"商品名称\": \"牛奶\",\n"
				+ 			"\"价格\": 67\n"
				+ 		"}\n"
				+ 	"]\n"
				+ 	"}\n"
				+ "}"
				+ "```"
				+ "\n拆分好的文档片段：\n"
				+ "%s";

		/**
		 * Has two %s slots, the description and the field specification, and no trailing fragment
		 * slot, unlike TIE_LLM_PROMPT, which takes three. String.format ignores extra arguments
		 * but throws MissingFormatArgumentException when too few are given. A literal percent sign
		 * added to the text must be written as %%.
		 */
		public final static String TIE_LLM_VISION_PROMPT = "你的任务是从图片中提取和总结信息。这个文档描述的内容是：%s。请帮我从片段中提取如下几个非表格字段和表格字段，表格字段以格式化表格的形式的json输出（按照下方输出示例中的示例输出），需注意表格字段的key和value也是按照一一对应的样式输出，非表格字段以标准json形式输出。字段的要求、类型、描述、和输出结果的要求如下：\n"
				+ "%s\n"
				+ "输出要求：\n"
				+ "1.用标准的json输出\n"
				+ "2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n"
				+ "3.json里表格1字段中的key分别为上方{表格1-字段1名称}、{表格1-字段2名称}....{表格1-字段n名称}，表格2字段中的key分别为上方{表格2-字段1名称}、{表格2-字段2名称}....{表格2-字段n名称}，以此类推。\n"
				+ "4.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n"
				+ "5.要提取的表格行比较多的情况下请全部输出，不要只输出部分行。\n"
				+ "6.输出结果示例（示例中“非表格字段”、“表格字段”、“表格1字段”等分类标识需连带一起输出）:\n"
				+ "```json"
				+ "{\n"
				+ 	"\"非表格字段\": {\n"
				+ 		"\"商品名称\": \"xxxxx\",\n"
				+ 		"\"甲方\": \"xx\"\n"
				+ 	"},\n"
				+ 	"\"表格字段\": {\n"
				+ 		"\"表格1字段\": [{\n"
				+ 			"\"姓名\": \"张三\",\n"
				+ 			"\"语文成绩\": 88,\n"
				+ 			"\"数学成绩\": 77\n"
				+ 		"},\n"
				+ 		"{\n"
				+ 			"\"姓名\": \"李四\",\n"
				+ 			"\"语文成绩\": 98,\n"
				+ 			"\"数学成绩\": 67\n"
				+ 		"}\n"
				+ 	"],\n"
				+ 	"\"表格2字段\": [{\n"
				+ 			"\"序号\": \"01\",\n"
				+ 			"\"商品名称\": \"咖啡\",\n"
				+ 			"\"价格\": 77\n"
				+ 		"},\n"
				+ 		"{\n"
				+ 			"\"序号\": \"02\",\n"
				+ 			"\"商品名称\": \"牛奶\",\n"
				+ 			"\"价格\": 67\n"
				+ 		"}\n"
				+ 	"]\n"
				+ 	"}\n"
				+ "}"
				+ "```"
				+ "\n";

		// 重新提取打底提示词模版
		public final static String TIE_LLM_REEXTRACT_PROMPT = "我刚刚用提示词做了文本信息提取，但是有几个字段您没有提取出来或提取错误，请慎重思考，重新帮我按照规定格式按要求把以下几个字段提取出来，输出格式为标准json：\n"
				+ "%s\n"
				+ "输出要求：\n"
				+ "1.用标准的json输出\n"
				+ "2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n"
				+ "3.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n"
				+ "输出结果示例:\n"
				+ "\n```json"
				+ "{\n"
				+ 	"\"非表格字段\": {\n"
				+ 		"\"商品名称\": \"xxxxx\",\n"
				+ 		"\"甲方\": \"xx\"\n"
				+ 	"},\n"
				+ "}"
				+ "```"
				+ "\n拆分好的文档片段：\n"
				+ "%s";

		/**
		 * Two %s slots: the fields to re-extract, then the image list after the final heading. The
		 * text variant above has the same shape but a fragment heading.
		 */
		public final static String TIE_LLM_VISION_REEXTRACT_PROMPT = "我刚刚用提示词做了文本信息提取，但是有几个字段您没有提取出来或提取错误，请慎重思考，重新帮我按照规定格式按要求把以下几个字段提取出来，输出格式为标准json：\n"
				+ "%s\n"
				+ "输出要求：\n"
				+ "1.用标准的json输出\n"
				+ "2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n"
				+ "3.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n"
				+ "输出结果示例:\n"
				+ "\n```json"
				+ "{\n"
				+ 	"\"非表格字段\": {\n"
				+ 		"\"商品名称\": \"xxxxx\",\n"
				+ 		"\"甲方\": \"xx\"\n"
				+ 	"},\n"
				+ "}"
				+ "```"
				+ "\n拆分好的图片列表：\n"
				+ "%s";

		//大模型单据分类提示词：文件类型：编号：分类依据
		public final static String CLASSIFY_LLM_PARAM = "%d、文件类型%d：%s，类型编码：%d，分类依据：%s";
		/**
		 * Takes three strings; String.format(CLASSIFY_KD_LLM_PARAM, "Contract", "01", "signed
		 * terms") gives "- Contract（01）：signed terms". Unlike CLASSIFY_LLM_PARAM, whose three %d
		 * slots need integer arguments (a String there throws IllegalFormatConversionException),
		 * any object is accepted here.
		 */
		public final static String CLASSIFY_KD_LLM_PARAM = "- %s（%s）：%s";

		//大模型信息提取提示词公共信息填充
		public final static String IE_COMMON_KD_LLM_PARAM = "- %s：%s | %s | %s";

		//大模型信息提取提示词公共信息填充：表格名称
		public final static String IE_TABLE_KD_LLM_PARAM = "- %s：";

		//大模型信息提取提示词公共信息填充：字段名称（编码）：
		public final static String IE_FIELD_BEGIN_KD_LLM_PARAM = "%s（编码:%s）：";
		//大模型信息提取提示词公共信息填充：字段名称（提取对象编号）：
		public final static String IE_FIELD_BEGIN_KD_LLM_NEW_PARAM = "%s（提取对象编号:%s  提取对象描述：%s）：";

		//文档内容提取完成后的提示
		public final static String ALERT_EXTRACT_SUC = "文档内容提取已完成\n\n正在进行大模型提取，请稍候...";

	    public final static String IE_KD_VLLM_PREFIX = "L";
	}

	/**
	 * IE_MOULD has the same value as InfoExtract.IE_MOULD_PLAN, so both name the same plan form.
	 */
	public static class InfoExtractTemplate{
        public final static String EXTRACT_TEMPLATE_KEY = "extractTemplateInfo";
		public final static String OCR_FTEMPNAME = "name";
		public final static String IE_MOULD = "cvp_ie_mouldplan";
	}

    //我的动态与信息提取关联关系相关
    public static class ExtractRelateConfig{
		//分发时的业务数据id存储
		public final static String MUL_BASE_DATA = "fbasedataid";
        //基础的单据id
        public final static String IE_RELATE_BILLNO = "billno";
        /**
         * Field keys of the relation records; the form identifier TABLE_RELATECONFIG_FORMID equals
         * InfoExtract.RELATE_CONFIG_KEY.
         */
        public final static String IE_RELATE_FID = "id";
		//信息提取计划--对应属性字段
		public static final String IE_MULIEPLAN = "mulieplan";
		//业务对象--对应属性字段
		public static final String IE_BUSINESSOBJ = "businessobj";
		//模板字段的名称缓存
		public final static String BUSINESS_FIELDS = "businessFields";
		//从多计划信息中，找到对应计划号信息
		public final static String CURRENT_MOULD_KEY = "currentmould";

		//相关配置信息字段
		public final static String IE_RELATE_CONFIG_STR = "relateconfig";
		//关联模板编号
		public final static String IE_RELATE_TEMPLATE_NUM = "relateplannum";
		//modifier字段
		public final static String IE_MODIFIER = "modifier";
		//modifytime字段
		public final static String IE_MODIFYTIME = "modifytime";
		//相关配置表单
		public final static String TABLE_RELATECONFIG_FORMID = "cvp_ie_relateconfig";
        //相关配置信息key
        public final static String IE_RELATE_EXTRACT_KEY = "extractName";
        //相关配置信息value
        public final static String IE_RELATE_EXTRACT_NUMBER = "extractNumber";
    }

	//识别任务历史表：历史记录操作或信息
	public static class InfoExtractHistory{
		/**
		 * These operation strings differ from InfoExtract.KEY_GET_HISTORY_ONE_DETAIL and
		 * KEY_DEL_HISTORY_ONE, so a handler that checks one set does not match the other.
		 */
		public final static String OPKEY_DETAIL = "getdetail";
		public final static String OPKEY_DELETE = "delhistory";
		public final static String KEY_HISTORY_ID = "id";
		public final static String KEY_MOULD = "iemould";
	}
	// 识别子任务历史表
	public static class InfoExtractSubTaskHistory{
		// 子任务子表
		public final static String ENTRYENTITY_SUBTASK = "entryentity_subtask";
		/**
		 * Fields of the subtask entry rows inside ENTRYENTITY_SUBTASK.
		 */
		public final static String FIELD_SUBTASK_LLMTASKID = "sub_llmtaskid";// 提供方的任务id
		public final static String FIELD_SUBTASK_DOC_CONTENT = "sub_docstr_tag";
		// 文档内容中是否包含图片id字段
		public final static String IMAGE_ID_PREFIX = "$ImageIds:";
		/**
		 * If the prefix is followed by ids joined with this splitter, "$ImageIds:a1,b2" carries
		 * the two ids a1 and b2. A comma is not special in a regular expression, so
		 * String.split(",") splits on it literally.
		 */
		public final static String IMAGE_ID_SPLITTER = ",";
	}
	public static class ExtractCommon {
		/**
		 * Identifiers of two tab pages, one for the custom view and one for the extraction plan.
		 */
		public static final String TAB_KEY_CUSTOM = "tabpageap1";
		public static final String TAB_KEY_IEPLAN = "tabpageap2";
    }
}
