/*
 * Collects constants and error-code factories for the OCR features: the proxy configuration entity
 * key, multi-center parameter keys, numeric result codes, algorithm request parameter names, a PDF
 * split size, and field keys for API invocation logs. The ResCode factory methods build a new
 * ErrorCode on each call, pairing a code constant, turned into a string, with a message loaded
 * through ResManager. PDF_SPLIT_SIZE is read once from a system property when OcrInvokeParam
 * initializes. Apart from those methods, callers only read fields.
 */
package kd.ai.cvp.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class OcrCommon {

	/**
	 * Private constructor; the outer class only groups constants.
	 */
	private OcrCommon() {
		super();
	}

	public static class Proxy {

		/**
		 * Entity key of the proxy configuration record.
		 */
		public static final String KEY_ENTITY_CVP_PROXY_CONFIG = "cvp_proxy_config";

		private Proxy() {
			super();
		}
	}

	/**
	 * 多中心参数
	 */
	public static class MCParams {
		/** 多中心参数 - ocr默认机房 ip **/
		public static final String KEY_OCR_SERVICE_IP_OLD = "algo.ocr.service.ip";
		/** 多中心参数 - ocr服务ip **/
		public static final String KEY_OCR_SERVICE_IP = "cvp.ocr.service.host";
		/** 多中心参数 - ocr服务端口 **/
		public static final String KEY_OCR_SERVICE_PORT = "algo.ocr.service.port";
		/** 授权文件地址 **/
		public static final String KEY_ASPOSE_WORDS_LIC_PATH = "/dict/aspose.lic";

		/**
		 * Private constructor; the class holds keys only.
		 */
		private MCParams() {
			super();
		}
	}

	/**
	 * 多语言code
	 *
	 */
	public static class ResCode {
		/** 多语言前缀 + 功能点 **/
		public static final String APPID_PREFIX = "OcrCommon_";
		/** 模块ID **/
		public static final String APPID_COMMON_MODULE = "ai-cvp-common";

		/**
		 * OK is 0; general failures start at ERROR, which is 40000, and BIZ_ERROR is 42000.
		 */
		public static final int OK = 0;
		public static final int ERROR = 40000;

		public static final int BIZ_ERROR = 42000;

		public static final int NO_AUTHORITY = 40001;
		public static final int PARAM_ERROR = 40002;

		public static final int PARAM_OCR_ISSUE_ERROR = 40003;
		/**
		 * Codes 40003–40012 sit between the general error and BIZ_ERROR.
		 */
		public static final int NO_COUNT_AUTHORITY = 40004;// 用量不够
		public static final int NO_CVP_AUTHORITY = 40012;// 未开通标准证件
		public static final int NO_CLASSIFIER_TEMPLATE = 40005;// 没有分类器模板

		/**
		 * Returned when pushing the classifier's templates fails.
		 */
		public static final int CLASSIFIER_PUSH_ERROR = 40006;// 分类器推送失败

		/** TD-分析云cancelTask错误 -- 任务已完成 **/
		public static final int TDA_TASK_DEL_ERROR = -1;
		/** TD-分析云 任务计划异常 **/
		public static final int TDA_TASK_ERROR = -2;

		/** cancelTask 失败 **/
		public static final int TDA_CANCEL_TASK_ERROR = 40007;

		/** 分账套 无法get plan **/
		public static final int TDA_PLAN_NOT_EXIST = 40008;

		/** 分析云 - 业务id 不存在 **/
		public static final int TDA_BIZ_BILL_NOT_EXIST = 40009;

		/** 文件上传失败 **/
		public static final int TDA_FILE_ERROR = 40010;

		/** 无授权 **/
		public static final int TDA_NO_LICENSE = 40011;

		/** io操作异常 **/
		public static final int SYSTEM_IO_ERROR = 41008;

		/** 无对应任务ID **/
		public static final int DOC_DIF_NO_PLAN_ID_ERROR = 30014;

		/** 已完成的任务不允许取消操作 **/
		public static final int DOC_DIF_COMPLETE_CANCEL_ERROR = 30007;

		/** 当前任务已被取消，不允重复取消 **/
		public static final int DOC_DIF_CANCELED_ERROR = 30008;

		/** 任务失败，不允取消 **/
		public static final int DOC_DIF_FAILED_CANCEL_ERROR = 30009;

		/** 不能选择同一个文件 **/
		public static final int DOC_DIF_IDENTICAL_FILE_ERROR = 30110;

		/** 不支持的文件类型 **/
		public static final int DOC_DIF_FILE_TYPE_NOT_SUPPORT_ERROR = 30111;

		/** 删草稿，触发变更的文档不支持 **/
		public static final int RED_CLAUSE_CHANGE_UNSUPPORT_DOC_TYPE = 30010;

		/** red 算法调用失败并且返回错误码。 **/
		public static final int RED_CLAUSE_ALGO_ERROR = 30011;

		/** OFD 查询页数异常 **/
		public static final int DOC_DIF_OFD_PAGES_ERROR = 30112;

		/** 调用算法服务时，http远程请求异常。 **/
		public static final int DOC_DIF_HTTP_REQUEST_ERROR = 30113;

		/** TIE 文件丢失 **/
		public static final int DOC_TIE_FILE_NOT_EXIST = 31001;

		/** 算法异常 **/
		public static final int TDA_ALGO_ERROR = 41009;

		/** CVP免费试用可能用量不足或者证书过期，请重新申请证书，如为正式接入请联系客户购买CVP服务并开通对应场景 **/
		public static final int CVP_LICENSE_ERROR = 401001;

		/** CTIE业务异常 **/
		public static final int CTIE_BIZ_ERROR = 402001;

		/** 合同三方比价标准版调用快速文档差异异常 **/
		public static final int QUICK_DOC_DIFF_BIZ_ERROR = 403001;

		/** 创建内容理解任务异常 **/
		public static final int LLM_CREATE_TASK_ERROR = 403001;
		/** 通用优先组件异常 **/
		public static final int AICC_TASK_REQ_ERROR = 405001;
		/** 通用组件异常 **/
		public static final int LLM_EXTRACT_BIZ_ERROR = 403002;
		/** 复杂提取，处理结果异常 **/
		public static final int COMPLEX_EXTRACT_RESULT_ERROR = 403003;
		/** 创建aicc综合提取任务异常 **/
		public static final String AICC_CREATE_TASK_ERROR = "aicc.100003";
		/** 重试超过最大次数并进行最小化逻辑 **/
		public static final int LLM_EXTRACT_RETRY_TIMES_OUT = 403004;
		/** 提取文件超过模型上下文最大限制 **/
		public static final int LLM_EXTRACT_CONTEXT_NOT_ENOUGH_LENGTH = 403005;
		/** 组件子任务不存在 **/
		public static final int LLM_EXTRACT_SUBTASK_NOT_EXIST = 403006;

		/** 解析图片Id异常 **/
		public static final int LLM_EXTRACT_INVALID_IMAGE_IDKEY = 403007;

		/**
		 * Private constructor; ResCode is used only through static members.
		 */
		private ResCode() {
			super();
		}

		/**
		 * Builds its code from NO_COUNT_AUTHORITY, giving "40004", not from NO_CVP_AUTHORITY,
		 * together with the localized message under key OcrCommon_OcrCommon_0.
		 */
		public static ErrorCode no_cvp_auth() {
			return new ErrorCode(String.valueOf(NO_COUNT_AUTHORITY),
					ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "OcrCommon_OcrCommon_0",
							OcrCommon.ResCode.APPID_COMMON_MODULE, new Object[0]));
		}

		/**
		 * Code "40002" from PARAM_ERROR, with the message key OcrCommon_OcrCommon_1.
		 */
		public static ErrorCode get_param_error() {
			return new ErrorCode(String.valueOf(PARAM_ERROR),
					ResManager.loadKDString("必要参数为空,请检查后再试。", "OcrCommon_OcrCommon_1",
							OcrCommon.ResCode.APPID_COMMON_MODULE, new Object[0]));
		}

		/**
		 * Code "403004" from LLM_EXTRACT_RETRY_TIMES_OUT; a fresh ErrorCode is built on each call.
		 */
		public static ErrorCode repeal_times_out() {
			return new ErrorCode(String.valueOf(LLM_EXTRACT_RETRY_TIMES_OUT),
					ResManager.loadKDString("大模型提取失败，超过重试最大次数，请联系管理员处理。",
							"OcrCommon_OcrCommon_2", OcrCommon.ResCode.APPID_COMMON_MODULE, new Object[0]));
		}

		/**
		 * Code "403007" from LLM_EXTRACT_INVALID_IMAGE_IDKEY, with the message key
		 * OcrCommon_OcrCommon_3.
		 */
		public static ErrorCode invalid_image_idKey_error() {
			return new ErrorCode(String.valueOf(LLM_EXTRACT_INVALID_IMAGE_IDKEY),
					ResManager.loadKDString("解析图片Id异常，请联系管理员处理。",
							"OcrCommon_OcrCommon_3", OcrCommon.ResCode.APPID_COMMON_MODULE, new Object[0]));
		}
	}

	/**
	 * Parameter names sent to the OCR algorithm service.
	 */
	public static class AlgoParam {
		/** 算法接口参数--ocr图片 ocrId **/
		public static final String OCRID = "ocrId";
		/** 算法接口参数--图片 URL 地址 **/
		public static final String URL = "imageUrl";
		/** 算法接口参数--图片 **/
		public static final String FILE = "imageFile";

		/**
		 * BASE64 and OCR_BC_BASE64 share the literal "imageData", so they name the same request
		 * field.
		 */
		public static final String BASE64 = "imageData";

		public static final String OCR_BASE64 = "imageBase64";

		public static final String OCR_GENERAL = "ocrGeneral";

		public static final String OCR_BC_BASE64 = "imageData";

		public static final String PARAM_BANK = "bank";

		public static final String OCR_CARD_SIDE = "cardSide";

		/**
		 * Values accepted for the OCR_CARD_SIDE parameter.
		 */
		public static final String PARAM_FRONT = "FRONT";
		public static final String PARAM_BACK = "BACK";

		public static final String INVOICE_FIV = "file";
		public static final String BANK_TICKET = "bankTicket";

		/**
		 * Request type codes: 1 for custom, 2 for preset.
		 */
		public static final int REQUEST_TYPE_CUSTOM = 1;
		public static final int REQUEST_TYPE_PRESET = 2;
		/**
		 * Key and value pairs for bank OCR options; the values are the string "true", not
		 * booleans.
		 */
		public static class OCR_BANK {
			public static final String VALUE_LOCATION = "true";
			public static final String KEY_LOCATION = "location";

			public static final String VALUE_DETECT_QUALITY = "true";
			public static final String KEY_DETECT_QUALITY = "detect_quality";
		}

		/**
		 * Key and value pairs for ID-card OCR options; every value is the string "true".
		 */
		public static class OCR_ID_CARD {

			/** 全部都设为 true **/
			public static final String VALUE_DETECT_PS = "true";
			public static final String KEY_DETECT_PS = "detect_ps";

			public static final String VALUE_DETECT_RISK = "true";
			public static final String KEY_DETECT_RISK = "detect_risk";

			public static final String VALUE_DETECT_QUALITY = "true";
			public static final String KEY_DETECT_QUALITY = "detect_quality";

			public static final String VALUE_DETECT_PHOTO = "true";
			public static final String KEY_DETECT_PHOTO = "detect_photo";

			public static final String VALUE_DETECT_CARD = "true";
			public static final String KEY_DETECT_CARD = "detect_card";

			public static final String VALUE_DETECT_DIRECTION = "true";
			public static final String KEY_DETECT_DIRECTION = "detect_direction";

			public static final String VALUE_DETECT_SCREENSHOT = "true";
			public static final String KEY_DETECT_SCREENSHOT = "detect_screenshot";
		}

		/**
		 * Private constructor; only the constants are used.
		 */
		private AlgoParam() {
			super();
		}
	}

	public static class OcrInvokeParam {
		/**
		 * Read when the class initializes; with -Dpdf_split_size=20 the value is 20, and with the
		 * property absent it is 10. A non-integer value throws NumberFormatException and makes
		 * class initialization fail.
		 */
		public static final int PDF_SPLIT_SIZE = Integer.parseInt(System.getProperty("pdf_split_size", "10"));
	}

	/**
	 * Entity key and field keys of an API invocation log record.
	 */
	public static class ApiInvokeInfo {
		public static final String KEY_CVP_API = "cvp_api_invoke_info";

		public static final String TRACE_ID = "traceid";
		public static final String CREATE_DATE = "createdate";
		public static final String CALL_OBJECT_ID = "callobjectid";
		public static final String CALL_OBJECT_NAME = "callobjectname";
		public static final String TEMPLATE_ID = "templateid";
		public static final String TEMPLATE_NAME = "templatename";
		public static final String ERROR_CODE = "errorcode";
		public static final String CALL_TIME = "calltime";
		public static final String USER_ID = "userid";
		public static final String USER_NAME = "username";

		/**
		 * Private constructor; the class holds keys only.
		 */
		private ApiInvokeInfo(){
			super();
		}
	}

}
