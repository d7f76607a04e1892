/*
 * Holds the string and numeric constants shared by the classifier feature: entity and form
 * identifiers, field keys of classifier records, tasks and history rows, request parameter names,
 * view parameters, file limits and status literals. Nested static classes group the keys by the
 * record or call they belong to. Every value is a fixed literal or a reference to another constant
 * here, except DEFAULT_LLM_NAME and DEFAULT_MULTI_LLM_NAME, which ResManager resolves once when
 * ClsInfo is initialized. Callers only read these fields; no method or state exists.
 */
package kd.ai.cvp.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * Only nested holder classes; nothing here is instantiated or mutated.
 */
public class ClsCommon {

	/**
	 * Entity and form identifiers used to load or open classifier-related bills; the literals must
	 * match the registered entity keys exactly.
	 */
	public static class BillEntry {

		/** 标识分类器 数据 单据标识 **/
		public static final String CLS_OP = "cvp_classifier";
		/** 标识具体分类 数据 **/
		public static final String CLS_INFO = "cvp_cls_info";
		/** 标识具体分类 数据-- 关联模板信息 推送 **/
		public static final String CLS_INFO_PUSH = "cvp_cls_push_template";

		/** 标识 业务单据关联分类 分类器 + 待识别文件 -- 老 **/
		public static final String CLS_ORIGINAL_INFO = "cvp_cls_original_info";
		/** 标识 业务单据关联分类 业务任务 **/
		public static final String CLS_TASK = "cvp_classifier_task";

		/** 标识 业务单据关联分类 业务任务--分类后识别 **/
		public static final String CLS_REC_TASK = "cvp_classifier_rec_task";

		/**
		 * Form identifier for classifier files.
		 */
		public static final String FORM_CLS_FILE = "cvp_cls_file";

		/**
		 * Form identifier for classifier history records.
		 */
		public static final String FORM_CLS_HISTORY = "cvp_cls_history";
	}

	/**
	 * 算法接口参数
	 *
	 */
	public static class AlgoParam {

		/**
		 * Request key under which the file list is sent to the algorithm.
		 */
		public static final String files = "acrFiles";

		/**
		 * Request key under which the classification infos are sent alongside the files.
		 */
		public static final String infos = "acrInfos";

	}

	public static class API {

		/**
		 * Endpoint path only; it carries no host or port.
		 */
		public static final String CLASSIFIER = "/template/classify";

	}

	public static class ViewParam {

		/** 按钮:测试 **/
		public static final String bar_test = "bar_test";
		/** 完成 **/
		public static final String bar_complete = "bar_complete";
		/** 表单:单据ID参数 **/
		public static final String BILL_ID = "bill_classifier_id";
		/** 表单:操作参数 **/
		public static final String OPERATE_KEY = "operate_key";
		/** 表单:操作参数--测试 **/
		public static final String OPERATE_TEST = "operate_test";
		/** 表单:操作参数--正式 **/
		public static final String OPERATE_FORMAL = "operate_formal";

		/**
		 * Parameter key whose value marks a call as a test run.
		 */
		public static final String OPERATE_IS_TEST = "isTest";

		/**
		 * Operation key for fetching a single history entry, used with CLS_HISTORY_PK.
		 */
		public static final String OPERATE_GETHISTORY = "operate_getOneHistory";

		/**
		 * Parameter key carrying the history record's primary key.
		 */
		public static final String CLS_HISTORY_PK = "historyId";

		/**
		 * Result keys are matched literally, so the Chinese text is part of the key and is not
		 * passed through ResManager for translation.
		 */
		public static final String KEY_CLS = "类型编码";
		public static final String KEY_CLS_MIX = "提取对象";
		/**
		 * Literal "not found" marker; CvpNotTransConstants' regex looks for the same text after a
		 * table key.
		 */
		public static final String KEY_NOT_FOUND = "not found";

		/** 分类器: 可识别类型 -- 全文件 **/
		public static final String[] FILE_ALL_TYPE = { "jpg", "jpeg", "png",
				"bmp", "tiff", "webp", "ofd", "pdf" };

		/** 分类器: 可识别类型 -- 图片 **/
		public static final String[] FILE_IMAGE_TYPE = { "jpg", "jpeg", "png",
				"bmp", "tiff", "webp" };

