/*
 * Runs document difference analysis between a base file and a compare file, from the form's custom
 * control and from service callers. Starting a task validates both files in parallel and reserves
 * license quota for their combined page count. It then posts a multipart request to the remote
 * createTask endpoint and saves a history row marked "running". Finished results arrive in two
 * ways: a scheduled batch poll (doUpdateTdaHistory) that writes them to t_cvp_tda_comparison_task
 * with guarded SQL updates, or a direct pull that polls for up to a minute. The shared cache list
 * "directPullList" keeps the two paths off the same task. Stored results are read back through
 * getCompareData, which decodes the saved result and attaches the page images.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.FileValidTypeEnum;
import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.Enum.VisualTypeEnum;
import kd.ai.cvp.common.TdaCommon;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.InitTdaTieAttData;
import kd.ai.cvp.entity.param.OcrParam;
import kd.ai.cvp.entity.tda.CompareData;
import kd.ai.cvp.entity.tda.CompareResult;
import kd.ai.cvp.entity.tda.InitCustomVO;
import kd.ai.cvp.entity.tda.StartComparison;
import kd.ai.cvp.entity.tda.StartComparisonFile;
import kd.ai.cvp.entity.tda.TdaBatchTaskInfoResult;
import kd.ai.cvp.entity.tda.TdaCancelTaskResultVO;
import kd.ai.cvp.entity.tda.TdaCancelTaskVO;
import kd.ai.cvp.entity.tda.TdaInitFileInfo;
import kd.ai.cvp.entity.tda.TdaMultiLang;
import kd.ai.cvp.entity.tda.TdaOneHistory;
import kd.ai.cvp.entity.tda.TdaOneTaskInfo;
import kd.ai.cvp.entity.tda.TdaPlanIgnore;
import kd.ai.cvp.entity.tda.TdaTaskDelVO;
import kd.ai.cvp.entity.tda.algoCompare.AlgoCompareData;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.entity.tda.algoCompare.DiffDetails;
import kd.ai.cvp.entity.tda.algoCompare.DiffEntityVO;
import kd.ai.cvp.entity.tda.algoCompare.DiffSummary;
import kd.ai.cvp.entity.tda.algoCompare.TabInfo;
import kd.ai.cvp.entity.tda.param.TdaBatchQueryParam;
import kd.ai.cvp.task.TdaFlushDataExcutors;
import kd.bos.ai.util.JsonUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * tda 工具类 <br>
 * 文档差异分析
 */
public class TdaUtils {
    private static Log LOGGER = LogFactory.getLog(TdaUtils.class);
    /**
     * Sent to the control under "startComparison" by tdaStartTask when the license pre-check
     * returns false or throws a business exception.
     */
    private static final String VALID_LICENSE_ERROR = "validLicenseError";
    /**
     * Resource project key passed to every ResManager.loadKDString call here, so all localized
     * messages come from one resource group.
     */
    private static final String KEY_COMMON = "ai-cvp-common";
    /**
     * Distributed cache shared by every node of the "ai-cvp" region. Here it only holds
     * "directPullList", a JSON array of task id strings that are being pulled directly and must be
     * skipped by the scheduled batch poll.
     */
    private static DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai-cvp");

    /**
     * Every member is static, and the constructor throws, so the class can't be created even by
     * reflection.
     */
    private TdaUtils() {
        throw new KDBizException("init error");
    }