		/**
		 * Extensions are lowercase; FILE_ALL_TYPE contains both pdf and ofd, while FILE_IMAGE_TYPE
		 * contains neither.
		 */
		public static final String FILE_PDF_TYPE = "pdf";

		public static final String FILE_OFD_TYPE = "ofd";

		/** pdf 转图片最大页数 --- 仅限测试 **/
		public static final int covert_test_page_max = 10;

		/** pdf 转图片最大页数 --- 分类器正式调用 **/
		public static final int covert_formal_page_max = 50;

		/** 测试上传分类文件的上限值 **/
		public static final int MAX_CLASSIFICATION_TEST = 10;

		/** 分类器关联业务单据上传分类文件的上限值 **/
		public static final int MAX_CLASSIFICATION_BILL = 50;

		/** 文件大小上限 10M **/
		public static final Integer CLS_FILE_MAX_SIZE = 10 * 1024 * 1024;

		/** 文档页码上限 **/
		public static final Integer CLS_FILE_MAX_PAGENUM = 20;

		/** 分类器业务单据文件大小上限 50M **/
		public static final Integer CLS_FILE_MAX_SIZE_BILL = 50 * 1024 * 1024;

		/** 业务单据文档页码上限 **/
		public static final Integer CLS_FILE_MAX_PAGENUM_BILL = 100;
	}

	/**
	 * Field keys and enumerated values for a classifier record and its template entry rows.
	 */
	public static class ClsInfo {

		public static final String ID = "id";
		public static final String NUMBER = "number";
		public static final String NAME = "name";
		public static final String DESC = "desc";

		public static final String STATUS = "status";
		public static final String ENABLE = "enable";
		public static final String MASTERID = "masterid";

		public static final String CREATOR = "creator";
		public static final String CREATETIME = "createtime";
		public static final String MODIFYTIME = "modifytime";

		/**
		 * Field for the model system; DEFAULT_LLMTYPE supplies text_model when no value is chosen.
		 */
		public static final String CLS_LLMTYPE = "classifier_llmtype";

		/**
		 * Shares the literal "text_extract_model" with ClsHistory.CLS_TEXT_EXTRACT_MODEL.
		 */
		public static final String CLS_TEXT_EXTRACT_MODEL = "text_extract_model";

		/**
		 * "llm" here differs from ClsHistory.CLS_LLM_NUMBER, which is "llmnumber"; the two are not
		 * interchangeable.
		 */
		public static final String CLS_LLM_NUMBER = "llm";
		public static final String CLS_MULTI_LLM_NUMBER = "multi_llm";

		// 是否支持混合识别，0或空不支持，1:支持
		public static final String CLS_SUPPORT_MIX = "supportmix";

		/** 分类单据上传文件 **/
		public static final String selectFileds = "filename,filetype,filepath,filesize,clstype";

		/* 具体分类 数据 标识 */

		public static final String bill_billno = "number";

		public static final String bill_name = "name";

		/** 分类是否结合 A Y B N **/
		public static final String bill_perset = "billisperset";
		/**
		 * The letters A and B are reused by bill_status_A and bill_status_B, so compare only
		 * against the constants of the field being read.
		 */
		public static final String bill_perset_y = "A";
		public static final String bill_perset_n = "B";

		/** 单据状态 A 新建 B 审核中 C 已审核 D 关闭 **/
		public static final String bill_status = "status";

		public static final String bill_status_A = "A";
		public static final String bill_status_B = "B";
		public static final String bill_status_C = "C";
		public static final String bill_status_D = "D";

		/**
		 * Template id and OCR id keys of a template entry row.
		 */
		public static final String bill_template_id = "templateid";
		public static final String bill_template_ocr_id = "ocrid";
		public static final String template_desc = "template_desc";

		/**
		 * Same literal as ClsPushTemplateInfo.included_template; change both together.
		 */
		public static final String included_template = "included_template";

		/**
		 * Same literal as ClsPushTemplateInfo.keyoword; the spelling is the stored key and must
		 * stay as written.
		 */
		public static final String keyoword = "keyoword";

		public static final String seqno = "seq";

		/**
		 * Key of the entry collection holding the template rows.
		 */
		public static final String entryentity = "template_infos";

		/** 分类方法 分类 快速合同--清单模式调用 **/
		public static final String CLASSIFIER_METHOD = "classifier_method";

		/**
		 * Keys of fields inside the template entry rows.
		 */
		public static final String doctypename = "doctypename";
		public static final String clsdesc = "clsdesc";
		public static final String temptypename = "temptypename";
		public static final String tempid = "tempid";
		public static final String tempformid = "tempformid";
		public static final String keycode = "keycode";

		/** 默认大模型识别体系 **/
		public static final String DEFAULT_LLMTYPE = ClsLlmType.TEXT_MODEL;
		/**
		 * Resolves to "kingdee_fileextract_v1", the first entry of
		 * ClsTextExtractModel.CLS_TEXT_EXTRACT_MODEL_ARRAY.
		 */
		public static final String DEFAULT_TEXT_EXTRACT_MODEL = ClsTextExtractModel.KINGDEE_FILE_EXTRACT_V1;
		public static final String DEFAULT_LLM_NUMBER = "DOUBAO_PRO";
		/**
		 * Loaded once when ClsInfo initializes, so the language in effect at that moment is fixed
		 * for the life of the class.
		 */
		public static final String DEFAULT_LLM_NAME = ResManager.loadKDString("豆包pro系列模型组合",
				"ClsCommon_1", "ai-cvp-common", new Object[0]);

		public static final String DEFAULT_MULTI_LLM_NUMBER = "kingdee_multi_llm";
		/**
		 * Like DEFAULT_LLM_NAME, this is resolved only once when the class initializes.
		 */
		public static final String DEFAULT_MULTI_LLM_NAME = ResManager.loadKDString("星河自研多模态模型",
				"ClsCommon_2", "ai-cvp-common", new Object[0]);

		/* 分类方法 1属性识别 2图片识别 3大模型识别 */

		/** 属性识别 > 关键词识别 **/
		public static final String CLS_METHOD_KEYWORD = "1";

		/** 图片识别 **/
		public static final String CLS_METHOD_PICTURE = "2";

		/** 大模型识别 **/
		public static final String CLS_METHOD_LLM = "3";

		/** 分类方法数据源 **/
		public static final String[] CLS_METHOD_ARRAY = { CLS_METHOD_KEYWORD,
				CLS_METHOD_PICTURE, CLS_METHOD_LLM };

		/* 分类类型 标记 是否加入分类器的 识别 枚举 **/

		public static final String CLS_TEMP_TYPE_PRESET = "preset";
		public static final String CLS_TEMP_TYPE_CUSTOM = "custom";
		public static final String CLS_TEMP_TYPE_IE = "ie";
		/**
		 * Lists only custom and ie; preset is deliberately excluded from this array.
		 */
		public static final String[] CLS_TEMP_TYPE_SELF_ARRAY = {
				CLS_TEMP_TYPE_CUSTOM, CLS_TEMP_TYPE_IE };

	}

	/**
	 * Field keys of a classification history record.
	 */
	public static class ClsHistory {

		public static final String ID = "id";
		public static final String CLA_TYPE = "clatype";
		public static final String EXTRACT_TYPE = "extracttype";

		/**
		 * Distinguishes test runs from formal runs in history.
		 */
		public static final String ISTEST = "istest";
		public static final String CLS_INFO_ID = "clsinfo";
		public static final String TASK_SOURCE = "source";

		public static final String BIZOBJ = "bizobj";

		/* 大模型相关信息 */

		public static final String CLS_LLM_TYPE = "llmclstype";
		/**
		 * Differs from ClsInfo.CLS_LLM_NUMBER ("llm"); map between them explicitly when copying.
		 */
		public static final String CLS_LLM_NUMBER = "llmnumber";

		// 是否支持混合识别，0或空不支持，1:支持
		public static final String CLS_SUPPORT_MIX = "supportmix";

		public static final String CLS_TEXT_EXTRACT_MODEL = "text_extract_model";

	}

	public static class ClsPushTemplateInfo {

		/**
		 * Comma-separated select list made of the three keys below; keep it in step with them.
		 */
		public static final String selectFileds = "classifyid,included_template,keyoword";

		public static final String classifyid = "classifyid";
		public static final String included_template = "included_template";
		public static final String keyoword = "keyoword";

	}

	/** 大模型识别体系 **/
	public static class ClsLlmType {

		public static final String TEXT_MODEL = "text_model";
		public static final String MULTIMODAL_MODEL = "multimodal_model";

		/**
		 * Holds both model-system constants, in the order text then multimodal.
		 */
		public static final String[] CLS_LLMTYPE_ARRAY = { TEXT_MODEL,
				MULTIMODAL_MODEL };

	}