    /**
     * 初始化实体 自定义插件传递数据
     *
     * @param view 表单视图对象
     */
    public static void initCustom(IFormView view) {
        // Sends the "init" payload to the customtda control, built one way for each operate type.
        // Both "tda_plan_id" and, in show mode, "useTaskId" are unboxed directly, so the show
        // parameters must carry them as non-null Long and Boolean values. Every branch that
        // doesn't return early ends with the plan id set and the payload sent.
        String domainContextUrl = UrlService.getDomainContextUrl();
        // The front end receives this attachment upload endpoint in every mode, so it can upload
        // files itself.
        String attUrl = String.format("%s/attachment/upload.do", domainContextUrl);
        FormShowParameter showParameter = view.getFormShowParameter();
        String opreate = (String) showParameter.getCustomParam("tda_operate_type");
        long planId = (Long) showParameter.getCustomParam("tda_plan_id");
        // 如果是业务单据内中入的参数
        String baseFileStr = (String) showParameter.getCustomParam("baseFile");
        String compareFileStr = (String) showParameter.getCustomParam("compareFile");
        InitCustomVO initDataVO;
        // 测试创建任务
        if ("tda_test_task".equals(opreate)) {
            // Test mode only needs the operate type and the upload URL; no bill or preset files
            // are involved.
            initDataVO = new InitCustomVO(opreate, attUrl);
        } else if ("tda_show_task".equals(opreate)) {
            String billId = (String) showParameter.getCustomParam("billid");
            // useTaskId is false when the parameter came from getHistoryShowParameter, which looks
            // the row up by primary key. When it is true, the row is looked up by the remote task
            // id instead.
            boolean useTaskId = (boolean) showParameter.getCustomParam("useTaskId");
            QFilter historyFilter;
            if (!useTaskId) {
                long fid = (long) showParameter.getCustomParam("id");
                historyFilter = new QFilter("id", "=", fid);
            } else {
                String taskId = (String) showParameter.getCustomParam("taskId");
                historyFilter = new QFilter("taskid", "=", taskId);
            }
            TdaOneTaskInfo oneTaskInfo = getTdaOneTaskInfo(historyFilter, planId);
            // 任务已经被删除了
            if (null == oneTaskInfo) {
                // The history row is gone or the filter matched nothing. The control is told to
                // break off and no init payload is sent, so the form shows only the tip.
                String message = ResManager.loadKDString("该任务不存在或已取消，请确定该比对任务的状态后再试。", "TdaUtils_0", KEY_COMMON);
                LOGGER.info(String.format("视觉识别服务-差异分析，%s", message));
                view.showTipNotification(message);
                OcrControlUtils.setTdaOrTieCustomcontrolData(view,
                        "customtda", "tdaBreakOff", true);
                return;
            }
            initDataVO = new InitCustomVO(opreate, attUrl, billId, oneTaskInfo.getFileData(), oneTaskInfo.getTdaData());
        } else if ("tda_create_task".equals(opreate)) {
            // Create mode: the parent bill's page cache may hold preset attachments, which are
            // copied onto the payload when present. Either side can be null or emptied when its
            // validation failed.
            Object billId = showParameter.getCustomParam("billid");
            initDataVO = new InitCustomVO(opreate, attUrl, String.valueOf(billId));
            // 尝试设置预置附件
            TdaInitFileInfo tdaInitFileInfo = TdaUtils.getBizBillFileInfo(view);
            if (null != tdaInitFileInfo) {
                InitTdaTieAttData baseAttData = tdaInitFileInfo.getBaseAttData();
                InitTdaTieAttData compareAttData = tdaInitFileInfo.getCompareAttData();
                initDataVO.setBaseAttData(baseAttData);
                initDataVO.setCompareAttData(compareAttData);
            }
        } else {
            // Any other operate type: the bill supplied baseFile and compareFile JSON directly.
            // validAndSetParam logs failures instead of throwing, so init still goes out, without
            // files, when those parameters are bad.
            Object billId = showParameter.getCustomParam("billid");
            initDataVO = new InitCustomVO(opreate, attUrl, String.valueOf(billId));
            validAndSetParam(initDataVO, baseFileStr, compareFileStr);
        }
        // 差异分析方案id
        initDataVO.setPlanId(planId);
        // The planId set just before reaches the front end with every payload that gets this far.
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda",
                "init", initDataVO);
    }

    /**
     * Reads preset attachments that the parent form stored as JSON under "tdaFileInfo" in its page
     * cache. Every early exit returns an empty TdaInitFileInfo, not null. Each side is validated
     * on its own, and a failing side is replaced with empty data, so one bad file doesn't drop the
     * other preset.
     */
    private static TdaInitFileInfo getBizBillFileInfo(IFormView view) {
        TdaInitFileInfo tdaInitFileInfo = new TdaInitFileInfo();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object parentPageId = formShowParameter.getCustomParam("pageId");
        if (null == parentPageId) {
            // 来源表单的pageId都没有，那确实没办法做默认参数了，反正还是要手动选择的
            LOGGER.error("parent pageId is null,default with no file select.");
            return tdaInitFileInfo;
        }
        // The parent view is fetched without plugins, only to reach its page cache.
        IFormView parentView = view.getViewNoPlugin(String.valueOf(parentPageId));
        if (null == parentView) {
            LOGGER.info("parent view is null,default with no file select.");
            return tdaInitFileInfo;
        }
        IPageCache pageCache = parentView.getPageCache();
        String fileInfo = pageCache.get("tdaFileInfo");
        if (StringUtils.isEmpty(fileInfo)) {
            LOGGER.info("no preset file,return");
            return tdaInitFileInfo;
        }
        tdaInitFileInfo = JSON.parseObject(fileInfo, TdaInitFileInfo.class);
        if (null == tdaInitFileInfo) {
            LOGGER.error("未转换为可识别的对象，结束。");
            return new TdaInitFileInfo();
        }
        InitTdaTieAttData baseAttData = tdaInitFileInfo.getBaseAttData();
        InitTdaTieAttData compareAttData = tdaInitFileInfo.getCompareAttData();
        try {
            // A validation failure for one file is logged at info level and only blanks that file,
            // so the user can still pick a replacement by hand.
            CommonUtil.validFileWhenInit(baseAttData, "b");
        } catch (Exception e) {
            LOGGER.info("校验异常，记录日志,并清空对应的文件信息", e);
            tdaInitFileInfo.setBaseAttData(new InitTdaTieAttData());
        }
        try {
            CommonUtil.validFileWhenInit(compareAttData, "c");
        } catch (Exception e) {
            LOGGER.info("校验异常，记录日志,并清空对应的文件信息", e);
            tdaInitFileInfo.setCompareAttData(new InitTdaTieAttData());
        }
        return tdaInitFileInfo;
    }

    /**
     * After validParam accepts both maps, each attachment URL is copied into temporary storage,
     * and the returned id is put into the same map under "tempFileId" so the front end can start
     * from it. Any exception, including a rejected parameter, is logged as a warning and leaves
     * the payload without files.
     */
    private static void validAndSetParam(InitCustomVO initDataVO, String baseFileStr, String compareFileStr) {
        try {
            Map<String, Map<String, String>> resultMap = validParam(baseFileStr, compareFileStr);
            Map<String, String> baseFile = resultMap.get("baseFile");
            Map<String, String> compareFile = resultMap.get("compareFile");
            String baseUrl = baseFile.get("url");
            String compareUrl = compareFile.get("url");
            baseFile.put("tempFileId", CvpFileServiceUtils.attFile2TempFile(baseUrl));
            compareFile.put("tempFileId", CvpFileServiceUtils.attFile2TempFile(compareUrl));
            initDataVO.setBaseFile(baseFile);
            initDataVO.setCompareFile(compareFile);
        } catch (Exception e) {
            // 无特殊异常处理，无须抛出
            LOGGER.warn("业务单据请求直接创建任务失败,异常为", e);
        }
    }

    private static Map<String, Map<String, String>> validParam(String baseFileStr, String compareFileStr) {
        // Both JSON strings are parsed into plain string maps that must hold non-empty "url" and
        // "fileName" values. The url must also exist in the attachment file service. The base file
        // is checked first, so when both are bad only the base error is reported.
        Map<String, Map<String, String>> resultMap = new HashMap<>(10);
        Map<String, String> baseFileMap = JSON.parseObject(baseFileStr, Map.class);
        Map<String, String> compareFileMap = JSON.parseObject(compareFileStr, Map.class);

        String baseUrl = baseFileMap.get("url");
        String baseFileName = baseFileMap.get("fileName");
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // 对 URL 做校验，确定入参没有问题
        // 1. 确定路径没有问题
        String compareUrl = compareFileMap.get("url");
        String compareFileName = compareFileMap.get("fileName");
        // An empty URL short-circuits before the exists call, so the file service is never asked
        // about an empty path.
        if (StringUtils.isEmpty(baseUrl)
                || !fileService.exists(baseUrl)
                || StringUtils.isEmpty(baseFileName)) {
            LOGGER.error("业务单据快速开始比对失败，源文件相关参数为空。");
            throw new KDBizException(ResManager.loadKDString("业务单据快速开始比对失败,源文档必要参数为空。",
                    "TdaUtils_1", KEY_COMMON));
        }
        if (StringUtils.isEmpty(compareUrl)
                || !fileService.exists(compareUrl)
                || StringUtils.isEmpty(compareFileName)) {
            LOGGER.error("业务单据快速开始比对失败，比对文件相关参数为空。");
            throw new KDBizException(ResManager.loadKDString("业务单据快速开始比对失败,比对文档必要参数为空。",
                    "TdaUtils_2", KEY_COMMON));
        }
        resultMap.put("baseFile", baseFileMap);
        resultMap.put("compareFile", compareFileMap);
        return resultMap;
    }

    /**
     * 读取附件文件内容为字符串
     *
     * @param filePath 附件路径
     * @return json字符串，读取失败时为空串
     */
    public static String netTxtFile2Json(String filePath) {
        // Reads the whole attachment into a string one character at a time and returns "" on an
        // IOException. No charset is given to InputStreamReader, so the platform default charset
        // decodes the bytes. The stream is closed by try-with-resources; the reader wrapping it is
        // not closed separately.
        try (InputStream in = FileServiceFactory.getAttachmentFileService()
                .getInputStream(filePath)) {
            Reader reader = new InputStreamReader(in);
            int len;
            StringBuilder s = new StringBuilder();
            while ((len = reader.read()) != -1) {
                s.append((char) len);
            }

            return s.toString();
        } catch (IOException ioe) {
            LOGGER.error("获取文件io异常", ioe);
        }
        return "";
    }

    /**
     * 获取认证测试页面显示参数
     */
    public static FormShowParameter getTestShowParameter(long tdaPlanId) {
        // Builds the modal parameters for test mode; initCustom's "tda_test_task" branch reads
        // exactly these two values back.
        FormShowParameter showParameter = TdaUtils.getFormShowParameter();
        showParameter.setCustomParam("tda_plan_id", tdaPlanId);
        showParameter.setCustomParam("tda_operate_type", "tda_test_task");
        return showParameter;
    }

    /**
     * 获取历史记录页面显示参数
     */
    public static FormShowParameter getHistoryShowParameter(long id) {
        // Builds the parameters to reopen a history record. The plan is found through the business
        // object stored on that record, so a record whose plan was deleted can't be shown and
        // raises a business exception.
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject historyObj = QueryServiceHelper.queryOne(
                "cvp_tda_task_history", "id,billname,billno,billid,businessobj", new QFilter[] {qFilter});
        if (null == historyObj) {
            throw new KDBizException(ResManager.loadKDString("查询不到记录，请刷新后重试！", "TdaUtils_3", KEY_COMMON));
        }
        Object businessobj = historyObj.get("businessobj");
        QFilter busFilter = new QFilter("businessobject.id", "=", businessobj);
        // The plan is matched by business object, not by plan number, so the record opens under
        // whichever plan now covers that business object.
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle("cvp_tda_plan",
                "id", new QFilter[]{busFilter});
        if (planObj == null) {
            throw new KDBizException(ResManager.loadKDString("方案已被删除，无法查询该历史记录，请重新比对后再试。", "TdaUtils_4", KEY_COMMON));
        }
        FormShowParameter showParameter = TdaUtils.getFormShowParameter();
        showParameter.setCustomParam("id", id);
        // Set to false so that initCustom looks the record up by this primary key rather than by
        // the remote task id.
        showParameter.setCustomParam("useTaskId", false);
        showParameter.setCustomParam("tda_plan_id", planObj.getPkValue());
        showParameter.setCustomParam("tda_operate_type", "tda_show_task");
        // billid is passed as a string, because initCustom's show branch casts it back to String.
        showParameter.setCustomParam("billid", String.valueOf(historyObj.getLong("billid")));
        showParameter.setCustomParam("tda_bill_number", historyObj.getString("billno"));
        showParameter.setCustomParam("tda_bill_name", historyObj.getString("billname"));
        return showParameter;
    }

    /**
     * 差异分析参数相关配置项
     *
     * @return FormShowParameter
     */
    public static FormShowParameter getFormShowParameter() {
        // Shared base for every show parameter built here: the cvp_tda_info form opened modally at
        // 99% width and height.
        FormShowParameter showParameter = new FormShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("99%");
        styleCss.setHeight("99%");
        showParameter.setFormId("cvp_tda_info");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        return showParameter;
    }

    /**
     * 差异分析识别
     *
     * @param baseUrl    原始文件地址
     * @param compareUrl 比对文件地址
     * @param planNumber 差异分析方案编码
     */
    public static String tdaCreateTaskForMservice(String baseUrl, String compareUrl, String planNumber, String billId) {
        // Service entry point for callers that pass attachment URLs instead of using the form. The
        // steps run in this order: build the file pair, validate the files, validate the plan and
        // bill, then start the task. Every outcome comes back as a serialized AlgoResultData JSON
        // string. Because files are validated before the plan, a missing plan is only reported
        // once both files have passed.
        String traceId = RequestContext.get().getTraceId();
        AlgoResultData algoResultData = new AlgoResultData();
        algoResultData.setRequestId(traceId);
        algoResultData.setErrorCode(0);
        algoResultData.setDescription(ResManager.loadKDString("请求成功。", "TdaUtils_5", KEY_COMMON));
        try {
            //参数构建
            StartComparison tdaComparisonObj = TdaUtils.buildParam(baseUrl, compareUrl);
            //文档基础校验
            Map<String, AlgoPageNumAndFileIdVO> algoTempFileMap = TdaUtils.tdaMserviceParamValid(tdaComparisonObj, planNumber, billId);
            //业务校验
            Map<String, Object> planMap = new HashMap<>(10);
            // bizValid fills planMap with businessObject, businessConfig, planName and planId, and
            // tdaStartTaskForMservice reads these keys back.
            TdaUtils.bizValid(planNumber, billId, planMap);
            // tdaStartTaskForMservice catches its own failures and returns its own JSON, so its
            // errors don't reach the catch blocks below.
            return TdaUtils.tdaStartTaskForMservice(tdaComparisonObj, planMap, algoTempFileMap, billId);
        } catch (KDBizException ke) {
            LOGGER.error("业务异常，请查看日志分析。traceId:{}", traceId, ke);
            // A business exception supplies its own error code and message. An empty code becomes
            // 40000 and an empty message becomes a generic localized text; otherwise the code is
            // parsed as an integer.
            ErrorCode errorCode = ke.getErrorCode();
            String message = errorCode.getMessage();
            String code = errorCode.getCode();
            algoResultData.setErrorCode(StringUtils.isEmpty(code) ? 40000 : Integer.parseInt(code));
            algoResultData.setDescription(StringUtils.isEmpty(message)
                    ? ResManager.loadKDString("业务异常，请联系管理员查看。", "TdaUtils_6", KEY_COMMON) : message);
            algoResultData.setData(null);
        } catch (Exception e) {
            LOGGER.error("业务异常，请查看日志分析。traceId:{}", traceId, e);
            // Any other exception is reported as 40000 with its message, or with a generic text
            // when the message is empty.
            algoResultData.setErrorCode(40000);
            algoResultData.setDescription(StringUtils.isNotEmpty(e.getMessage())
                    ? e.getMessage() : ResManager.loadKDString("未知异常，请联系管理员查看。", "TdaUtils_7", KEY_COMMON));
            algoResultData.setData(null);
        }
        return SerializationUtils.toJsonString(algoResultData);
    }

    /**
     * Checks that the plan number names an existing plan whose business object has a form number.
     * When billId is given, it also checks that the bill exists in that form. Results go into the
     * caller's map, and each failure throws with its own error code.
     */
    private static void bizValid(String planNumber, String billId, Map<String, Object> map) {
        LOGGER.info("biz valid begin..");
        if (StringUtils.isEmpty(planNumber)) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("差异分析方案不能为空，请核实后重试。",
                    "TdaUtils_8", KEY_COMMON)));
        }
        QFilter filter = new QFilter("number", "=", planNumber);
        DynamicObject tdaPlan = BusinessDataServiceHelper.loadSingleFromCache("cvp_tda_plan", new QFilter[]{filter});
        if (tdaPlan == null) {
            throw new KDBizException(new ErrorCode("40008", ResManager.loadKDString("差异分析方案已被删除，请配置好差异分析方案后再试！",
                    "TdaUtils_9", KEY_COMMON)));
        }
        // The plan's business object is a base-data reference; its "number" is the form id used
        // both to load the bill and to label the history row.
        String bizFormId = tdaPlan.getDynamicObject("businessobject").getString("number");
        map.put("businessObject", bizFormId);
        if (StringUtils.isEmpty(bizFormId)) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("方案编码不包含有效的业务对象，请核实后重试。",
                    "TdaUtils_10", KEY_COMMON)));
        }
        // The plan's "field" value is sent to the remote service as the multipart "businessConfig"
        // part.
        String bizField = tdaPlan.getString("field");
        map.put("businessConfig", bizField);
        String planName = tdaPlan.getString("name");
        map.put("planName", planName);
        map.put("planId", tdaPlan.getPkValue());
        // An empty billId skips the bill check, so a service call can start a task without a bill.
        if (StringUtils.isNotEmpty(billId)) {
            QFilter qFilter = new QFilter("id", "=", billId);
            DynamicObject bizObj = BusinessDataServiceHelper.loadSingle(bizFormId, "id", new QFilter[]{qFilter});
            if (null == bizObj) {
                throw new KDBizException(new ErrorCode("40009", ResManager.loadKDString("业务单据不存在，请核实后再试。",
                        "TdaUtils_11", KEY_COMMON)));
            }
        }
    }

    /**
     * 差异分析识别
     *
     * @param tdaComparisonObj 文件校验集合
     * @param planMap          业务校验后的参数集合
     * @param validMap         文件校验之后的 集合
     * @param billId           请求参数中的billId
     */
    public static String tdaStartTaskForMservice(StartComparison tdaComparisonObj, Map<String, Object> planMap,
                                                 Map<String, AlgoPageNumAndFileIdVO> validMap, String billId) {
        // Starts a remote task for the service path in three guarded phases, and each returns its
        // own JSON on failure. First it refreshes the temporary files and reads the plan's ignore
        // list. Next it reserves license quota under a fresh countKey. Last it sends the request
        // and saves the history row. Only a failure in the last phase releases the reservation,
        // because only that phase runs after quota is reserved.
        String traceId = RequestContext.get().getTraceId();
        AlgoResultData algoResultData = new AlgoResultData();
        algoResultData.setRequestId(traceId);
        algoResultData.setErrorCode(0);
        algoResultData.setDescription(ResManager.loadKDString("请求成功。", "TdaUtils_5", KEY_COMMON));

        // Both values come from bizValid's map; businessConfig is later turned into text with
        // toString, so it must be present.
        Object businessConfig = planMap.get("businessConfig");
        Object planIdObj = planMap.get("planId");
        StartComparisonFile baseFile = null;
        StartComparisonFile compareFile = null;
        String baseFileUrl;
        String compareFileUrl;
        List<String> ignoreList;
        try {
            baseFile = tdaComparisonObj.getBaseFile();
            compareFile = tdaComparisonObj.getCompareFile();
            String baseTempFileId = baseFile.getTempFileId();
            baseFileUrl = baseFile.getUrl();
            String compareTempFileId = compareFile.getTempFileId();
            compareFileUrl = compareFile.getUrl();
            // 传进来的临时缓存地址可能过期，这里对调用地址进行校验
            FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
            baseFile.setTempFileId(LocalTempFileCache.updateTempFileId(baseTempFileId, baseFileUrl,
                    FileValidTypeEnum.BASE, attachmentFileService));
            compareFile.setTempFileId(LocalTempFileCache.updateTempFileId(compareTempFileId, compareFileUrl,
                    FileValidTypeEnum.COMPARISON, attachmentFileService));
            // An empty planId becomes "", and Long.parseLong("") inside getIgnoreItemScore throws
            // a NumberFormatException, which the generic catch below reports as 40000.
            ignoreList = getIgnoreItemScore(ObjectUtils.isEmpty(planIdObj) ? "" : planIdObj.toString());
        } catch (KDBizException kde) {
            LOGGER.error("业务异常，请查看日志分析。traceId:{}", traceId, kde);
            algoResultData.setErrorCode(40010);
            algoResultData.setDescription(StringUtils.isNotEmpty(kde.getMessage())
                    ? kde.getMessage() : ResManager.loadKDString("文件异常，请联系管理员查看。", "TdaUtils_12", KEY_COMMON));
            algoResultData.setData(null);
            return SerializationUtils.toJsonString(algoResultData);
        } catch (Exception e) {
            LOGGER.error("未知异常。traceId:{}", traceId, e);
            algoResultData.setErrorCode(40000);
            algoResultData.setDescription(StringUtils.isNotEmpty(e.getMessage())
                    ? e.getMessage() : ResManager.loadKDString("未知异常，请联系管理员查看。", "TdaUtils_7", KEY_COMMON));
            algoResultData.setData(null);
            return SerializationUtils.toJsonString(algoResultData);
        }
        // The random countKey names this license reservation. It is passed to the release call on
        // failure and, through saveAndTrickUpdate, stored against the task id.
        String countKey = UUID.randomUUID().toString();
        try {
            // preCheckLicense charges the sum of both files' page counts taken from validMap,
            // which tdaMserviceParamValid filled.
            boolean status = preCheckLicense(countKey, validMap);
            LOGGER.info("许可校验结果：" + status
                    + " （注：true为许可校验通过且流量校验通过，false为许可校验异常）。");
            if (!status) {
                throw new KDBizException(new ErrorCode("40011",
                        ResManager.loadKDString("没有视觉识别任何许可或者许可权限检查失败。", "TdaUtils_13", KEY_COMMON)));
            }
        } catch (KDBizException e) {
            LOGGER.error("许可校验异常,traceId:{}", traceId, e);
            String code = e.getErrorCode().getCode();
            String message = e.getErrorCode().getMessage();
            // A license exception without a code is reported as 401001 rather than the generic
            // 40000 used elsewhere here.
            algoResultData.setErrorCode(StringUtils.isNotEmpty(code) ? Integer.parseInt(code) : 401001);
            algoResultData.setDescription(StringUtils.isNotEmpty(message)
                    ? message : ResManager.loadKDString("许可校验失败，请联系管理员查看。", "TdaUtils_14", KEY_COMMON));
            algoResultData.setData(null);
            return SerializationUtils.toJsonString(algoResultData);
        } catch (Exception e) {
            LOGGER.error("未知异常。traceId:{}", traceId, e);
            algoResultData.setErrorCode(40000);
            algoResultData.setDescription(StringUtils.isNotEmpty(e.getMessage())
                    ? e.getMessage() : ResManager.loadKDString("许可校验失败，请联系管理员查看。", "TdaUtils_14", KEY_COMMON));
            algoResultData.setData(null);
            return SerializationUtils.toJsonString(algoResultData);
        }

        // validFileParam stored these two results under the keys "baseFile" and "compareFile".
        AlgoPageNumAndFileIdVO baseVO = validMap.get("baseFile");
        AlgoPageNumAndFileIdVO compareVO = validMap.get("compareFile");

        // Both temporary file streams are opened, even when a side only sends an id.
        // try-with-resources closes them after the request has been built and sent.
        try (
                InputStream baseIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, baseFile.getTempFileId());
                InputStream compareIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, compareFile.getTempFileId())
        ) {
            if (baseIn == null || compareIn == null) {
                throw new KDBizException(ResManager.loadKDString("系统异常，获取文件异常，请联系管理员处理。",
                        "TdaUtils_15", KEY_COMMON));
            }
            // Both this path and tdaStartTask build the same multipart form, so any change to the
            // part names must be made in both.
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            // 支持中文,传递文件名称乱码
            multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // Text parts shared by every request: the plan's businessConfig, the fixed source
            // "cvp", the ignore list as a JSON array, and resultTime "true".
            multipartEntityBuilder.addTextBody("businessConfig", businessConfig.toString());
            multipartEntityBuilder.addTextBody("sourceType", "cvp");
            multipartEntityBuilder.addTextBody("ignoreItem", JSON.toJSONString(ignoreList));
            multipartEntityBuilder.addTextBody("resultTime", "true");
            // 没有算法文件id时传递文件流
            if (Objects.isNull(baseVO.getFileId())) {
                // The file id from fileValid is null here, so the bytes are streamed, with the
                // stored file name as the part's filename; otherwise only "originalFileId" is
                // sent.
                LOGGER.info("源文件传递文件流...");
                multipartEntityBuilder.addBinaryBody("originalFile", baseIn,
                        ContentType.MULTIPART_FORM_DATA, baseFile.getFileName());
            } else {
                multipartEntityBuilder.addTextBody("originalFileId", baseVO.getFileId() + "");
            }
            // The compare side follows the same rule, using the part names "compareFile" and
            // "compareFileId".
            if (Objects.isNull(compareVO.getFileId())) {
                LOGGER.info("比对文件传递文件流...");
                multipartEntityBuilder.addBinaryBody("compareFile", compareIn,
                        ContentType.MULTIPART_FORM_DATA, compareFile.getFileName());
            } else {
                multipartEntityBuilder.addTextBody("compareFileId", compareVO.getFileId() + "");
            }
            HttpEntity httpEntity = multipartEntityBuilder.build();
            LOGGER.info("TDA 创建分析任务");
            long startTime = System.currentTimeMillis();
            // startTime and endTime bracket only this remote call; their difference is logged as
            // the call duration by saveApiInfo.
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost(
                    "/vrsp/doc/createTask", httpEntity);
            long endTime = System.currentTimeMillis();
            LOGGER.info(String.format("TDA 创建分析任务完成,请求返回结果：%s", resultStr));
            // The remote reply must carry a non-null data object; without one the task counts as
            // not created, and the catch below releases the reservation.
            AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
            Object data = resultData.getData();
            Object taskId = null;
            Object createTime = null;
            // 请求结果不为空，先保存数据，记录关键信息。
            if (data == null) {
                throw new KDBizException(ResManager.loadKDString("创建文档差异分析任务失败，请联系管理员处理。",
                        "TdaUtils_16", KEY_COMMON));
            }
            // data is turned back into text and parsed again, to read "taskId" and "createTime"
            // whatever object type fastjson produced for it.
            JSONObject createTaskObj = JSON.parseObject(String.valueOf(data));
            taskId = createTaskObj.get("taskId");
            createTime = createTaskObj.get("createTime");
            // The history row is written before the reply is built, so the caller never receives a
            // taskId that has no local record.
            saveAndTrickUpdate(billId, planMap, baseFile, compareFile, baseVO, compareVO,
                    resultData.getErrorCode(), taskId.toString(), startTime, endTime, createTime, countKey);
            // 对外返回，防止数据传递过多，只需要返回taskId即可。
            Map<String, Object> map = new HashMap<>(1);
            // Only the taskId is returned, to keep the reply small.
            map.put("taskId", taskId);
            algoResultData.setData(map);
            return SerializationUtils.toJsonString(algoResultData);
        } catch (Exception e) {
            // Any failure after the reservation releases it with success false under the same
            // countKey, and the caller sees a fixed 40000 "request failed" reply whatever the
            // cause.
            LOGGER.error(" 差异分析 微服务处理异常。traceId:{}", traceId, e);
            LicenseUtils.ensureCallNumToAlgo(false, "AI_CVP_DIF", countKey, SourceTypeEnum.FILEDIFFERENCE);
            algoResultData.setData(null);
            algoResultData.setRequestId(traceId);
            algoResultData.setDescription(ResManager.loadKDString("请求失败。", "TdaUtils_17", KEY_COMMON));
            algoResultData.setErrorCode(40000);
            return SerializationUtils.toJsonString(algoResultData);
        }
    }

    /**
     * Records a task started by the service path. It resolves the bill's number and name for
     * display, logs the API call with its duration, and inserts a history row with status
     * "running" and the total page count. It then stores the task-to-countKey link and starts the
     * flush executor.
     */
    private static void saveAndTrickUpdate(String billId, Map<String, Object> planMap,
                                           StartComparisonFile baseFile, StartComparisonFile compareFile,
                                           AlgoPageNumAndFileIdVO baseVO, AlgoPageNumAndFileIdVO compareVO,
                                           int errorCode, String taskId, long startTime, long endTime,
                                           Object createTime, String countKey) {
        // These values come from the map that bizValid filled.
        Object bizObject = planMap.get("businessObject");
        Object planName = planMap.get("planName");
        Object planId = planMap.get("planId");
        String billno = "";
        String billName = "";
        try {
            // A null, empty or non-numeric billId makes Long.parseLong throw inside this try, so
            // billno and billName stay empty instead of failing the save.
            DynamicObject bizObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(billId),
                    bizObject.toString(), "id,billno,number,name");
            if (null != bizObj) {
                // 增加对基础资料的判断
                if (MetadataServiceHelper.getDataEntityType(bizObject.toString()) instanceof BasedataEntityType) {
                    // Base-data forms keep their code in "number" rather than "billno", so the
                    // metadata type decides which field labels the row.
                    billno = bizObj.getString("number");
                } else {
                    billno = bizObj.getString("billno");
                }
                billName = bizObj.getString("name");
            }
        } catch (Exception e) {
            LOGGER.error("error in bizobject");
        }
        // "D" is the call-type tag passed for every difference analysis call; the duration is the
        // endTime − startTime measured around the remote request.
        OcrControlUtils.saveApiInfo("D",
                errorCode, planId, planName.toString(), (endTime - startTime), RequestContext.get(),
                bizObject.toString(), taskId);
        // billvalid "1" and billstatus "running" are the starting values; execNotRunningTask's SQL
        // updates only rows whose status is still "running".
        DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("cvp_tda_task_history");
        historyTask.set("billid", billId);
        historyTask.set("billno", billno);
        historyTask.set("billname", billName);
        historyTask.set("billcreaterid", RequestContext.get().getCurrUserId());
        historyTask.set("billvalid", "1");
        // createTime from the remote reply is cast straight to long, so it must arrive as a Long;
        // when it is absent, the current time is used.
        historyTask.set("billcreatedate", createTime != null ?
                new Date((long) createTime) : new Date());
        historyTask.set("billoriginaldoc", baseFile.getFileName());
        historyTask.set("billcomparedoc", compareFile.getFileName());
        historyTask.set("billoriginaldocpath", baseFile.getUrl());
        historyTask.set("billcomparedocpath", compareFile.getUrl());
        // 将状态暂时设为初始状态
        historyTask.set("billstatus", "running");
        // taskid links this row to the remote task; every later poll, cancel and image lookup
        // matches on it.
        historyTask.set("taskid", taskId);
        historyTask.set("planname", planName);
        historyTask.set("businessobj", bizObject.toString());

        // 两个文档的页数之和
        int basePageNum = baseVO.getPageNum();
        // totalpage is the sum of both page counts, for example 3 + 5 = 8. tdaQueryDataForBill
        // compares it with the direct-pull limit, and it is the same total that preCheckLicense
        // charged.
        int comparePageNum = compareVO.getPageNum();
        LOGGER.info("basePageNum:{},comparePageNum:{}", basePageNum, comparePageNum);
        historyTask.set("totalpage", basePageNum + comparePageNum);
        SaveServiceHelper.save(new DynamicObject[]{historyTask});
        // 保存到缓存
        setTracIdAndTaskId(String.valueOf(taskId), countKey);

        // The current request context is handed to TdaFlushDataExcutors.excuteTask once the row is
        // saved.
        TdaFlushDataExcutors.excuteTask(RequestContext.get());
    }

    /**
     * 校验参数
     *
     * @param tdaComparisonObj 请求参数
     * @return 校验结果
     */
    private static Map<String, AlgoPageNumAndFileIdVO> tdaMserviceParamValid(StartComparison tdaComparisonObj,
                                                                             String planNumber, String billId) throws Exception {
        // fileValid results are written from two pool threads in validFileParam, which is why this
        // map is concurrent.
        Map<String, AlgoPageNumAndFileIdVO> validMap = new ConcurrentHashMap<>(10);
        // Each missing piece uses the same 40002 error, so a null request and a missing field give
        // the same message.
        if (null == tdaComparisonObj) {
            String errorTips = ResManager.loadKDString("文件重复性校验失败，必要参数为空。", "TdaUtils_18", KEY_COMMON);
            throw new KDBizException(new ErrorCode("40002", errorTips));
        }
        StartComparisonFile compareFile = tdaComparisonObj.getCompareFile();
        StartComparisonFile baseFile = tdaComparisonObj.getBaseFile();
        // buildParam sets each tempFileId to "", which is not null and so passes here;
        // updateTempFileId later receives that empty id together with the URL.
        if (baseFile == null || baseFile.getTempFileId() == null || baseFile.getUrl() == null
                || compareFile == null || compareFile.getTempFileId() == null || compareFile.getUrl() == null) {
            String errorTips = ResManager.loadKDString("文件重复性校验失败，必要参数为空。", "TdaUtils_18", KEY_COMMON);
            throw new KDBizException(new ErrorCode("40002", errorTips));
        }
        String baseUrl = baseFile.getUrl();
        String baseTempFileId = baseFile.getTempFileId();
        String compareUrl = compareFile.getUrl();
        String compareTempFileId = compareFile.getTempFileId();
        // Both files must exist in the attachment service before any temporary copy is made; a
        // missing file fails with 31001.
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        boolean baseExists = attachmentFileService.exists(baseUrl);
        if (!baseExists) {
            throw new KDBizException(new ErrorCode("31001", ResManager.loadKDString("原文档不存在，请上传后重试！", "TdaUtils_19", KEY_COMMON)));
        }
        boolean compareExists = attachmentFileService.exists(compareUrl);
        if (!compareExists) {
            throw new KDBizException(new ErrorCode("31001", ResManager.loadKDString("比对文档不存在，请上传后重试！", "TdaUtils_20", KEY_COMMON)));
        }
        // The ids returned here replace those on the request object, so tdaStartTaskForMservice
        // later starts from these refreshed ids.
        baseFile.setTempFileId(LocalTempFileCache.updateTempFileId(baseTempFileId, baseUrl,
                FileValidTypeEnum.BASE, attachmentFileService));
        compareFile.setTempFileId(LocalTempFileCache.updateTempFileId(compareTempFileId, compareUrl,
                FileValidTypeEnum.COMPARISON, attachmentFileService));
        validFileParam(baseFile, compareFile, validMap);
        // validFileParam throws whenever either side recorded an error; this check catches the
        // case where neither result was stored even though no error was raised.
        if (validMap.isEmpty()) {
            throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("获取文件页数异常，请联系管理员处理。", "TdaUtils_21", KEY_COMMON)));
        }
        return validMap;
    }


    /**
     * 构建文件对象
     */
    private static StartComparison buildParam(String baseUrl, String compareUrl) {
        // Builds the file pair for the service path from two attachment URLs. Each non-empty URL
        // is resolved to its real path, and the file name is taken from the text after the last
        // "/". For example, "att/2/report.pdf" gives "report.pdf". A URL without "/" leaves the
        // name null, and validFileParam then rejects it.
        LOGGER.info("开始校验数据。。。baseUrl:{},compareUrl:{}", baseUrl, compareUrl);
        StartComparisonFile baseFile = new StartComparisonFile();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // Empty URLs are left as they are; tdaMserviceParamValid later rejects them as missing.
        if (StringUtils.isNotEmpty(baseUrl)) {
            baseUrl = fileService.getFileServiceExt().getRealPath(baseUrl);
        }
        if (StringUtils.isNotEmpty(compareUrl)) {
            compareUrl = fileService.getFileServiceExt().getRealPath(compareUrl);
        }
        baseFile.setUrl(baseUrl);
        // An empty temporary id makes the later update step create the temporary copy from the
        // URL.
        baseFile.setTempFileId("");
        if (StringUtils.isNotEmpty(baseUrl) && baseUrl.contains("/")) {
            baseFile.setFileName(baseUrl.substring(baseUrl.lastIndexOf("/") + 1));
        }
        StartComparisonFile compareFile = new StartComparisonFile();
        compareFile.setUrl(compareUrl);
        compareFile.setTempFileId("");
        if (StringUtils.isNotEmpty(compareUrl) && compareUrl.contains("/")) {
            compareFile.setFileName(compareUrl.substring(compareUrl.lastIndexOf("/") + 1));
        }
        StartComparison startComparison = new StartComparison();
        startComparison.setBaseFile(baseFile);
        startComparison.setCompareFile(compareFile);
        return startComparison;
    }

    /**
     * 差异分析识别
     */
    public static void tdaStartTask(IFormView view, String args, String businessConfig,
                                    String planId, boolean isSave) throws Exception {
        // Starts a task from the form. args is the control's JSON with both files. Test mode
        // (isSave false) skips the license check and the history row and only keeps the task id in
        // the page cache. Validation failures tell the control to break off and return. Exceptions
        // from the request phase propagate to tdaCustomOpreat.
        StartComparison startComparison = JSON.parseObject(args, StartComparison.class);
        StartComparisonFile baseFile = startComparison.getBaseFile();
        StartComparisonFile compareFile = startComparison.getCompareFile();
        String baseFileUrl = baseFile.getUrl();
        String baseTempFileId = baseFile.getTempFileId();
        String compareFileUrl = compareFile.getUrl();
        String compareTempFileId = compareFile.getTempFileId();
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        // Temporary ids are refreshed before validation, because the ids the front end holds may
        // have expired.
        baseFile.setTempFileId(LocalTempFileCache.updateTempFileId(baseTempFileId, baseFileUrl,
                FileValidTypeEnum.BASE, attachmentFileService));
        compareFile.setTempFileId(LocalTempFileCache.updateTempFileId(compareTempFileId, compareFileUrl,
                FileValidTypeEnum.COMPARISON, attachmentFileService));
        // countKey names the license reservation here too; it is only used when isSave is true.
        String countKey = UUID.randomUUID().toString();
        List<String> ignoreList;
        Map<String, AlgoPageNumAndFileIdVO> validMap = new ConcurrentHashMap<>(10);
        // validFileParam and getIgnoreItemScore run inside one try, so either failure ends the
        // request with a tip and a break-off.
        try {
            validFileParam(baseFile, compareFile, validMap);
            if (validMap.isEmpty()) {
                throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("获取文件页数异常，请联系管理员处理。", "TdaUtils_21", KEY_COMMON)));
            }
            ignoreList = getIgnoreItemScore(planId);
        } catch (KDBizException kde) {
            LOGGER.error("业务异常：", kde);
            String message = ResManager.loadKDString("参数校验失败，请重新尝试。若多次出现本提示，请检查日志或联系管理员处理。", "TdaUtils_22", KEY_COMMON);
            ErrorCode errorCode = kde.getErrorCode();
            // A business error with its own message replaces the generic tip.
            if (StringUtils.isNotEmpty(errorCode.getMessage())) {
                message = errorCode.getMessage();
            }
            view.showTipNotification(message);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda",
                    "tdaBreakOff", true);
            return;
        } catch (Exception e) {
            // Other exceptions show their raw message as the tip.
            LOGGER.error("参数校验异常", e);
            view.showTipNotification(e.getMessage());
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda",
                    "tdaBreakOff", true);
            return;
        }

        // Only real tasks, not test runs, consume license quota.
        if (isSave) {
            try {
                boolean status = preCheckLicense(countKey, validMap);
                LOGGER.info("许可校验结果：" + status
                        + " （注：true为许可校验通过且流量校验通过，false为许可校验异常）。");
                // A false result sends the license error marker to the control without a tip; a
                // thrown business exception shows its message as well.
                if (!status) {
                    OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda",
                            "startComparison", TdaUtils.VALID_LICENSE_ERROR);
                    return;
                }
            } catch (KDBizException e) {
                LOGGER.error("许可校验异常", e);
                view.showTipNotification(e.getMessage());
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startComparison", TdaUtils.VALID_LICENSE_ERROR);
                return;
            }
        }
        AlgoPageNumAndFileIdVO baseVO = validMap.get("baseFile");
        AlgoPageNumAndFileIdVO compareVO = validMap.get("compareFile");
        // The control's data is set only after the remote task exists, with the task id under
        // "startComparison".
        CustomControl customcontrol = (CustomControl) view.getControl("customtda");
        HashMap<String, Object> toWeb = new HashMap<>(2);
        // 调用差异分析算法
        // originalFile - 原文件 compareFile - 比对文件 businessConfig - 业务配置 sourceType - 来源

        try (
                InputStream baseIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, baseFile.getTempFileId());
                InputStream compareIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, compareFile.getTempFileId())
        ) {
            // getFileIn gives null when a temporary file can't be read; the request is not sent
            // without both streams.
            if (baseIn == null || compareIn == null) {
                throw new KDBizException(ResManager.loadKDString("系统异常，获取文件异常，请联系管理员处理。",
                        "TdaUtils_15", KEY_COMMON));
            }
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            // 支持中文,传递文件名称乱码
            multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // Apart from the test-mode branch below, the request matches tdaStartTaskForMservice,
            // except that businessConfig comes from createTask.
            multipartEntityBuilder.addTextBody("businessConfig", businessConfig);
            multipartEntityBuilder.addTextBody("sourceType", "cvp");
            multipartEntityBuilder.addTextBody("ignoreItem", JSON.toJSONString(ignoreList));
            multipartEntityBuilder.addTextBody("resultTime", "true");
            // 没有算法文件id时传递文件流
            if (Objects.isNull(baseVO.getFileId())) {
                LOGGER.info("源文件传递文件流...");
                multipartEntityBuilder.addBinaryBody("originalFile", baseIn,
                        ContentType.MULTIPART_FORM_DATA, baseFile.getFileName());
            } else {
                multipartEntityBuilder.addTextBody("originalFileId", baseVO.getFileId() + "");
            }
            if (Objects.isNull(compareVO.getFileId())) {
                LOGGER.info("比对文件传递文件流...");
                multipartEntityBuilder.addBinaryBody("compareFile", compareIn,
                        ContentType.MULTIPART_FORM_DATA, compareFile.getFileName());
            } else {
                multipartEntityBuilder.addTextBody("compareFileId", compareVO.getFileId() + "");
            }
            HttpEntity httpEntity = multipartEntityBuilder.build();
            LOGGER.info("TDA 创建分析任务");
            long startTime = System.currentTimeMillis();
            // The remote call returns the raw JSON reply; timing brackets it exactly as in the
            // service path.
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost(
                    "/vrsp/doc/createTask", httpEntity);
            long endTime = System.currentTimeMillis();
            LOGGER.info(String.format("TDA 创建分析任务完成,请求返回结果：%s", resultStr));
            AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
            Object data = resultData.getData();
            Object taskId = null;
            Object createTime = null;
            // 请求结果不为空，先保存数据，记录关键信息。
            if (data == null) {
                throw new KDBizException(ResManager.loadKDString("创建文档差异分析任务失败，请联系管理员处理。",
                        "TdaUtils_16", KEY_COMMON));
            }
            JSONObject createTaskObj = JSON.parseObject(String.valueOf(data));
            taskId = createTaskObj.get("taskId");
            createTime = createTaskObj.get("createTime");
            // The front end gets the task id as a string under "startComparison" in both modes.
            toWeb.put("startComparison", String.valueOf(taskId));

            if (isSave) {
                // Bill identity first comes from the show parameters; it is overridden below when
                // the parent page is still open.
                FormShowParameter showParameter = view.getFormShowParameter();
                String parentPageId = (String) showParameter.getCustomParam("pageId");
                Object billId = showParameter.getCustomParam("billid");
                String billKey = (String) showParameter.getCustomParam("businessobject");
                String billNumber = (String) showParameter.getCustomParam("tda_bill_number");
                String billName = (String) showParameter.getCustomParam("tda_bill_name");
                // The plan is found by the business object in the show parameters; createTask has
                // already checked that one exists.
                QFilter filter = new QFilter("businessobject", "=", billKey);

                DynamicObject tdaPlan = BusinessDataServiceHelper.loadSingleFromCache("cvp_tda_plan", new QFilter[]{filter});
                // With the parent page open, the bill is reloaded from storage, and its id, form
                // name, number and name replace the show parameter values, so the row reflects the
                // saved bill.
                if (!StringUtils.isEmpty(parentPageId) && view.getViewNoPlugin(parentPageId) != null) {
                    IDataModel parentModel = view.getViewNoPlugin(parentPageId).getModel();
                    DynamicObject parentObj = BusinessDataServiceHelper.loadSingle(parentModel.getDataEntity().getPkValue(), parentModel.getDataEntityType());
                    billId = parentObj.getPkValue();
                    billKey = parentObj.getDataEntityType().getName();
                    billNumber = CommonUtil.getBillNumber(parentObj);
                    billName = CommonUtil.getBillName(parentObj);
                }
                // Logs the API call with the plan's id and name and the measured duration.
                OcrControlUtils.saveApiInfo("D",
                        resultData.getErrorCode(), tdaPlan.getPkValue(), tdaPlan.getString("name"), (endTime - startTime),
                        RequestContext.get(), billKey, taskId);

                String planName = tdaPlan.getString("name");
                DynamicObject busObj = tdaPlan.getDynamicObject("businessobject");

                // The row gets the same fields and "running" status as saveAndTrickUpdate writes,
                // but businessobj holds the plan's business object reference here.
                DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("cvp_tda_task_history");
                historyTask.set("billid", billId);
                historyTask.set("billno", billNumber);
                historyTask.set("billname", billName);
                historyTask.set("billcreaterid", RequestContext.get().getCurrUserId());
                historyTask.set("billvalid", "1");
                historyTask.set("billcreatedate", createTime != null ?
                        new Date((long) createTime) : new Date());
                historyTask.set("billoriginaldoc", baseFile.getFileName());
                historyTask.set("billcomparedoc", compareFile.getFileName());
                historyTask.set("billoriginaldocpath", baseFileUrl);
                historyTask.set("billcomparedocpath", compareFileUrl);
                // 将状态暂时设为初始状态
                historyTask.set("billstatus", "running");
                historyTask.set("taskid", taskId);
                historyTask.set("planname", planName);
                historyTask.set("businessobj", busObj);

                // 两个文档的页数之和
                int basePageNum = baseVO.getPageNum();
                int comparePageNum = compareVO.getPageNum();
                LOGGER.info("basePageNum:{},comparePageNum:{}", basePageNum, comparePageNum);
                // totalpage is again the sum of both page counts, the figure that preCheckLicense
                // charged.
                historyTask.set("totalpage", basePageNum + comparePageNum);
                SaveServiceHelper.save(new DynamicObject[]{historyTask});
                // 保存到缓存
                setTracIdAndTaskId(String.valueOf(taskId), countKey);

                // The task-to-countKey link is stored first, and the flush executor is then
                // started with the current context.
                TdaFlushDataExcutors.excuteTask(RequestContext.get());
            } else {
                IPageCache pageCache = view.getPageCache();
                String pageId = pageCache.getPageId();
                // Test mode keeps the task id only in this page's cache under "tdaTestTaskId_"
                // plus the page id; an absent id is stored as "".
                pageCache.put("tdaTestTaskId_".concat(pageId), taskId != null ? taskId.toString() : "");
            }
            customcontrol.setData(toWeb);
        }
    }

    /**
     * 获取限定的忽略项
     *
     * @param planId pid
     * @return list
     */
    private static List<String> getIgnoreItemScore(String planId) {
        // Loads the plan by numeric id and turns its comma-separated "mulignore" codes into ignore
        // item strings. A non-numeric planId throws NumberFormatException, and a missing plan
        // throws 30014.
        List<String> list = new ArrayList<>(16);
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(planId),
                "cvp_tda_plan", "id,number,mulignore");
        if (null == planObj) {
            throw new KDBizException(new ErrorCode("30014",
                    ResManager.loadKDString("系统异常，方案获取异常，请联系管理员处理。",
                            "TdaUtils_23", KEY_COMMON)));
        }
        String mulignore = planObj.getString("mulignore");
        if (StringUtils.isNotEmpty(mulignore)) {
            // Empty pieces are dropped before parsing, so "1,,3" gives [1, 3], and an empty field
            // gives an empty list.
            List<Integer> vals = Arrays.stream(mulignore.split(",")).filter(StringUtils::isNotEmpty).map(Integer::parseInt).collect(Collectors.toList());
            list.addAll(TdaPlanIgnore.getEntityStrListByValue(vals));
        }
        return list;
    }

    /**
     * 前置许可校验处理
     *
     * @param countKey countKey
     * @return true - 校验通过
     */
    private static boolean preCheckLicense(String countKey, Map<String, AlgoPageNumAndFileIdVO> validMap) {
        // Reserves license quota for both files together. Each file needs a page count of at least
        // 1, otherwise 40000 is thrown. For example, 2 base pages and 4 compare pages charge 6
        // under the "AI_CVP_DIF" group, with countKey naming the reservation. The initial total of
        // 1 is always overwritten.
        int total = 1;
        if (validMap.isEmpty()) {
            throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("获取文件页数异常，请联系管理员处理。", "TdaUtils_21", KEY_COMMON)));
        }
        AlgoPageNumAndFileIdVO baseVO = validMap.get("baseFile");
        AlgoPageNumAndFileIdVO compareVO = validMap.get("compareFile");
        int basePageNum = baseVO.getPageNum();
        int comparePageNum = compareVO.getPageNum();
        if (basePageNum < 1 || comparePageNum < 1) {
            throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("获取文件页数异常，请联系管理员处理。", "TdaUtils_21", KEY_COMMON)));
        }
        LOGGER.info("baseNum:{},compareNum:{}", basePageNum, comparePageNum);
        total = basePageNum + comparePageNum;
        // Returns LicenseUtils.checkLicense's result directly; callers treat false as having no
        // license.
        return LicenseUtils.checkLicense(total, "AI_CVP_DIF",
                LicenseCountServiceNameEnum.TDA_SERVICE_FOR_PDF.getName(), countKey);
    }

    /**
     * Checks both files' required fields, then runs CommonUtil.fileValid for each side at the same
     * time on the shared pool. The per-side results go into resultMap. Errors are collected by
     * side and rethrown afterwards. The base file's error is thrown first when both fail. Only
     * when neither failed are the two temporary ids passed to CommonUtil.md5SumValid.
     */
    private static void validFileParam(StartComparisonFile baseFile, StartComparisonFile compareFile,
                                       Map<String, AlgoPageNumAndFileIdVO> resultMap) throws Exception {
        if (null == baseFile || null == compareFile) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("原文档或比对文档为空，请上传后再试！", "TdaUtils_24", KEY_COMMON)));
        }
        String baseUrl = baseFile.getUrl();
        String baseFileName = baseFile.getFileName();
        String baseTempFileId = baseFile.getTempFileId();

        String compareUrl = compareFile.getUrl();
        String compareFileName = compareFile.getFileName();
        String compareTempFileId = compareFile.getTempFileId();
        // The file name must be set as well as the URL; buildParam leaves it null for a URL
        // without "/".
        if (StringUtils.isEmpty(baseUrl) || StringUtils.isEmpty(compareUrl)
                || StringUtils.isEmpty(baseFileName) || StringUtils.isEmpty(compareFileName)
        ) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("校验失败，必要参数为空，请联系管理员处理。", "TdaUtils_25", KEY_COMMON)));
        }
        // 这里二个文件单独做个校验
        // 整个过程拆成二个线程去做
        Map<String, ErrorCode> errorMap = new ConcurrentHashMap<>(10);
        // Both tasks run with the caller's RequestContext, so tenant and user stay the same on
        // pool threads.
        ThreadPool threadPool = ThreadUtils.get();
        // The latch counts the two validations; each task counts down in finally, so await returns
        // even when a task throws.
        CountDownLatch cd = new CountDownLatch(2);
        String baseErrorKey = "baseError";
        threadPool.submit(() -> {
            try {
                // Allowed types, a size limit and a page limit are passed to fileValid, which
                // returns the page count and any algorithm file id.
                AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = CommonUtil.fileValid(baseTempFileId,
                        baseFileName, FileValidTypeEnum.BASE,
                        "jpg,jpeg,png,bmp,pdf,doc,docx,ofd,wps", 209715200L, 500);

                resultMap.put("baseFile", algoPageNumAndFileIdVO);
            } catch (KDBizException ke) {
                LOGGER.error("bizException:", ke);
                // A business error keeps its own ErrorCode, so the caller sees fileValid's code
                // and message unchanged.
                errorMap.put(baseErrorKey, ke.getErrorCode());
                return null;
            } catch (Exception e) {
                LOGGER.error("未知异常：", e);
                // Any other exception is wrapped as code 30113 with the exception's message.
                String message = e.getMessage();
                String errorCode = "30113";
                ErrorCode errorCode1 = new ErrorCode(errorCode, message);
                errorMap.put(baseErrorKey, errorCode1);
                return null;
            } finally {
                cd.countDown();
            }
            return null;
        }, RequestContext.get());
        String compareErrorKey = "compareError";
        threadPool.submit(() -> {
            try {
                AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = CommonUtil.fileValid(compareTempFileId,
                        compareFileName, FileValidTypeEnum.COMPARISON,
                        "jpg,jpeg,png,bmp,pdf,doc,docx,ofd,wps", 209715200L, 500);
                resultMap.put("compareFile", algoPageNumAndFileIdVO);
            } catch (KDBizException ke) {
                LOGGER.error("bizException:", ke);
                errorMap.put(compareErrorKey, ke.getErrorCode());
                return null;
            } catch (Exception e) {
                LOGGER.error("未知异常：", e);
                String message = e.getMessage();
                String errorCode = "30113";
                ErrorCode errorCode1 = new ErrorCode(errorCode, message);
                errorMap.put(compareErrorKey, errorCode1);
                return null;
            } finally {
                cd.countDown();
            }
            return null;
        }, RequestContext.get());
        // await has no timeout, so the calling thread blocks until both tasks have counted down.
        cd.await();
        if (!errorMap.isEmpty()) {
            // Base errors are checked first; a compare error is only thrown when the base side
            // passed.
            ErrorCode baseErrorCode = errorMap.get(baseErrorKey);
            if (baseErrorCode != null) {
                LOGGER.error("异常code:{},message:{}", baseErrorCode.getCode(), baseErrorCode.getMessage());
                throw new KDBizException(baseErrorCode);
            }
            ErrorCode compareErrorCode = errorMap.get(compareErrorKey);
            if (compareErrorCode != null) {
                LOGGER.error("异常code:{},message:{}", compareErrorCode.getCode(), compareErrorCode.getMessage());
                throw new KDBizException(compareErrorCode);
            }
        }
        // Runs only after both files passed, using the refreshed temporary ids.
        CommonUtil.md5SumValid(baseTempFileId, compareTempFileId);
    }

    /**
     * Stores the link from task id to countKey in the "ai-cvp" app cache, but only when the
     * PROCVPRN group license is present and the product version is not "1.0". Callers pass their
     * countKey in the parameter named traceId.
     */
    private static void setTracIdAndTaskId(String taskId, String traceId) {
        boolean cvprn_License = LicenseUtils.checkBOSGroupLic("PROCVPRN");
        String productVersion = LicenseServiceHelper.getProductVersion();
        // 1.0不处理
        if ("1.0".equalsIgnoreCase(productVersion) || !cvprn_License) {
            return;
        }
        IAppCache appCache = AppCache.get("ai-cvp");
        appCache.put(taskId, traceId);
    }

    /**
     * Refreshes the cached preset count for a still-running task. It returns at once when the
     * AI_CVP_DIF group license exists. Otherwise it uses the same PROCVPRN and version gate as
     * setTracIdAndTaskId, and identifies the entry by tenant code, tenant name and product id.
     */
    public static void refreshCache(String taskId) {
        boolean hasRDLicense = LicenseUtils.checkLicenseByGroups(new String[]{"AI_CVP_DIF"});
        if (hasRDLicense) {
            return;
        }
        boolean cvprn_License = LicenseUtils.checkBOSGroupLic("PROCVPRN");
        String productVersion = LicenseServiceHelper.getProductVersion();
        // 1.0不处理
        if ("1.0".equalsIgnoreCase(productVersion) || !cvprn_License) {
            return;
        }
        RequestContext rc = RequestContext.get();
        String tenantCode = rc.getTenantCode();
        String tenantName = rc.getTenantInfo().getName();
        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
        String productID = productInfo.get("productID");
        LOGGER.info("刷新缓存时间。。。");
        LicenseUtils.refreshPresetNumInCache(tenantCode, tenantName, productID, taskId);

    }

    /**
     * Applies one finished remote task to local storage, then settles its license use under the
     * task id. "success" stores the results; "error" marks failure and clears progress; "cancel"
     * marks failure but keeps progress. Any other status changes nothing and settles as not
     * successful. Only business exceptions are caught here; others reach doExcuteNotRunningTask.
     */
    public static void execNotRunningTask(TdaBatchTaskInfoResult.BatchTaskInfoVO taskInfoVO) {
        String taskId = taskInfoVO.getTaskId();
        try {
            // All raw SQL in this class runs on the "aidb" route, which holds
            // t_cvp_tda_comparison_task.
            DBRoute dbRoute = DBRoute.of("aidb");
            boolean isSuc = false;
            if ("success".equals(taskInfoVO.getStatus())) {
                // 更新本地
                isSuc = true;
                taskInfoVO.setProgress(ResManager.loadKDString("比对完成", "TdaUtils_26", KEY_COMMON));
                // The completion text is put on the task object before updateSuc, so it is written
                // into the stored progress.
                updateSuc(taskInfoVO, dbRoute);
            } else if ("error".equals(taskInfoVO.getStatus())) {
                updateFailed(taskInfoVO, dbRoute, true);
            } else if ("cancel".equals(taskInfoVO.getStatus())) {
                updateFailed(taskInfoVO, dbRoute, false);
            }
            // isSuc is true only for "success", so cancelled and failed tasks settle as not
            // successful.
            LicenseUtils.ensureCallNumToAlgoAsync(isSuc, "AI_CVP_DIF", taskId, SourceTypeEnum.FILEDIFFERENCE);
        } catch (KDBizException e) {
            LOGGER.error("执行任务的完毕处理时失败，请查看此处。", e);
            LicenseUtils.ensureCallNumToAlgoAsync(false, "AI_CVP_DIF", taskId, SourceTypeEnum.FILEDIFFERENCE);
        }

    }


    /**
     * Copies the remote progress text onto the history rows of still-running tasks and saves them
     * in one call. Rows are matched by task id, and if a task id appears twice in the list, the
     * later progress wins. An empty list or no matching rows returns without saving.
     */
    public static void batchUpdateTdaTasks(
            List<TdaBatchTaskInfoResult.BatchTaskInfoVO> runningTasks) {
        if (runningTasks == null || runningTasks.isEmpty()) {
            return;
        }
        // Only task ids are needed to load the matching history rows in one query.
        List<String> taskList =
                runningTasks.stream().map(TdaBatchTaskInfoResult.BatchTaskInfoVO::getTaskId)
                        .collect(Collectors.toList());
        QFilter taskIdFilter = new QFilter("taskid", "in", taskList);
        DynamicObject[] taskObjArr = BusinessDataServiceHelper.load("cvp_tda_task_history",
                "id,taskid,billstatus,progressinfo", new QFilter[]{taskIdFilter});
        if (taskObjArr == null || taskObjArr.length <= 0) {
            return;
        }
        // 统一取一个数据实体类型，提升保存效率
        IDataEntityType dataEntityType = taskObjArr[0].getDataEntityType();
        // Each running task is compared with every loaded row, so the cost grows with the product
        // of the two counts.
        runningTasks.forEach(rTask -> {
            String taskId = rTask.getTaskId();
            String progress = rTask.getProgress();
            Arrays.stream(taskObjArr).forEach(toa -> {
                if (toa.getString("taskid").equals(taskId)) {
                    toa.set("progressinfo", progress);
                }
            });
        });
        // The entity type taken from the first row is reused for the whole batch save.
        SaveServiceHelper.save(dataEntityType, taskObjArr);
        LOGGER.info("更新任务进度信息结束，更新列表：{}", JSON.toJSONString(taskList));
    }

    /**
     * Marks a task failed or cancelled through raw SQL. The whole task reply is encrypted and
     * stored as the result, which getCompareData later parses for "error" rows. The
     * "fbillstatus=running" condition leaves rows already finalized or cancelled locally
     * untouched.
     */
    private static void updateFailed(TdaBatchTaskInfoResult.BatchTaskInfoVO taskInfo, DBRoute dbRoute,
                                     boolean clearProgress) {
        String sql = "update t_cvp_tda_comparison_task set "
                + "fbillstatus=?,"
                + "fbillenddate=?,"
                + "fbilltdaresult=?,"
                + "fprogressinfo=? "
                + "where ftaskid=? and fbillstatus=?";
        // The full reply, including its status and messages, is what an "error" row shows later.
        String encode = CommonUtil.encryptString(SerializationUtils.toJsonString(taskInfo));
        // Placeholders bind in order: status, end date, encrypted reply, progress, task id, and
        // the required current status "running".
        Object[] parmas = new Object[]{
                taskInfo.getStatus(),
                taskInfo.getEndDate(),
                encode,
                clearProgress ? "" : taskInfo.getProgress(),
                taskInfo.getTaskId(),
                "running"
        };
        DB.update(dbRoute, sql, parmas);
    }

    /**
     * Stores a successful task's results. It first marks progress as syncing, then moves every
     * page image into storage, which returns zip paths. In a new transaction it saves the image
     * rows and updates the task row. If moving images fails, it returns early and the row stays
     * "running" for the next poll. If the transaction fails, it rolls back and the row also stays
     * "running". Temporary zips are deleted once the images have been moved.
     */
    private static void updateSuc(TdaBatchTaskInfoResult.BatchTaskInfoVO taskInfo, DBRoute dbRoute) {
        List<ConversionAlgoInfo> baseImageList = taskInfo.getBaseImageList();
        List<ConversionAlgoInfo> compareImageList = taskInfo.getCompareImageList();
        String taskId = taskInfo.getTaskId();
        // 首先更新一个 ”完成比对，正在同步差异点“  的提示
        updateDBAlert(taskId, dbRoute);
        List<String> zipFilePathList;
        // One combined list lets both files' images be uploaded in a single batch.
        List<ConversionAlgoInfo> conversionAlgoInfos = new ArrayList<>(16);
        conversionAlgoInfos.addAll(baseImageList);
        conversionAlgoInfos.addAll(compareImageList);
        try {
            // The returned zip paths are needed for cleanup at the end, so the method can't
            // continue without them.
            zipFilePathList = CommonUtil.batchUploadImagesNew(conversionAlgoInfos,
                    taskId, false, false);
        } catch (Exception e) {
            LOGGER.error("批量处理下载文件失败，稍后重试", e);
            return;
        }
        // requiresNew keeps the image rows and the status update atomic, apart from any
        // transaction the caller holds.
        try (
                // 事务新开
                TXHandle h =
                        TX.requiresNew()) {
            try {
                // Image rows are tagged "originalFile" or "compareFile", the values
                // getAlgoComareDataImageURL and delTdaHistory filter on.
                CommonUtil.batchSaveImages(baseImageList, taskId,
                        "originalFile");
                CommonUtil.batchSaveImages(compareImageList, taskId,
                        "compareFile");
                LOGGER.info("文件上传完毕，开始更新任务状态。");

                updateToTDADb(taskInfo, baseImageList, compareImageList, dbRoute);
            } catch (Exception ex) {
                // markRollback undoes both image saves; rethrowing lets the outer catch log the
                // failure.
                h.markRollback();
                throw ex;
            }
            // 事务结束
        } catch (Exception e) {
            // 状态不变，等待后续处理
            LOGGER.error("差异分析任务状态更新失败，等待下次更新处理。", e);
        }
        // Cleanup runs whether or not the transaction committed, and its failure is only logged.
        try {
            CommonUtil.deleteZipAndTempFile(zipFilePathList);
        } catch (Exception e) {
            LOGGER.error("清理算法调度临时文件和压缩文件异常,任务id:{}", taskId, e);
        }


    }

    /**
     * Sets a "comparison done, syncing differences" progress text on a running row, so that a poll
     * during the slower image upload shows it.
     */
    private static void updateDBAlert(String taskId, DBRoute dbRoute) {
        String sql = "update t_cvp_tda_comparison_task set "
                + "fprogressinfo=? "
                + "where ftaskid=? and fbillstatus=?";
        String progress =
                ResManager.loadKDString("完成比对，正在同步差异点", "TdaUtils_27", KEY_COMMON);
        Object[] parmas = new Object[]{
                progress,
                taskId,
                "running"
        };
        DB.update(dbRoute, sql, parmas);
    }

    /**
     * Writes a successful result: status, end date, difference count, variation rate, the
     * encrypted AlgoCompareData and progress. As with the other updates, it only applies to a row
     * still "running".
     */
    private static void updateToTDADb(TdaBatchTaskInfoResult.BatchTaskInfoVO taskInfo, List<ConversionAlgoInfo> baseImageWithPath, List<ConversionAlgoInfo> compareImageWithPath, DBRoute dbRoute) {
        // The summary must parse to a non-null DiffSummary with a similarity value.
        DiffSummary diffSummary =
                JSON.parseObject(taskInfo.getSummary(), DiffSummary.class);
        BigDecimal similarity = diffSummary.getSimilarity();
        // 计算差异率
        BigDecimal variationRate = new BigDecimal(1).subtract(similarity);
        // Stored with the summary are the detail list and the image lists that now carry storage
        // paths.
        List<DiffDetails> diffDetails =
                JSON.parseArray(taskInfo.getDetails(), DiffDetails.class);
        AlgoCompareData compareData =
                new AlgoCompareData(diffSummary, diffDetails,
                        baseImageWithPath, compareImageWithPath);
        // 保存
        String encode =
                CommonUtil.encryptString(SerializationUtils.toJsonString(compareData));

        // fdifnumber takes the summary's diffSum, and fvariationrate is 1 − similarity, for
        // example 1 − 0.85 = 0.15.
        String sql = "update t_cvp_tda_comparison_task set "
                + "fbillstatus=?,"
                + "fbillenddate=?,"
                + "fdifnumber=?,"
                + "fvariationrate=?,"
                + "fbilltdaresult=?,"
                + "fprogressinfo=? "
                + "where ftaskid=? and fbillstatus=?";
        // Placeholders bind in the order of the SET columns, followed by the task id and the
        // required "running" status.
        Object[] parmas = new Object[]{
                taskInfo.getStatus(),
                taskInfo.getEndDate(),
                diffSummary.getDiffSum(),
                variationRate,
                encode,
                taskInfo.getProgress(),
                taskInfo.getTaskId(),
                "running"
        };
        DB.update(dbRoute, sql, parmas);
    }

    /**
     * 执行轮询逻辑
     */
    public static void excuteQueryTask(IFormView view, String args) throws Exception {
        // Handles one "polling" event. Test tasks are read live from the remote service on every
        // poll; bill tasks go through tdaQueryDataForBill. Either result is sent back to the
        // control under "polling".
        String opreateType = (String) view.getFormShowParameter().getCustomParam("tda_operate_type");
        // tda_plan_id is unboxed directly and must be present.
        long planId = (Long) view.getFormShowParameter().getCustomParam("tda_plan_id");
        JSONObject objMap = JSON.parseObject(args);
        String taskId = (String) objMap.get("taskId");
        LOGGER.info(String.format("TDA 查询差异分析任务，任务ID：%s , 业务操作类型：%s ，traceId：%s"
                , taskId, opreateType, RequestContext.get().getTraceId()));
        CompareData compareData;
        // Test tasks have no history row, so the database can't answer for them.
        if ("tda_test_task".equals(opreateType)) {
            compareData = tdaTestDataTempSave(taskId, planId);
        } else {
            // 业务单据快速处理的 需要统一查询方式
            // 减少其复杂度
            compareData = tdaQueryDataForBill(taskId, planId);
        }
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda",
                "polling", compareData);
    }

    /**
     * 从数据库查询任务结果
     *
     * @param taskId task id
     * @param planId plan id
     * @return 返回结果
     */
    public static CompareData tdaQueryDataByDb(String taskId, long planId) {
        // Reads a task's result from the database only; a missing row gives a CompareData with
        // status "error".
        QFilter historyFilter = new QFilter("taskid", "=", taskId);
        // 查询数据库
        DynamicObject taskInfo = getTaskInfoByFilters(new QFilter[]{historyFilter});
        CompareData compareData;
        // getCompareData builds the reply from the stored status, result and images.
        if (taskInfo != null) {
            compareData = getCompareData(taskInfo, planId);
        } else {
            compareData = new CompareData(RequestContext.get().getTraceId(), taskId,
                    "error");
        }
        return compareData;
    }

    /**
     * 业务单据查询tda结果，页数不超过直接拉取上限时直接从微服务拉取，否则从数据库查询
     *
     * @param taskId task id
     * @param planId plan id
     * @return 返回结果
     */
    public static CompareData tdaQueryDataForBill(String taskId, long planId) {
        // Answers a bill task poll, preferring a direct remote pull for small tasks that are still
        // running. A missing history row gives an "error" CompareData.
        CompareData compareData = null;
        QFilter historyFilter = new QFilter("taskid", "=", taskId);
        DynamicObject taskInfo = BusinessDataServiceHelper.loadSingle(
                "cvp_tda_task_history", "id,taskid,totalpage,billstatus", new QFilter[] {historyFilter});
        if (taskInfo != null) {
            // Rows saved without totalpage skip the live pull, and so do finished rows (a
            // second pull would save their images again).
            Object totalPageObj = taskInfo.get("totalpage");
            // Rows that are not "running" skip the live pull.
            if (totalPageObj != null && "running".equals(taskInfo.getString("billstatus"))) {
                String totalPageStr = totalPageObj.toString();
                long totalPage = Long.parseLong(totalPageStr);
                // The limit comes from CommonUtil; for example, 8 total pages with a limit of 10
                // pull directly, while 12 pages go to the database.
                int maxPageNum = CommonUtil.getCvpTdaDirectPullMaxPageNum();
                if (totalPage <= maxPageNum) {
                    compareData = pullResultDirect(Long.parseLong(taskId), planId);
                }
            }

            // A null result means the pull timed out, failed, or the task is still running. The
            // row is read again with the full field list, including anything the pull just wrote.
            if (compareData == null) {
                LOGGER.info("从苍穹数据库获取结果");
                // 查询数据库
                taskInfo = getTaskInfoByFilters(new QFilter[] {historyFilter});
                // The first load selected only four fields, so the full reload is needed before
                // getCompareData.
                compareData = getCompareData(taskInfo, planId);
            }
        } else {
            compareData = new CompareData(RequestContext.get().getTraceId(), taskId,
                    "error");
        }
        return compareData;
    }

    /**
     * 页数较少的文档，直接从微服务拉取
     *
     * @param taskId task id
     * @param planId plan id
     * @return 返回结果
     */
    private static CompareData pullResultDirect(long taskId, long planId) {
        // Pulls a result straight from the remote service for up to 60 seconds. The task id is
        // registered in the shared "directPullList" so the scheduled poll leaves it alone, and
        // finally always unregisters it. Exceptions are logged and give whatever result was
        // reached, usually null.
        long currTime =
                System.currentTimeMillis();
        CompareData compareData = null;
        boolean stopFlag = false;
        try {
            // 更新处理信息
            updateBillDirectPullList(taskId);
            // Each attempt is followed by a 200 ms sleep, so there are at most about 300 attempts
            // in the minute.
            do {
                // A non-null result means queryTdaResultDirectForBill already wrote the finished
                // task to the database.
                compareData = queryTdaResultDirectForBill(Collections.singletonList(taskId),
                        RequestContext.get());
                if (compareData != null) {
                    // 会直接更新对应的compareData
                    afterHandlerForDirectPulll(compareData.getCompareData(), planId, taskId);
                    // afterHandlerForDirectPulll replaces the remote image lists with the stored
                    // rows, so the front end gets storage URLs rather than the algorithm's.
                    stopFlag = true;
                }
                Thread.sleep(200L);
            } while (System.currentTimeMillis() - currTime < 1000 * 60 && !stopFlag);
        } catch (Exception e) {
            LOGGER.error("查询异常", e);
        } finally {
            // 移除对应的关键字
            releasePullList(taskId);
        }
        return compareData;
    }

    /**
     * Adds the variation rate (1 − similarity) to a directly pulled result, then goes through
     * resetData like a stored result. resetData also adds the plan's tab settings and the database
     * images. The summary must not be null here.
     */
    private static void afterHandlerForDirectPulll(AlgoCompareData data, long planId, long taskId) {
        DiffSummary diffSummary =
                data.getDiffSummary();
        BigDecimal similarity = diffSummary.getSimilarity();
        // 计算差异率
        BigDecimal variationRate = new BigDecimal(1).subtract(similarity);
        // The task id is passed as a string because image rows store it as text.
        resetData(data, variationRate, planId, String.valueOf(taskId));
    }

    /**
     * Removes one entry for the task from the shared pull list, read and written as a whole JSON
     * array. For example, ["101","102"] minus 101 becomes ["102"]; an empty or missing list is
     * left alone.
     */
    private static void releasePullList(long taskId) {
        // 移除对应的关键字
        String directPullListStr = (String) cache.get("directPullList");
        if (StringUtils.isNotEmpty(directPullListStr)) {
            List<String> directPullLists = JSON.parseArray(directPullListStr,
                    String.class);
            if (directPullLists != null && !directPullLists.isEmpty()) {
                // List.remove(Object) drops only the first matching entry, so an id that was added
                // twice needs two releases.
                directPullLists.remove(String.valueOf(taskId));
                cache.put("directPullList", JSON.toJSONString(directPullLists));
                LOGGER.info("remove success,taskId:{}", taskId);
            }
        }
    }

    /**
     * Adds the task id to the shared pull list by rewriting the whole JSON array; a missing list
     * starts as a new one-element list.
     */
    private static void updateBillDirectPullList(long taskId) {
        String directPullListStr = (String) cache.get("directPullList");
        LOGGER.info("内存中直接拉取的任务集合：{}", directPullListStr);
        List<String> list = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(directPullListStr)) {
            List<String> directPullList = JSON.parseArray(directPullListStr,
                    String.class);
            list = new ArrayList<>(directPullList.size() + 1);
            list.addAll(directPullList);
        }
        // Ids are stored as strings; filterDirectPullTasks turns them back into Long to compare.
        list.add(String.valueOf(taskId));
        // 保存回缓存
        cache.put("directPullList", JSON.toJSONString(list));
        LOGGER.info("save pull list to cache success");
    }

    /**
     * Removes every id in the shared pull list from the caller's list and returns that same list.
     * For example, [1, 2, 3] with ["2"] cached returns [1, 3]. A null or empty input list, or an
     * empty cache, returns the input unchanged.
     */
    private static List<Long> filterDirectPullTasks(List<Long> taskIds) {
        String directPullListStr = (String) cache.get("directPullList");
        List<String> directList = null;
        if (StringUtils.isNotEmpty(directPullListStr)) {
            directList = JSON.parseArray(directPullListStr, String.class);
        }
        if (taskIds == null || taskIds.isEmpty() || directList == null || directList.isEmpty()) {
            return taskIds;
        } else {
            List<Long> longTaskIds =
                    directList.stream().map(Long::parseLong).collect(Collectors.toList());
            // removeAll changes the caller's list in place.
            taskIds.removeAll(longTaskIds);
            LOGGER.info("待后台查询的任务id:{}", JSON.toJSONString(taskIds));
        }
        return taskIds;
    }


    /**
     * Fetches a test task's result live with a GET request and keeps nothing locally. A non-zero
     * error code gives an "error" CompareData. On success, the variation rate and tab settings are
     * added, and each image path is replaced with a temporary image URL. Any other status is
     * returned as the service sent it.
     */
    private static CompareData tdaTestDataTempSave(String taskId, long planId) throws Exception {
        List<OcrParam> params = new ArrayList<OcrParam>(2);
        params.add(new OcrParam("taskId", taskId));
        // resultIncludeFileContent false leaves file contents out of the reply.
        params.add(new OcrParam("resultIncludeFileContent", false));
        String resultQuery = OcrHttpClientUtils.kdCloudHttpClientGet("/vrsp/doc/queryCompareDataByTaskId",
                params);

        CompareResult compareResult = JSON.parseObject(resultQuery, CompareResult.class);
        if (compareResult.getErrorCode() != 0) {
            return new CompareData(RequestContext.get().getTraceId(), taskId,
                    "error");
        } else {
            CompareData compareData = compareResult.getData();
            // Only a finished comparison carries a summary and images to adjust.
            if ("success".equals(compareData.getStatus())) {
                // 比对结果+图片解析
                AlgoCompareData algoCompareData = compareData.getCompareData();
                // 设置其他参数,参数结构调整，相似度调整
                if (algoCompareData.getDiffSummary() != null) {
                    // Same rule as the stored path: variation rate is 1 − similarity.
                    BigDecimal similarity = algoCompareData.getDiffSummary().getSimilarity();
                    // 计算差异率
                    algoCompareData.getDiffSummary()
                            .setVariationRate(new BigDecimal(1).subtract(similarity));
                }
                // 设置Detail的显隐逻辑
                setShowList(algoCompareData, planId);
                // 暂存图片
                batchTempUpload(taskId, "originalFile",
                        algoCompareData.getBaseImageList());
                // batchTempUpload throws on the first image it can't store, which stops this poll.
                batchTempUpload(taskId, "compareFile",
                        algoCompareData.getCompareImageList());
            }
            return compareData;
        }
    }

    /**
     * Attaches the plan's tab settings to the summary. Support and level-2 flags default to false.
     * The query returns one row per plan entry, ordered by seq, and each row repeats the plan's
     * header fields. If the first row has supportentity false, the loop stops with an empty tab
     * list. A plan with no rows leaves the sequence unset.
     */
    private static void setShowList(AlgoCompareData algoCompareData, long planId) {
        // 设置Detail的显隐逻辑
        DiffSummary diffSummary = algoCompareData.getDiffSummary();
        if (diffSummary != null) {
            // The older show list is always reset to empty; only the V2 object carries the
            // settings.
            diffSummary.setDiffShowList(new ArrayList<>(1));
            DiffEntityVO diffEntityVO = new DiffEntityVO();
            diffEntityVO.setSupportEntity(false);
            diffEntityVO.setShowLevel2Detail(false);
            // 设置顺序,
            QFilter qFilter = new QFilter("id", "=", planId);
            // With the default entries from createTdaEntryEntity, this gives three tabs in the
            // order total, entityDiff, commonDiff.
            DynamicObjectCollection objCol = QueryServiceHelper.query("cvp_tda_plan",
                    "id,number,supportentity,showlevel2,entryentity.*"
                    , new QFilter[]{qFilter}, "entryentity.seq asc");
            List<TabInfo> diffShowList = new ArrayList<>(16);
            if (objCol != null && !objCol.isEmpty()) {
                for (DynamicObject obj : objCol) {
                    // The flag is read on every row, but only the first row can end the loop,
                    // because every row repeats the plan's header value.
                    boolean supportentity = obj.getBoolean("supportentity");
                    diffEntityVO.setSupportEntity(supportentity);
                    if (!supportentity) {
                        // 如果不支持，不需要去查子分录
                        break;
                    }
                    // showlevel2 is a plan-level field, so every row writes the same value.
                    diffEntityVO.setShowLevel2Detail(obj.getBoolean("showlevel2"));
                    TabInfo tabInfo = new TabInfo();
                    tabInfo.setType(obj.getString("entryentity.difftype"));
                    tabInfo.setShowName(obj.getString("entryentity.showname"));
                    diffShowList.add(tabInfo);
                }
                diffEntityVO.setSequenceObj(diffShowList);
            }
            // The V2 object is attached even when the plan query returned nothing, so the front
            // end still gets the false defaults.
            diffSummary.setDiffShowListV2(diffEntityVO);
        }
    }

    /**
     * Reads one history row with only the requested fields; null when nothing matches.
     */
    private static DynamicObject getTaskInfoByFiltersAndProperties(QFilter[] qFilters, String selectFields) {
        return QueryServiceHelper.queryOne("cvp_tda_task_history"
                , selectFields, qFilters);
    }

    private static DynamicObject getTaskInfoByFilters(QFilter[] historyFilters) {
        // The field list covers everything that getCompareData and getTdaStartComparison read from
        // the row.
        String sf = Arrays.stream(new String[]{
                "billoriginalimagespath",
                "billcompareimagespath",
                "billtdaresult",
                "billcomparedocpath",
                "billoriginaldocpath",
                "variationrate",
                "billstatus",
                "taskid",
                "billoriginaldoc",
                "billcomparedoc",
                "progressinfo"}).collect(Collectors.joining(","));
        return getTaskInfoByFiltersAndProperties(historyFilters, sf);
    }

    /**
     * Builds the reply for a stored task from its status. "success" parses the decoded result and
     * attaches images. "error" returns the stored failure reply, and any other status returns
     * progress text only. The trace id is always the current request's.
     */
    private static CompareData getCompareData(DynamicObject historyTask, long planId) {
        String orImagePath = historyTask.getString("billoriginalimagespath");
        String cmImagePath = historyTask.getString("billcompareimagespath");
        String progressInfo = historyTask.getString("progressinfo");
        // billtdaresult holds what updateFailed or updateToTDADb wrote, passed through
        // CommonUtil.decodeString before parsing.
        String historyResult = CommonUtil.decodeString(historyTask.getString("billtdaresult"));
        BigDecimal variationRate = historyTask.getBigDecimal("variationrate");
        String historyStatus = historyTask.getString("billstatus");
        String historyTaskId = historyTask.getString("taskid");
        CompareData compareData = new CompareData(RequestContext.get().getTraceId(), historyTaskId,
                historyStatus);

        if ("success".equals(historyStatus)) {
            // 比对结果+图片解析
            AlgoCompareData algoCompareData = JSON.parseObject(historyResult, AlgoCompareData.class);
            // When both image-list file paths are set, the lists are read from those JSON files
            // and resetData is skipped, so that branch adds no variation rate or tab settings.
            if (org.apache.commons.lang3.StringUtils.isNotBlank(orImagePath)
                    && org.apache.commons.lang3.StringUtils.isNotBlank(cmImagePath)) {
                // 优先以图片路径一起返回
                String orJson = netTxtFile2Json(orImagePath);
                // netTxtFile2Json returns "" on a read failure, which leaves that image list
                // without parsed entries.
                String cmJson = netTxtFile2Json(cmImagePath);
                List<ConversionAlgoInfo> orImages = JSON.parseArray(orJson, ConversionAlgoInfo.class);
                List<ConversionAlgoInfo> cmImages = JSON.parseArray(cmJson, ConversionAlgoInfo.class);
                algoCompareData.setBaseImageList(orImages);
                algoCompareData.setCompareImageList(cmImages);
            } else {
                // Otherwise the stored variation rate, the plan's tabs and the image rows from the
                // database are attached.
                resetData(algoCompareData, variationRate, planId, historyTaskId);
            }
            // The progress text is replaced with "done", whatever was stored.
            compareData.setCompareData(algoCompareData);
            // 状态改为  比对完成
            compareData.setProgress(ResManager.loadKDString("比对完成", "TdaUtils_26", KEY_COMMON));
        } else if ("error".equals(historyStatus)) {
            // 错误信息直接解析返回
            CompareData compareDataAlgo = JSON.parseObject(historyResult, CompareData.class);
            // An error row's stored result is a whole task reply; when it parses, it replaces the
            // reply, keeping only the current trace id.
            if (compareDataAlgo != null) {
                compareData = compareDataAlgo;
                compareData.setTraceId(RequestContext.get().getTraceId());
            } else {
                // An unparsable error result keeps the row's status and shows a generic service
                // error.
                compareData.setProgress(ResManager.loadKDString("差异分析服务异常，请联管理员", "TdaUtils_28", KEY_COMMON));
            }
        } else {
            // 如果progressinfo没被清空，用progressinfo
            if (StringUtils.isEmpty(progressInfo)) {

                // Running and cancelled rows show their stored progress, such as a cancel's page
                // count; empty progress gets a default "analyzing" text.
                progressInfo =
                        ResManager.loadKDString("比对分析中，请稍后", "TdaUtils_29", KEY_COMMON);
            }
            // 如果是其他的，放回进度即可
            compareData.setProgress(progressInfo);
        }
        return compareData;
    }

    /**
     * Adds the stored variation rate and, unless planId is 0, the plan's tab settings to the
     * summary. A null summary skips both steps. The image lists are always replaced with the rows
     * stored for the task.
     */
    private static void resetData(AlgoCompareData algoCompareData, BigDecimal variationRate, long planId, String historyTaskId) {
        // 增加缺省为 null 的逻辑
        DiffSummary diffSummary = algoCompareData.getDiffSummary();
        if (diffSummary != null) {
            // 设置差异率
            diffSummary.setVariationRate(variationRate);
            algoCompareData.setDiffSummary(diffSummary);
            // 设置Detail的显隐逻辑,planId为0时不设置
            if (planId != 0) {
                // Callers pass 0 to skip the plan query when there is no plan.
                setShowList(algoCompareData, planId);
            }
        }
        // 增加从数据库中取二个文件列表的逻辑
        getAlgoComareDataImageURL(historyTaskId, algoCompareData);
    }

    /**
     * Loads both files' page images from cvp_tda_task_image and turns each stored path into a
     * full, account-scoped URL. The lists become the base and compare image lists in page order.
     */
    private static void getAlgoComareDataImageURL(String historyTaskId, AlgoCompareData algoCompareData) {
        String selectFile =
                "imageid,imagepath,imagewidth,imageheight,pagenum";
        // Page order matters because the front end shows the images in list order.
        String oderBys = "pagenum asc";
        // 原文件
        QFilter oriFilter =
                new QFilter("taskid", "=", historyTaskId).and(
                        "sourcefiletype", "=", "originalFile");
        // 比对文件
        QFilter comFilter =
                new QFilter("taskid", "=", historyTaskId).and(
                        "sourcefiletype", "=", "compareFile");

        // One query for each side, filtered on the "originalFile" and "compareFile" tags that
        // updateSuc saved.
        DynamicObjectCollection oris =
                QueryServiceHelper.query("cvp_tda_task_image",
                        selectFile, new QFilter[]{oriFilter}, oderBys);
        DynamicObjectCollection coms =
                QueryServiceHelper.query("cvp_tda_task_image", selectFile,
                        new QFilter[]{comFilter}, oderBys);
        // 请求数据库读取图片信息，放回给前端
        List<ConversionAlgoInfo> oriConversion =
                oris.stream()
                        .map(o -> new ConversionAlgoInfo(
                                o.getLong("imageid"),
                                CommonUtil.getAccountUrl(UrlService.getImageFullUrl(
                                        o.getString("imagepath"))),
                                o.getInt("imagewidth"), o.getInt("imageheight"), o.getInt("pagenum")))
                        .collect(Collectors.toList());

        // The compare side is built exactly like the original side.
        List<ConversionAlgoInfo> comConversion =
                coms.stream()
                        .map(o -> new ConversionAlgoInfo(
                                o.getLong("imageid"),
                                CommonUtil.getAccountUrl(UrlService.getImageFullUrl(
                                        o.getString("imagepath"))),
                                o.getInt("imagewidth"), o.getInt("imageheight"), o.getInt("pagenum")))
                        .collect(Collectors.toList());
        algoCompareData.setBaseImageList(oriConversion);
        algoCompareData.setCompareImageList(comConversion);

    }

    /**
     * Rebuilds the file pair shown for a history row, with each document path turned into an
     * account-scoped URL.
     */
    private static StartComparison getTdaStartComparison(
            DynamicObject historyTask) {
        String orName = historyTask.getString("billoriginaldoc");
        String orPath = CommonUtil.getAccountUrl(historyTask.getString("billoriginaldocpath"));
        String cmName = historyTask.getString("billcomparedoc");
        String cmPath = CommonUtil.getAccountUrl(historyTask.getString("billcomparedocpath"));
        return new StartComparison(new StartComparisonFile(orPath, orName),
                new StartComparisonFile(cmPath, cmName));
    }


    /**
     * 处理文档差异分析发送过来的事件
     *
     * @param view      视图
     * @param eventName 事件名
     * @param args      args
     */
    public static void tdaCustomOpreat(IFormView view, String eventName, String args) {
        // Dispatches every event from the customtda control. checkWebStatus returning true ends
        // handling early. Unknown event names do nothing. Any exception shows an error dialog,
        // settles the license as not successful under the current trace id, and tells the control
        // to break off.
        LOGGER.info(String.format("TDA 自定义控件操作 - 当前操作类型 ：%s", eventName));
        if (OcrControlUtils.checkWebStatus(view, eventName, args)) {
            return;
        }
        try {
            // Both file-selection events share one validator; the event name tells it which side
            // was picked.
            if ("validBaseFile".equals(eventName) || "validCompareFile".equals(eventName)) {
                // 选择文件之后，所进行的校验操作
                CommonUtil.validSelectedFile(view, args, "customtda",
                        eventName, VisualTypeEnum.DIFF_COMPARISON);
            } else if ("startComparison".equals(eventName)) {
                // 开始比对
                TdaUtils.createTask(view, args);
            } else if ("polling".equals(eventName)) {
                // 轮询
                TdaUtils.excuteQueryTask(view, args);
            } else if ("init".equals(eventName)) {
                // 初始化
                TdaUtils.initCustom(view);
            } else if ("getAttachmentList".equals(eventName)) {
                // 获取附件列表
                CommonUtil.createAttachmentList(view, args, "customtda",
                        "getAttachmentList", TdaCommon.Tda.TDA_FILTER_TYPES);
            } else if ("getHistoricalDataList".equals(eventName)) {
                // 获取历史记录列表
                long billid = Long.parseLong(args);
                // 不需要分页，直接返回所有数据
                List<TdaOneHistory> tdahistorys = getTdaHistoriesByBillId(billid);
                // History is returned all at once, newest first, without paging.
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda",
                        "getHistoricalDataList", tdahistorys);
            } else if ("getHistoricalDetailById".equals(eventName)) {
                // args holds the history row's primary key as a decimal string.
                long fid = Long.parseLong(args);
                QFilter historyFilter = new QFilter("id", "=", fid);
                // tda_plan_id is unboxed directly and must be present.
                long planId = (Long) view.getFormShowParameter().getCustomParam("tda_plan_id");
                TdaOneTaskInfo oneTaskInfo = getTdaOneTaskInfo(historyFilter, planId);
                if (null != oneTaskInfo) {
                    OcrControlUtils.setTdaOrTieCustomcontrolData(view,
                            "customtda", "getHistoricalDetailById",
                            oneTaskInfo);
                } else {
                    String message = ResManager.loadKDString("该任务不存在或已取消，请确定该比对任务的状态后再试。", "TdaUtils_0", KEY_COMMON);
                    LOGGER.info(String.format("视觉识别服务-差异分析，%s", message));
                    view.showTipNotification(message);
                    OcrControlUtils.setTdaOrTieCustomcontrolData(view,
                            "customtda", "tdaBreakOff", true);
                }
            } else if ("deleteHistoricalDetailById".equals(eventName)) {
                // Deletion replies to the control itself inside delTdaHistory.
                delTdaHistory(view, args);
            } else if ("cancelComparison".equals(eventName)) {
                // Cancellation also replies inside cancelTdaTask, under the "cancelComparison"
                // event name.
                TdaUtils.cancelTdaTask(view, args, "customtda", eventName);
            }
        } catch (Exception e) {
            view.showErrMessage(e.getMessage(),
                    ResManager.loadKDString("文档差异分析异常:", "TdaUtils_30", KEY_COMMON));
            LOGGER.error(" 自定义差异分析 控件 操作码: " + eventName + "文档差异分析异常: " + e.getMessage(), e);
            // 发生异常的话，确保许可回退
            String traceId = RequestContext.get().getTraceId();
            // The license is settled under the trace id, whichever event failed.
            LicenseUtils.ensureCallNumToAlgo(false, "AI_CVP_DIF", traceId, SourceTypeEnum.FILEDIFFERENCE);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view,
                    "customtda", "tdaBreakOff", true);
        }

    }

    /**
     * Cancels a running task from a JSON holding fid or taskId; fid is used first when both are
     * set. Only rows still "running" are sent to the remote cancel, and a successful cancel stores
     * the page counts. Every path, success or failure, ends by sending an empty string under
     * commandStr.
     */
    private static void cancelTdaTask(IFormView view, String args, String selfControlName, String commandStr) throws Exception {
        if (StringUtils.isEmpty(args)) {
            String tips = ResManager.loadKDString("必要参数为空，请检查后重试。", "TdaUtils_31", KEY_COMMON);
            view.showTipNotification(tips);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, "");
            return;
        }
        TdaCancelTaskVO tdaCancelTaskVO =
                JSON.parseObject(args, TdaCancelTaskVO.class);
        // A reply that doesn't parse, or has neither id, falls through to the final "parameters
        // empty" tip.
        if (tdaCancelTaskVO != null
                && (!StringUtils.isEmpty(tdaCancelTaskVO.getFid()) || !StringUtils.isEmpty(tdaCancelTaskVO.getTaskId()))) {
            String taskId = tdaCancelTaskVO.getTaskId();
            String fid = tdaCancelTaskVO.getFid();
            List<QFilter> filters = new ArrayList<>(16);
            if (StringUtils.isNotEmpty(fid)) {
                filters.add(new QFilter("id", "=", Long.parseLong(fid)));
            } else if (StringUtils.isNotEmpty(taskId)) {
                filters.add(new QFilter("taskid", "=", taskId));
            }
            if (filters.isEmpty()) {
                String tips = ResManager.loadKDString("取消任务失败，必要参数为空。", "TdaUtils_32", KEY_COMMON);
                view.showTipNotification(tips);
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, "");
                return;
            }
            // The loaded fields are the ones that updateDB writes on success.
            DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("cvp_tda_task_history",
                    "id,taskid,billstatus,progressinfo,billenddate", filters.toArray(new QFilter[0]));
            if (null != taskObj) {
                // The remote task id comes from the row, even when the request gave one.
                taskId = taskObj.getString("taskid");
                if (StringUtils.isEmpty(taskId)) {
                    LOGGER.error("任务不存在，请查看日志。");
                    // 任务不存在，点取消时没有这个任务
                    String noTaskTips = ResManager.loadKDString("任务不存在，请核实后重试。", "TdaUtils_33", KEY_COMMON);
                    view.showTipNotification(noTaskTips);
                    OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, "");
                    return;
                }
                // Only "running" rows can be cancelled; finished, failed or already cancelled rows
                // get a tip.
                String billstatus = taskObj.getString("billstatus");
                // 如果非running 不去交互
                if (!"running".equals(billstatus)) {
                    LOGGER.error("非运行中的任务，无法取消。");
                    view.showTipNotification(ResManager.loadKDString("非运行中的任务，无法取消。", "TdaUtils_34", KEY_COMMON));
                    OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, "");
                    return;
                }
                try {
                    // CommonUtil.cancelTask is given the same license service name and source type
                    // used when the task was reserved.
                    TdaCancelTaskResultVO resultVO = CommonUtil.cancelTask(taskId, LicenseCountServiceNameEnum.TDA_SERVICE_FOR_PDF,
                            SourceTypeEnum.FILEDIFFERENCE);
                    if (resultVO != null && resultVO.getCancelResult()) {
                        // usedNum is the page count already processed, which the success message
                        // reports as charged to the license.
                        int usedCount = resultVO.getUsedNum();
                        // 取消成功，更新DB状态
                        updateDB(taskObj, resultVO);
                        // The page counts are formatted into the text before the resource lookup.
                        view.showSuccessNotification(ResManager.loadKDString(String.format(
                                "取消任务成功，任务编码：%s，当前已识别页数：%d，" +
                                        "已识别的页数已计入许可消耗数量中。", taskId, usedCount),
                                "TdaUtils_35", KEY_COMMON));
                    } else {
                        // 返回不成功
                        throw new KDBizException(ResManager.loadKDString("取消任务异常，请联系管理员。",
                                "TdaUtils_36", KEY_COMMON));
                    }
                } catch (KDBizException ke) {
                    // A business failure shows its message, or a retry hint, and leaves the row
                    // unchanged.
                    LOGGER.error("取消任务失败。", ke);
                    String message = ke.getMessage();
                    if (StringUtils.isEmpty(message)) {
                        message = ResManager.loadKDString("取消失败，若任务还未停止，请再次尝试。", "TdaUtils_37", KEY_COMMON);
                    }
                    view.showTipNotification(message);
                } catch (Exception e) {
                    // Unexpected failures also settle the license as not successful for this task
                    // id.
                    LOGGER.error("未知异常，请检查。", e);
                    view.showTipNotification(ResManager.loadKDString("未知异常，若任务还未停止，请再次尝试。若多次出现本提示，请联系管理员处理。",
                            "TdaUtils_38", KEY_COMMON));
                    LicenseUtils.ensureCallNumToAlgoAsync(false, "AI_CVP_DIF", taskId, SourceTypeEnum.FILEDIFFERENCE);
                }
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, "");
            } else {
                // 任务不存在，点取消时没有这个任务
                String noTaskTips = ResManager.loadKDString("任务不存在，请核实后重试。", "TdaUtils_33", KEY_COMMON);
                view.showTipNotification(noTaskTips);
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, "");
            }
        } else {
            LOGGER.info("必要参数为空...");
            String tips = ResManager.loadKDString("必要参数为空，请检查后重试。", "TdaUtils_31", KEY_COMMON);
            view.showTipNotification(tips);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, "");
        }


    }

    /**
     * Marks a cancelled task on the loaded entity: status "cancel", end date now, and a progress
     * text with the page counts, for example total 10 and used 4. Because status is no longer
     * "running", the guarded SQL updates from the poll leave the row alone afterwards.
     */
    private static void updateDB(DynamicObject taskObj, TdaCancelTaskResultVO resultVO) {
        int totalCount = resultVO.getTotalNum();
        int usedCount = resultVO.getUsedNum();
        // 更新对应状态
        taskObj.set("billstatus", "cancel");
        taskObj.set("billenddate", new Date());
        taskObj.set("progressinfo", String.format(
                ResManager.loadKDString("共%s页，已识别  %s  页，请稍候...",
                        "TdaUtils_39", KEY_COMMON),
                totalCount, usedCount));
        SaveServiceHelper.save(new DynamicObject[]{taskObj});
    }


    /**
     * Refreshes a file's temporary id in place. It reports the new id under "baseTempFileId" or
     * "compareTempFileId" when it changed, and "" when it did not. fileId must not be null,
     * because it is compared with equals.
     */
    private static void validTdaFileExist(StartComparisonFile file, FileValidTypeEnum typeEnum, Map<String, Object> resultMap) {
        String fileUrl = file.getUrl();
        String fileId = file.getTempFileId();
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        String newTempFileId = LocalTempFileCache.updateTempFileId(fileId, fileUrl, typeEnum, attachmentFileService);
        // 设为调整后的值，可能内存值被清掉，这里重新设置好
        file.setTempFileId(newTempFileId);
        if (!fileId.equals(newTempFileId)) {
            // 不相等，放回
            resultMap.put(typeEnum == FileValidTypeEnum.BASE ? "baseTempFileId"
                            : "compareTempFileId",
                    newTempFileId);
        } else {
            resultMap.put(typeEnum == FileValidTypeEnum.BASE ? "baseTempFileId"
                            : "compareTempFileId",
                    "");
        }
    }

    /**
     * Deletes a history record by primary key unless it is still running, then deletes every
     * stored page image of its task from the image file service. The control always gets a
     * TdaTaskDelVO: code -1 when the row is missing or running, otherwise 0, with success true
     * only when the delete removed a row.
     */
    private static void delTdaHistory(IFormView view, String args) {
        long fid = Long.parseLong(args);
        QFilter q = new QFilter("id", "=", fid);
        // The document and image-list paths are read only so they can be logged.
        String selectField =
                "taskid,billstatus,billoriginaldocpath,billoriginalimagespath,"
                        + "billcomparedocpath,"
                        + "billcompareimagespath";
        DynamicObject histotryObj =
                QueryServiceHelper.queryOne("cvp_tda_task_history",
                        selectField, new QFilter[]{q});

        TdaTaskDelVO result;
        if (null != histotryObj) {
            String status = histotryObj.getString("billstatus");
            // Running tasks are protected because the poll would still write to the row.
            if ("running".equals(status)) {
                String message = ResManager.loadKDString("文档比对任务进行中，不可删除。", "TdaUtils_40", KEY_COMMON);
                result = new TdaTaskDelVO(false, -1, message, RequestContext.get().getTraceId());
            } else {
                // fentryid holds the same value the entity reports as id, so the raw delete
                // removes the row that was just queried.
                int i = DB.update(DBRoute.of("aidb"), "delete "
                                + "from "
                                + "t_cvp_tda_comparison_task where fentryid = ?"
                        , new Object[]{fid});
                // 删除图片
                String historyTaskId = histotryObj.getString("taskid");
                String bodp = histotryObj.getString("billoriginaldocpath");

                String boip = histotryObj.getString("billoriginalimagespath");

                String bcdp = histotryObj.getString("billcomparedocpath");
                String bcip = histotryObj.getString("billcompareimagespath");
                LOGGER.info(String.format("TDA 差异分析，清理附件 任务ID:%s ,原文档:%s ," +
                                "比较文档:%s ,原文档转图片Base64(旧):%s,比较文档转图片Base64(旧):%s ",
                        historyTaskId, bodp, bcdp, boip, bcip));


                // 包括原文件和比对文件
                String selectFile =
                        "imageid,imagepath";
                // Images of both files are matched by task id alone, without the source tag.
                QFilter oriFilter =
                        new QFilter("taskid", "=", historyTaskId);

                DynamicObjectCollection images =
                        QueryServiceHelper.query("cvp_tda_task_image",
                                selectFile, new QFilter[]{oriFilter});
                // Each stored path is deleted one at a time; a failure stops the remaining
                // deletions and reaches tdaCustomOpreat.
                FileService ifs = FileServiceFactory.getImageFileService();
                int totalSize = 0;
                LOGGER.info(String.format("TDA 差异分析，开始清理转换图片 taskID:%s ", historyTaskId));
                if (images != null) {
                    totalSize = images.size();
                    images.forEach(f -> {
                        String imagepath = f.getString("imagepath");
                        ifs.delete(imagepath);
                    });
                }
                LOGGER.info(String.format("TDA 差异分析，完成清理转换图片 taskID:%s ,totalSize:%s", historyTaskId, totalSize));
                String message = ResManager.loadKDString("任务删除成功。", "TdaUtils_41", KEY_COMMON);
                // i > 0 is true only when the delete actually removed the row.
                result = new TdaTaskDelVO(i > 0, 0, message, RequestContext.get().getTraceId());
            }
        } else {
            String message = ResManager.loadKDString("该任务不存在，请确定该比对任务是否已被清理", "TdaUtils_42", KEY_COMMON);
            result = new TdaTaskDelVO(false, -1, message, RequestContext.get().getTraceId());
        }
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda",
                "deleteHistoricalDetailById", result);
    }

    /**
     * Checks the plan id and starts the task. Test mode goes straight to tdaStartTask without
     * saving. Bill mode first checks that a plan exists for the bill's business object, then
     * starts with saving on.
     */
    private static void createTask(IFormView view, String args) throws Exception {
        // Form-started tasks always send "A" as businessConfig, unlike the service path, which
        // sends the plan's field.
        String businessConfig = "A";
        FormShowParameter showParameter = view.getFormShowParameter();
        String btnType = (String) showParameter.getCustomParam("tda_operate_type");
        Object planId = showParameter.getCustomParam("tda_plan_id");
        // An empty plan id ends with an error notice and a break-off.
        if (ObjectUtils.isEmpty(planId)) {
            view.showErrorNotification(ResManager.loadKDString("未选中差异分析方案，请确认后重试。", "TdaUtils_43", KEY_COMMON));
            OcrControlUtils.setTdaOrTieCustomcontrolData(view,
                    "customtda", "tdaBreakOff", true);
            return;
        }
        if ("tda_test_task".equals(btnType)) {
            TdaUtils.tdaStartTask(view, args, businessConfig, planId.toString(), false);
        } else {
            String billKey = (String) showParameter.getCustomParam("businessobject");
            QFilter filter = new QFilter("businessobject", "=", billKey);
            DynamicObject tdaPlan = BusinessDataServiceHelper.loadSingleFromCache("cvp_tda_plan", new QFilter[]{filter});
            // A missing plan gives the same message as the service path's 40008 error.
            if (tdaPlan == null) {
                view.showTipNotification(ResManager.loadKDString("差异分析方案已被删除，请配置好差异分析方案后再试！", "TdaUtils_9", KEY_COMMON));
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda",
                        "tdaBreakOff", true);
                return;
            }
            TdaUtils.tdaStartTask(view, args, businessConfig, planId.toString(), true);
        }
    }

    /**
     * 通过单据id获取历史记录
     *
     * @param billid 单据id
     * @return 历史记录列表
     */
    public static List<TdaOneHistory> getTdaHistoriesByBillId(long billid) {
        // Returns every history row of a bill, newest first. A missing date becomes 0, so such
        // rows sort last. The creator's name is looked up once per row.
        String selectField = "id,billoriginaldoc,billcomparedoc,billcreatedate," +
                "billenddate,billstatus,progressinfo,variationrate,totalpage,billdifnumber,billcreaterid";
        QFilter filter = new QFilter("billid", "=", billid);
        DynamicObjectCollection tasks =
                QueryServiceHelper.query("cvp_tda_task_history", selectField, new QFilter[]{filter});
        // Ids and difference counts are returned as strings.
        return tasks.stream().map(t ->
                        new TdaOneHistory(String.valueOf(t.getLong("id")),
                                t.getString("billoriginaldoc"),
                                t.getString("billcomparedoc"),
                                t.getDate("billcreatedate") != null ?
                                        t.getDate("billcreatedate").getTime() : 0L,
                                t.getDate("billenddate") != null ?
                                        t.getDate("billenddate").getTime() : 0L,
                                t.getString("billstatus"),
                                t.getString("progressinfo"),
                                t.getBigDecimal("variationrate"),
                                t.getInt("totalpage"),
                                String.valueOf(t.getLong("billdifnumber")),
                                getUserName(t.getLong("billcreaterid"))
                        ))
                // 按创建时间倒序
                .sorted(Comparator.comparing(TdaOneHistory::getCreationDate)
                        .reversed()).collect(Collectors.toList());
    }

    /**
     * 获取用户名称
     */
    public static String getUserName(long fid) {
        // Returns the user's name, or an empty string when the user doesn't exist or the lookup
        // fails, so a missing user never breaks the history list.
        try {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(fid, "bos_user");
            if (null != user) {
                return user.getString("name");
            }
        } catch (Exception e) {
            LOGGER.error("查询用户信息失败", e);
            LOGGER.info("TDA 差异分析比对任务查询用户不存在 FID ：%s", fid);
        }
        return StringUtils.getEmpty();
    }

    /**
     * 根据过滤条件获取单个任务信息
     *
     * @param qFilter 过滤条件
     * @return 返回
     */
    public static TdaOneTaskInfo getTdaOneTaskInfo(QFilter qFilter, long planId) {
        // Returns null when no row matches the filter, and callers then show "task not found".
        DynamicObject taskInfo = TdaUtils.getTaskInfoByFilters(new QFilter[]{qFilter});
        // 这里判空处理防止跨租户或其他原因导致不存在
        if (taskInfo != null) {
            // Both the file pair and the result come from the same row, so they always describe
            // the same task.
            StartComparison startComparison = TdaUtils.getTdaStartComparison(taskInfo);
            CompareData compareData = TdaUtils.getCompareData(taskInfo, planId);
            return new TdaOneTaskInfo("taskhistoryview",
                    startComparison, compareData);
        }
        return null;
    }

    /**
     * 获取当前页面历史记录分录对应的显示参数
     *
     * @param model 视图模型
     * @return 显示参数
     */
    public static FormShowParameter getTdaPlanHistoryShowParameter(IDataModel model) {
        // Builds the parameters to show the history entry selected in the model. It copies the
        // entry id, bill id, number, name and the entity's extended name into the show-mode
        // parameters.
        FormShowParameter showParameter = getFormShowParameter();
        DynamicObjectCollection taskHistory =
                model.getEntryEntity("cvp_tda_comparison_task");
        // The current row index selects the entry to show, so a row must be selected.
        DynamicObject comparisonTask = taskHistory.get(
                model.getEntryCurrentRowIndex("cvp_tda_comparison_task"));
        showParameter.setCustomParam("entryid", String.valueOf(comparisonTask.getPkValue()));
        showParameter.setCustomParam("billid",
                String.valueOf(comparisonTask.getLong("billid")));
        showParameter.setCustomParam("tda_bill_number", comparisonTask.getString("billno"));
        showParameter.setCustomParam("tda_bill_name", comparisonTask.getString("billname"));
        showParameter.setCustomParam("businessobject",
                comparisonTask.getDataEntityType().getExtendName());
        showParameter.setCustomParam("tda_operate_type", "tda_show_task");
        return showParameter;
    }

    /**
     * 将算法返回的图片转存为临时图片地址
     *
     * @param sourceFileType 文件来源
     * @param imageList      图片列表
     */
    protected static void batchTempUpload(String currenTaskId, String sourceFileType,
                                          List<ConversionAlgoInfo> imageList) {
        // Replaces each image's path with a temporary image URL built from its algorithm image id.
        // The first failure throws a business exception, which stops the remaining images. A null
        // list only logs.
        LOGGER.info(String.format("TDA 开始执行图片转存-临时，任务ID：%s , 文件业务类型：%s ,总数"
                , currenTaskId, sourceFileType));
        int totalSize = 0;
        if (null != imageList) {
            totalSize = imageList.size();
            imageList.forEach(file -> {
                try {
                    // The image id is passed as a string to
                    // CommonUtil.getPicFromAlgoForCosmicTempUrl.
                    file.setImagePath(CommonUtil.getPicFromAlgoForCosmicTempUrl(file.getImageId() + ""));
                } catch (Exception e) {
                    String message = ResManager.loadKDString(String.format("TDA 差异分析保存临时图片到图片服务失败，错误信息：%s",
                            e.getMessage()), "TdaUtils_44", KEY_COMMON);
                    LOGGER.error(message, e);
                    throw new KDBizException(message);
                }
            });
        }
        LOGGER.info(String.format("TDA 完成执行图片转存-临时，任务ID：%s , 文件业务类型：%s ,总数：%s"
                , currenTaskId, sourceFileType, totalSize));
    }

    /**
     * 批量查询差异分析结果，这里预认为都是在同一个租户之下的，所以认为租户和租户名称是一致的
     *
     * @param taskIds 待查询的taskId
     * @param rc      当前的RequestContext
     * @return 查询结果
     */
    private static CompareData queryTdaResultDirectForBill(List<Long> taskIds,
                                                           RequestContext rc) throws Exception {
        // Asks the remote batch endpoint about the tasks and uses only the first reply entry. A
        // finished entry is written to the database as the scheduled poll would, then turned into
        // a CompareData. A running entry, an empty reply or a non-zero error code gives null, so
        // pullResultDirect keeps polling.
        TdaBatchQueryParam tdaBatchQueryParam =
                new TdaBatchQueryParam(rc.getTenantCode(), rc.getTenantInfo().getName(), taskIds);
        // 创建指定 content-type 的 StringEntity 对象
        StringEntity paramstr = new StringEntity(
                JsonUtil.encodeToString(tdaBatchQueryParam), ContentType.APPLICATION_JSON);
        // The JSON body is sent with UTF-8 content encoding and an application/json content type.
        paramstr.setContentEncoding("UTF-8");
        String resultQuery =
                OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/doc/queryBatchTaskInfos", paramstr);
        // Long replies are logged as their first 199 characters only.
        LOGGER.info(String.format("视觉识别服务-文档差异分析,定时任务批量查询分析结果：%s",
                (resultQuery.length() > 200 ? resultQuery.substring(0, 199) : resultQuery)));
        TdaBatchTaskInfoResult btInfo =
                JsonUtil.decodeFromString(resultQuery, TdaBatchTaskInfoResult.class);
        CompareData compareData = null;
        if (0 == btInfo.getErrorCode()) {
            List<TdaBatchTaskInfoResult.BatchTaskInfoVO> data = btInfo.getData();
            if (data == null || data.isEmpty()) {
                return null;
            }
            // Callers pass a single id, so the first entry is the task they asked about.
            TdaBatchTaskInfoResult.BatchTaskInfoVO singleTask = data.get(0);
            String status = singleTask.getStatus();
            // 如果是 running，不处理
            if (!"running".equalsIgnoreCase(status)) {
                // 更新本地
                TdaBatchTaskInfoResult.BatchTaskInfoVO result = doExcuteNotRunningTask(singleTask);
                // 更新完成，放回
                compareData = buildResult(result);
            }
        }
        // null tells the caller no final result exists yet.
        return compareData;
    }

    /**
     * Converts a remote task reply into a CompareData with the remote image lists, details and
     * summary; a null task gives null. The images are the remote ones; afterHandlerForDirectPulll
     * later replaces them with the stored rows.
     */
    private static CompareData buildResult(TdaBatchTaskInfoResult.BatchTaskInfoVO taskInfo) {
        CompareData compareData = null;
        if (taskInfo != null) {
            String details = taskInfo.getDetails();
            String summary = taskInfo.getSummary();
            DiffSummary diffSummary = JSON.parseObject(summary, DiffSummary.class);
            List<DiffDetails> diffDetails = JSON.parseArray(details, DiffDetails.class);
            compareData = new CompareData();
            compareData.setTaskId(taskInfo.getTaskId());
            compareData.setProgress(taskInfo.getProgress());
            compareData.setStatus(taskInfo.getStatus());
            AlgoCompareData algoCompareData = new AlgoCompareData();
            algoCompareData.setBaseImageList(taskInfo.getBaseImageList());
            algoCompareData.setCompareImageList(taskInfo.getCompareImageList());
            algoCompareData.setDiffDetailsList(diffDetails);
            algoCompareData.setDiffSummary(diffSummary);
            compareData.setCompareData(algoCompareData);
        }
        return compareData;
    }

    /**
     * 定时任务批量更新任务状态和相关数据
     *
     * @param taskIds 待更新的taskId
     * @param rc      当前的RequestContext
     */
    public static void doUpdateTdaHistory(List<Long> taskIds, RequestContext rc) throws Exception {
        // 过滤掉直接拉取的结果
        taskIds = filterDirectPullTasks(taskIds);
        // Scheduled batch poll. The ids in the shared pull list have already been removed, and the
        // rest are sent to the batch endpoint in one request. Finished tasks are applied one at a
        // time, each failure isolated by doExcuteNotRunningTask. Running tasks get their license
        // cache refreshed and their progress saved. A non-zero error code changes nothing.
        TdaBatchQueryParam tdaBatchQueryParam =
                new TdaBatchQueryParam(rc.getTenantCode(), rc.getTenantInfo().getName(), taskIds);
        // 创建指定 content-type 的 StringEntity 对象
        StringEntity paramstr = new StringEntity(
                JsonUtil.encodeToString(tdaBatchQueryParam), ContentType.APPLICATION_JSON);
        paramstr.setContentEncoding("UTF-8");
        String resultQuery =
                OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/doc/queryBatchTaskInfos", paramstr);
        LOGGER.info(String.format("视觉识别服务-文档差异分析,定时任务批量查询分析结果：%s",
                (resultQuery.length() > 200 ? resultQuery.substring(0, 199) : resultQuery)));
        TdaBatchTaskInfoResult btInfo =
                JsonUtil.decodeFromString(resultQuery, TdaBatchTaskInfoResult.class);
        if (0 == btInfo.getErrorCode()) {
            // 本次的执行列表
            List<TdaBatchTaskInfoResult.BatchTaskInfoVO> tdaData = btInfo.getData();
            // Any status other than "running", in any letter case, counts as finished, including
            // success, error and cancel.
            List<TdaBatchTaskInfoResult.BatchTaskInfoVO> operations = tdaData.stream()
                    .filter(t -> !"running".equalsIgnoreCase(t.getStatus())).collect(Collectors.toList());
            List<TdaBatchTaskInfoResult.BatchTaskInfoVO> noOperations = tdaData.stream()
                    .filter(t -> "running".equalsIgnoreCase(t.getStatus())).collect(Collectors.toList());
            if (!operations.isEmpty()) {
                List<String> operationTaskIds = operations.stream().map(TdaBatchTaskInfoResult.BatchTaskInfoVO::getTaskId).collect(Collectors.toList());

                LOGGER.info(String.format("视觉识别服务-文档差异分析-更新任务，本次预更新任务数：%s, taskIds:%s",
                        operationTaskIds.size(), Arrays.toString(operationTaskIds.toArray())));
                // Tasks are handled one after another, so one failure never blocks the rest.
                for (TdaBatchTaskInfoResult.BatchTaskInfoVO task : operations) {
                    // 逐个处理
                    doExcuteNotRunningTask(task);
                }
            }
            // Running tasks only get progress and cache updates, never status changes.
            if (!noOperations.isEmpty()) {
                doRefreshRunningTask(noOperations);
            }
        }
    }

    /**
     * Refreshes each running task's license cache entry, then saves all their progress texts in
     * one batch.
     */
    private static void doRefreshRunningTask(List<TdaBatchTaskInfoResult.BatchTaskInfoVO> noOperations) {
        int total = noOperations.size();
        noOperations.forEach(task -> {
            // 刷新对应的缓存的过期时间
            refreshCache(task.getTaskId());
            LOGGER.info(String.format("视觉识别服务-文档差异分析,更新任务批处理,未完成任务总数：%s ,任务: %s"
                            + ",执行进度：%s",
                    total, task.getTaskId(), task.getProgress()));
        });
        // All progress texts are saved together after the loop, not per task.
        batchUpdateTdaTasks(noOperations);
    }

    /**
     * 只处理一个
     *
     * @param task task
     */
    private static TdaBatchTaskInfoResult.BatchTaskInfoVO doExcuteNotRunningTask(TdaBatchTaskInfoResult.BatchTaskInfoVO task) {
        // Applies one finished task and returns it even when that failed; the failure is logged
        // for the next poll. A null task returns null.
        try {
            if (task == null) {
                return null;
            }
            LOGGER.info(String.format("视觉识别服务-文档差异分析-更新任务 开始 TaskId:%s", task.getTaskId()));
            execNotRunningTask(task);
            LOGGER.info(String.format("视觉识别服务-文档差异分析-更新任务 结束 TaskId:%s", task.getTaskId()));
        } catch (Exception e) {
            LOGGER.error(String.format("视觉识别服务-文档差异分析,更新任务单个任务taskId：%s,本次处理失败，待下次处理，异常信息: %s",
                    task.getTaskId(), e.getMessage()), e);
        }
        return task;
    }

    /**
     * Adds the three default tab rows to a plan's entry collection, with seq 1–3: total,
     * entityDiff, commonDiff. Their localized names come from TdaMultiLang.
     */
    public static void createTdaEntryEntity(DynamicObjectCollection collection) {
        TdaMultiLang tdaMultiLang = new TdaMultiLang();
        addTdaEntryRow(collection, 1, tdaMultiLang.ShowNameTotal, "total");
        addTdaEntryRow(collection, 2, tdaMultiLang.ShowNameEntityDiff, "entityDiff");
        addTdaEntryRow(collection, 3, tdaMultiLang.ShowNameCommonDiff, "commonDiff");
    }

    public static void addTdaEntryRow(DynamicObjectCollection collection, int seq,
                                      String showName, String diffType) {
        // Each row takes its seq, display name and difftype, the fields setShowList reads back.
        DynamicObject entryRow = collection.addNew();
        entryRow.set("seq", seq);
        entryRow.set("showname", showName);
        entryRow.set("difftype", diffType);
    }

    /**
     * Returns the id of the first user with this username, or 0 when none matches or the lookup
     * fails.
     */
    public static Long getUserId(String userName) {
        try {
            QFilter[] filters = new QFilter[]{new QFilter("username", "=", userName)};
            DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,username", filters);
            if (users != null && users.length > 0) {
                return users[0].getLong("id");
            }
        } catch (Exception e) {
            LOGGER.error("查询用户信息失败", e);
        }
        return 0L;
    }
}