	/** 文档文件 提取模型 **/
	public static class ClsTextExtractModel {

		public static final String KINGDEE_FILE_EXTRACT_V1 = "kingdee_fileextract_v1";
		public static final String KINGDEE_FILE_EXTRACT_V2 = "kingdee_fileextract_v2";
		public static final String KINGDEE_COMMON_CR = "kingdee_common_cr";

		/**
		 * Three values; V1 is the one ClsInfo uses as its default.
		 */
		public static final String[] CLS_TEXT_EXTRACT_MODEL_ARRAY = {
				KINGDEE_FILE_EXTRACT_V1, KINGDEE_FILE_EXTRACT_V2,KINGDEE_COMMON_CR };

	}

	/** 分类器业务任务 **/

	public static class ClsTask {

		/** 分类业务任务 **/
		public static final String selectFileds = "billid,classifierid,billstatus,FEntryID,filename,filetype,filepath,filesize,storagetype,clstype";

		/* 业务任务 标识 */

		/** 业务单据Id **/
		public static final String business_billid = "billid";

		/**
		 * Key of the classifier reference on a business task.
		 */
		public static final String classifier_id = "classifierid";

		/** 状态 **/
		public static final String billstatus = "billstatus";

		/** 进度 做记录 **/
		public static final String task_process = "process";

		/** 新建 **/
		public static final String billstatus_new = "new";

		/** 运行中 **/
		public static final String billstatus_running = "running";

		/** 运行成功 **/
		public static final String billstatus_success = "success";

		/** 运行失败 --统计用 **/
		public static final String billstatus_error = "error";

		/* 业务任务 待识别 文件 分录 标识 */

		public static final String entry_fentryid = "FEntryID";

		/**
		 * Entry field keys; together with billid, classifierid and billstatus, they make up
		 * ClsTask.selectFileds.
		 */
		public static final String entry_filename = "filename";

		public static final String entry_filetype = "filetype";

		public static final String entry_filepath = "filepath";

		public static final String entry_filesize = "filesize";

		public static final String entry_storagetype = "storagetype";

		/** 分类结果 await 未分类 running 分类中 success 成功 error 失败 **/
		public static final String entry_clstype = "clstype";

		/**
		 * clstype values; running, success and error share literals with billstatus, but await has
		 * no billstatus counterpart.
		 */
		public static final String entry_clstype_await = "await";

		public static final String entry_clstype_running = "running";

		public static final String entry_clstype_success = "success";

		public static final String entry_clstype_error = "error";

	}

	/**
	 * Field keys and status values for recognition tasks that run after classification.
	 */
	public static class ClsRecTask {

		public static final String billno = "billno";
		public static final String fileid = "fileid";
		public static final String originalfileid = "originalfileid";
		public static final String filepath = "filepath";
		public static final String filenum = "filenum";

		public static final String clsresulttype = "clsresulttype";
		public static final String storagetype = "storagetype";

		/** 进度 做记录 **/
		public static final String task_process = "process";
		/**
		 * Keys for the matched template's id and number.
		 */
		public static final String tid = "tid";
		public static final String templatenum = "templatenum";

		/**
		 * Keys for the OCR id, confidence and recognized data.
		 */
		public static final String ocrid = "ocrid";
		public static final String confidence = "confidence";
		public static final String recdata = "recdata";

		/** 状态 **/
		public static final String billstatus = "billstatus";
		/** 新建 **/
		public static final String billstatus_new = "new";
		/** 新建-无需识别 **/
		public static final String billstatus_non = "non";
		/** 运行中 **/
		public static final String billstatus_running = "running";
		/** 运行成功 **/
		public static final String billstatus_success = "success";
		/** 运行失败 --统计用 **/
		public static final String billstatus_error = "error";

	}

	/** 用做自定义功能调用 **/
	public static class Custome {

		/**
		 * Keys and values used to route custom-function calls.
		 */
		public static final String custom_key = "customtda";

		public static final String custom_init = "init";

		/**
		 * View keys for the test and formal custom views.
		 */
		public static final String custom_view_test = "classsfier_view_test";

		public static final String custom_view_formal = "classsfier_view_formal";

		/**
		 * Same literals as ViewParam.OPERATE_TEST and ViewParam.OPERATE_FORMAL.
		 */
		public static final String custom_operate_test = "operate_test";
		public static final String custom_operate_formal = "operate_formal";

	}

}
