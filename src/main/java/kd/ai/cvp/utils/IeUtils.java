/*
 * Backs the document information-extraction custom control. It routes front-end events, starts
 * extraction tasks on a remote recognition service, stores each task as a `cvp_ie_history` row,
 * reads results back, and maps extracted values onto business-bill fields. `customOperate`
 * dispatches an event name to one handler. Each handler answers through
 * `OcrControlUtils.setTdaOrTieCustomcontrolData` on the "customtda" control and sets "ieBreakOff"
 * on most failures. Starting a task follows this order: validate the file and pages, check the
 * license, call `getAlgoResult`, save the running history row, then trigger the pull service.
 * Reads go through `getTaskInfoByFilters` and `queryHistoryByLocalDb`, which rebuild the stored
 * result with LLM data, image URLs and field order.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.VisualTypeEnum;
import kd.ai.cvp.common.IeCommon;
import kd.ai.cvp.entity.TieShowF7ResultVO;
import kd.ai.cvp.entity.TieShowF7VO;
import kd.ai.cvp.entity.tda.TdaCancelTaskResultVO;
import kd.ai.cvp.entity.tda.TdaCancelTaskVO;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.apache.commons.lang3.StringUtils;
import com.alibaba.fastjson.JSONObject;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.ai.cvp.entity.AlgoResultDataVO;
import kd.ai.cvp.entity.ie.TieCustomOpResult;
import kd.ai.cvp.entity.ie.TieImportExtractResult;
import kd.ai.cvp.entity.ie.TieImportExtractVO;
import kd.ai.cvp.entity.ie.TieRelateConfigField;
import kd.ai.cvp.entity.ie.TieSaveExtractResultVO;
import kd.bos.dataentity.serialization.SerializationUtils;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;
import kd.ai.cvp.common.Enum.IeExtractTypeEnum;
import kd.ai.cvp.common.IeRecognizeVO;
import kd.ai.cvp.entity.ie.ExtractSeq;
import kd.ai.cvp.entity.ie.IeLLMExtractResultVO;
import kd.ai.cvp.entity.ie.TieExtractData;
import kd.ai.cvp.entity.ie.TieHistory;
import kd.ai.cvp.entity.ie.TieViewResult;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import com.alibaba.fastjson.JSONArray;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.GeneralIEResult;
import kd.ai.cvp.entity.ie.MultiplePlanResult;
import kd.ai.cvp.entity.ie.PageRecResult;
import kd.ai.cvp.entity.tda.StartComparisonFile;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.exception.ErrorCode;
import kd.bos.url.UrlService;
import java.util.TreeSet;
import java.util.UUID;
import kd.ai.cvp.common.Enum.IeExtractBizType;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.ie.StartExtract;
import kd.ai.cvp.task.TiePullResultService;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.ai.cvp.common.Enum.IeSelectRangeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.entity.ie.PageSelection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IPageCache;
import java.io.InputStream;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.service.ServiceFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import java.util.LinkedHashMap;
import kd.ai.cvp.core.ie.IeExtractWrapRunnable;
import kd.ai.cvp.entity.IeExtractPlanVO;
import kd.ai.cvp.entity.InitTdaTieAttData;
import kd.ai.cvp.entity.ie.IeInitCustomVO;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * ie 工具类
 *
 **/
public class IeUtils {

    /**
     * Throwing here blocks instantiation even through reflection; every member is static and is
     * called on the class.
     */
    private IeUtils() {
        throw new KDBizException("tools class should not init by Constructors.");
    }

    private static Log logger = LogFactory.getLog(IeUtils.class);

    private static final String VALID_FILE_ERROR = "validFileError";

    private static final String VALID_LICENSE_ERROR = "validLicenseError";

    private static final String SYSTEM_ERROR = "systemError";

    private static final String APP_PLUGIN = "ai-cvp-plugin";

    /**
     * The only base-data form `showF7` can open; it is chosen when the requested type is exactly
     * "currency".
     */
    public static final String GET_CURRENCY_BILLFORMID = "bd_currency";

    /**
     * Passed into the `CloseCallBack` so the callback plugin can tell that the closing list is
     * this F7 selection.
     */
    public static final String SHOW_F7_ACTIONID = "showF7ActionId";

    /**
     * 自定义按钮功能
     *
     * @param view
     * @param eventName
     * @param args
     **/
    public static void customOperate(IFormView view, String eventName, String args) {
        // Logged before the web-status check, so every event is recorded, including those that are
        // not dispatched.
        logger.info("IE 自定义控件操作 - 当前操作类型 ：{} ", eventName);
        // 判断web控件的加载状态
        if(OcrControlUtils.checkWebStatus(view, eventName, args)) {
            return;
        }
        try {
            // Each case passes the raw args string (JSON for most events, a bare number for the
            // history events) to one handler. That handler answers on the customtda control under
            // its own key.
            switch (eventName) {
                case "validExtractFile":
                    CommonUtil.validSelectedFile(view, args, "customtda", eventName, VisualTypeEnum.INFO_EXTRACT);
                    break;
                case "showF7":
                    showF7(view, args);
                    break;

                case "startExtract":
                    startExtract(view, args);
                    break;
                case "polling":
                    pollingResult(view, args);
                    break;
                case "init":
                    initCustom(view);
                    break;
                case "getAttachmentList":
                    CommonUtil.createAttachmentList(view, args, "customtda", "getAttachmentList", IeCommon.InfoExtract.TIE_FILTER_TYPES);
                    break;
                case "ie_history_task":
                    // The three history events carry only a numeric id. `Long.parseLong` throws on
                    // any other text, and that exception lands in the catch below.
                    long billid = Long.parseLong(args);
                    retHistoryList(view, billid);
                    break;
                case "ie_show_task":
                    long fid = Long.parseLong(args);
                    retOneHistory(view, fid);
                    break;
                case "ie_delhistory_task":
                    long delFid = Long.parseLong(args);
                    delHistory(view, delFid);
                    break;
                case "recognize":
                    recognize(view, args);
                    break;
                case "saveExtractInfo":
                    saveExtractUpdateData(view, args);
                    break;
                case "importExtractInfo"://导入到业务单据
                    importDataToBusinessBill(view, args);
                    break;
                case "cancelExtract":
                    cancelTask(view, args);
                    break;
                // An unknown event name only shows a notification; nothing is sent back to the
                // control.
                default:
                    view.showErrorNotification(ResManager.loadKDString("不存在【%s】的操作命令。", "IeUtils_63", "ai-cvp-common", eventName));
                    break;
            }
        } catch (Exception e) {
            view.showErrMessage(e.getMessage(),ResManager.loadKDString("文档信息提取异常:", "IeUtils_2", "ai-cvp-plugin"));
            logger.error(" 自定义信息提取 控件 操作码: " + eventName + "信息提取异常: " + e.getMessage(),e);
            String traceId = RequestContext.get().getTraceId();
            // The false flag reports the call as not consumed; the count key used here is the
            // current trace id.
            LicenseUtils.ensureCallNumToAlgo(false, "AI_CVP_EXT", traceId, SourceTypeEnum.INFOEXTRACT);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
        }
    }

    /**
     * 提取信息界面的取消任务暨取消按钮
     *
     * @param view
     * @param args
     */
    private static void cancelTask(IFormView view, String args) {
        // 为空校验
        if (StringUtils.isEmpty(args)) {
            // On these early exits "ieBreakOff" is set to an empty string, not `Boolean.TRUE` as
            // in the other handlers.
            String tips = ResManager.loadKDString("必要参数为空，请检查后重试。", "IeUtils_3", "ai-cvp-common");
            view.showTipNotification(tips);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", "");
            return;
        }
        // Either fid or taskId must be present; a null parse result (for example args that parse
        // to JSON null) takes the same path as missing ids.
        TdaCancelTaskVO tdaCancelTaskVO = JSON.parseObject(args, TdaCancelTaskVO.class);
        if (tdaCancelTaskVO == null || (StringUtils.isEmpty(tdaCancelTaskVO.getFid()) && StringUtils.isEmpty(tdaCancelTaskVO.getTaskId()))) {
            logger.info("必要参数为空...");
            String tips = ResManager.loadKDString("必要参数为空，请检查后重试。", "IeUtils_3", "ai-cvp-common");
            view.showTipNotification(tips);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", "");
            return;
        }
        String taskId = tdaCancelTaskVO.getTaskId();
        String fid = tdaCancelTaskVO.getFid();
        List<QFilter> filters = new ArrayList<>();
        // fid wins over taskId. For example {"fid":"123","taskId":"x"} filters only on id 123. A
        // non-numeric fid throws and reaches `customOperate`'s catch.
        if (StringUtils.isNotEmpty(fid)) {
            filters.add(new QFilter("id", "=", Long.parseLong(fid)));
        } else if (StringUtils.isNotEmpty(taskId)) {
            filters.add(new QFilter("taskid", "=", taskId));
        }
        // Loads only the fields that `updateDB` writes, plus the task id and status.
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("cvp_ie_history",
                "id,taskid,extractstatus,progressinfo,billenddate", filters.toArray(new QFilter[]{}));
        if (taskObj != null) {
            // The stored task id replaces the one from args, so a lookup by fid still cancels the
            // remote task that belongs to that row.
            taskId = taskObj.getString("taskid");
            if (StringUtils.isEmpty(taskId)) {
                logger.error("任务不存在，请查看日志。");
                String noTaskTips = ResManager.loadKDString("任务不存在，请核实后重试。","IeUtils_4", "ai-cvp-common");
                view.showTipNotification(noTaskTips);
                // 设置开关为关
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", "");
                return;
            }
        } else {
            String noTaskTips = ResManager.loadKDString("任务不存在，请核实后重试。","IeUtils_4", "ai-cvp-common");
            view.showTipNotification(noTaskTips);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", "");
            return;
        }
        // The comparison is exact and case-sensitive: only "running" may be cancelled.
        String billstatus = taskObj.getString("extractstatus");
        // 判断状态，非运行中的任务无法取消
        if (!"running".equals(billstatus)) {
            logger.error("非运行中的任务，无法取消。");
            view.showTipNotification(ResManager.loadKDString("非运行中的任务，无法取消。","IeUtils_5", "ai-cvp-common"));
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", "");
            return;
        }
        // 调用取消接口
        try {
            // A null result and `cancelResult` false are both turned into a `KDBizException` so
            // that they share the failure handling below.
            TdaCancelTaskResultVO resultVO = CommonUtil.cancelTask(taskId, LicenseCountServiceNameEnum.TIE_SERVICE_FOR_PDF, SourceTypeEnum.INFOEXTRACT);
            if (resultVO == null || !resultVO.getCancelResult()) {
                throw new KDBizException(ResManager.loadKDString("取消任务异常，请联系管理员。","IeUtils_7", "ai-cvp-common"));
            }
            // `usedNum` is the count of pages already recognized; the message tells the user those
            // pages were counted against the license.
            String alertMsg = ResManager.loadKDString(
                            String.format("取消任务成功，任务编码：%s，当前已识别页数：%d，已识别的页数已计入许可消耗数量中。", taskId, resultVO.getUsedNum()), "IeUtils_6", "ai-cvp-common");
            logger.info(alertMsg);
            // 更新数据库数据
            updateDB(taskObj, resultVO);
            view.showSuccessNotification(alertMsg);
        } catch (KDBizException ke) {
            logger.error("取消任务失败。" , ke);
            String message = ke.getMessage();
            if (StringUtils.isEmpty(message)) {
                message = ResManager.loadKDString("取消失败，若任务还未停止，请再次尝试。","IeUtils_8", "ai-cvp-common");
            }
            view.showTipNotification(message);
        } catch (Exception e) {
            logger.error("未知异常，请检查。" , e);
            view.showTipNotification(ResManager.loadKDString("未知异常，若任务还未停止，请再次尝试。若多次出现本提示，请联系管理员处理。","IeUtils_9", "ai-cvp-common"));
        }
        // 复原取消按钮
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "cancelExtract", "");
        return;
    }

    /**
     * 更新DB数据
     *
     * @param taskObj
     * @param resultVO
     */
    private static void updateDB(DynamicObject taskObj, TdaCancelTaskResultVO resultVO) {
        // Writes the final state of a cancelled task. For example `totalNum` 10 and `usedNum` 4
        // give a progress text reading 10 pages total, 4 recognized.
        int usedCount = resultVO.getUsedNum();
        int totalCount = resultVO.getTotalNum();
        taskObj.set("extractstatus", "cancel");
        taskObj.set("billenddate", new Date());
        taskObj.set("progressinfo", String.format(ResManager.loadKDString("共%s页，已识别  %s  页，请稍候...", "IeUtils_64", "ai-cvp-common"), totalCount, usedCount));
        // The row must come from `cancelTask`'s `loadSingle`, which selected exactly the fields
        // set here.
        SaveServiceHelper.save(new DynamicObject[]{taskObj});
    }

    /***
     * 展示f7列表
     *
     * @param view
     * @param args
     */
    private static void showF7(IFormView view, String args) {
        // The same localized text is passed as both the user message and the detail text.
        if (StringUtils.isEmpty(args)) {
            CommonUtil.errorTips(view, ResManager.loadKDString("必要参数为空，请联系管理员处理。", "IeUtils_65", "ai-cvp-common"),
                    ResManager.loadKDString("必要参数为空，请联系管理员处理。", "IeUtils_65", "ai-cvp-common"),
                    "customtda", "showF7");
            return;
        }
        TieShowF7VO tieShowF7VO = JSON.parseObject(args, TieShowF7VO.class);
        // Only "currency" maps to a form id; any other type leaves `basebillFromId` null and is
        // rejected by the empty check below. A null type throws on `equals`, which
        // `customOperate`'s catch reports.
        String type = tieShowF7VO.getType();
        String basebillFromId = null;
        if (type.equals("currency")) {
            basebillFromId = GET_CURRENCY_BILLFORMID;
        } else {
            logger.error("不存在的F7基础资料符号");
        }
        if (StringUtils.isEmpty(basebillFromId)) {
            CommonUtil.errorTips(view, ResManager.loadKDString("不存在的基础资料选项，请联系管理员处理。", "IeUtils_66", "ai-cvp-common"),
                    ResManager.loadKDString("不存在的基础资料选项，请联系管理员处理。", "IeUtils_66", "ai-cvp-common"),
                    "customtda", "showF7");
            return;
        }
        // Both cache keys below are built from the page id, so a page without one cannot record
        // what the callback needs.
        if (StringUtils.isEmpty(view.getPageId())) {
            CommonUtil.errorTips(view, ResManager.loadKDString("展示基础资料列表失败，请联系管理员处理。", "IeUtils_67", "ai-cvp-common"),
                    ResManager.loadKDString("页面pageid为空，无法展示基础资料。", "IeUtils_68", "ai-cvp-common"),
                    "customtda", "showF7");
            return;
        }
        // 记录当前的请求单据id
        view.getPageCache().put(view.getPageId().concat("_").concat("billFormId"), basebillFromId);
        TieShowF7ResultVO tieShowF7ResultVO = new TieShowF7ResultVO();
        tieShowF7ResultVO.setType(type);
        // 记录当前的请求内容，包含type字段
        view.getPageCache().put(view.getPageId().concat("_").concat("returnEntity"), JSON.toJSONString(tieShowF7ResultVO));
        // Only currency records with status "C" and enable "1" are offered for selection.
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(statusFilter);
        qFilters.add(enableFilter);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setQFilters(qFilters);
        // 回调类需按指定的类进行
        openF7List(view, listFilterParameter, "kd.ai.cvp.plugin.ie.InfoExtractPlugin", basebillFromId, SHOW_F7_ACTIONID);
    }

    /**
     * 打开f7列表
     * @param view
     * @param listFilterParameter
     * @param callbackClassName
     * @param billformid
     * @param actionId
     */
    private static void openF7List(IFormView view, ListFilterParameter listFilterParameter, String callbackClassName , String billformid , String actionId) {
        // Opens a modal `bos_listf7` list for one base-data form. It allows a single selection
        // only and checks the user's permissions.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_listf7");// 列表F7表单
        showParameter.setBillFormId(billformid);
        showParameter.setListFilterParameter(listFilterParameter);
        showParameter.setHasRight(true);// 权限控制,是否验证权限，false 为不验证，true 表示会验证
        showParameter.setMultiSelect(false);// 是否多选
        showParameter.setShowApproved(true);
        showParameter.setShowTitle(false);
        showParameter.setShowQuickFilter(true);
        showParameter.setShowUsed(true);
        showParameter.setLookUp(true);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);    // 设置组件为模态
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("580px");    // 设置高度
        styleCss.setWidth("960px");        // 设置宽度
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setPageMode(2);
        // The callback names the class and action id that receive the close event; `showF7` passes
        // `SHOW_F7_ACTIONID`.
        showParameter.setCloseCallBack(new CloseCallBack(callbackClassName, actionId));
        view.showForm(showParameter);
    }

    /**
     * 设置 BizChanged false
     *
     * @param view
     * @param modelKey
     */
    public static void setDataChangeFalse(IFormView view, String... modelKey) {
        // For each given property key, looks up the property's ordinal on the main entity type and
        // clears that slot's `bizChanged` flag. The field then no longer counts as modified by the
        // user. A null or empty key list changes nothing.
        IDataModel model = view.getModel();
        MainEntityType dataEntityType = model.getDataEntityType();
        if (modelKey != null) {
            Arrays.stream(modelKey).forEach(mkey -> {
                int planConfigOrdinal = dataEntityType.getProperty(mkey).getOrdinal();
                model.getDataEntity().getDataEntityState().setBizChanged(planConfigOrdinal, false);
            });
        }
    }


    /**
     * 导入到业务单据
     *
     * @param view
     * @param args
     */
    private static void importDataToBusinessBill(IFormView view, String args) {
        // Empty args end the busy state without any message.
        if (StringUtils.isEmpty(args)) {
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff",  Boolean.TRUE);
            return;
        }
        // `importData` is a list of maps from extracted field to result, and `importTableData`
        // maps a table key to its rows; both may be null and are then treated as empty.
        TieImportExtractVO saveResultVO = JSON.parseObject(args, TieImportExtractVO.class);
        String taskId = saveResultVO.getTaskId();
        Object updateData = saveResultVO.getUpdateData();
        List<Map<String, TieImportExtractResult>> importData = saveResultVO.getImportData();
        Map<String, List<Map<String, Object>>> importTableData = saveResultVO.getImportTableData();
        // Only taskId and `updateData` are required; an empty return value means the check passed.
        String errorMsg = validParam(saveResultVO);
        if (!StringUtils.isEmpty(errorMsg)) {
            view.showTipNotification(ResManager.loadKDString("导入单据失败，参数校验异常：", "IeUtils_69", "ai-cvp-common") + errorMsg);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff",  Boolean.TRUE);
            return;
        }

        //保存回填结果
        TieSaveExtractResultVO saveVO = new TieSaveExtractResultVO();
        // The user's edits are saved before the mapping runs, so they are kept even if the mapping
        // below fails.
        saveVO.setTaskId(taskId);
        saveVO.setUpdateData(updateData);
        // On failure `saveExtractUpdateData` has already shown a tip and set "ieBreakOff", so this
        // method just stops.
        boolean saveResultFlag = saveExtractUpdateData(view, JSON.toJSONString(saveVO));
        if (!saveResultFlag) {
            return;
        }

        //查询出字段结构，然后组装数据
        AlgoResultDataVO resultData = setAlgoResultData(taskId, importData, importTableData);
        // A non-zero `repCode` means the history row, relate config or mapping was missing. The
        // message goes back on the "importExtractInfo" key and the form stays open.
        if (resultData.getRepCode() != 0) {
            logger.error("导入出错，请联系管理员处理。");
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "importExtractInfo", new TieCustomOpResult(false, 40000, ResManager.loadKDString("导入失败,", "IeUtils_70", "ai-cvp-common") + resultData.getRepMessage(), RequestContext.get().getTraceId()));
            return;
        }
        // The mapped data is handed to the parent form before the success result is posted and the
        // form is closed.
        view.returnDataToParent(SerializationUtils.toJsonString(resultData));
        //记录导入结果
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "importExtractInfo", new TieCustomOpResult(true, 0, ResManager.loadKDString("成功","IeUtils_71","ai-cvp-common") , RequestContext.get().getTraceId()));
        view.close();
    }

    private static AlgoResultDataVO setAlgoResultData(String taskId, List<Map<String, TieImportExtractResult>> importData, Map<String, List<Map<String, Object>>> importTableData) {
        // Resolves the task's business object and plan from history, then the business object's
        // relate config, then the mapping list stored for that plan. It returns code 20010 at the
        // first missing link, or code 0 with the built data map.
        DynamicObject historyObj = queryHistory(taskId);
        if (historyObj == null) {
            return new AlgoResultDataVO(20010, ResManager.loadKDString("历史记录已被删除,导入单据失败。", "IeUtils_72", "ai-cvp-common"), null);
        }
        DynamicObject busObj = historyObj.getDynamicObject("businessobj");
        DynamicObject mouldObj = historyObj.getDynamicObject("iemould");
        if (busObj != null && mouldObj != null) {
            DynamicObject relateConfigObj = queryRelateConfig(busObj.getPkValue());
            if (relateConfigObj == null) {
                return new AlgoResultDataVO(20010, ResManager.loadKDString("业务对象未做提取关联设置，请先设置。", "IeUtils_74", "ai-cvp-common"), null);
            }
            String relateConfigObjString = relateConfigObj.getString("relateconfig");
            if (StringUtils.isEmpty(relateConfigObjString)) {
                return new AlgoResultDataVO(20010, ResManager.loadKDString("提取关联设置中的映射关系为空,导入单据失败。", "IeUtils_75", "ai-cvp-common"), null);
            }
            // `relateconfig` is a JSON object keyed by plan id string; each value parses to a
            // `TieRelateConfigField` whose value list holds maps from source field to target
            // field.
            JSONObject relateObj = JSON.parseObject(relateConfigObjString);
            String templateIdStr = String.valueOf(mouldObj.getPkValue());
            // A relate config may exist for the business object but hold nothing for this plan;
            // that case gets its own message.
            Object templateConfig = relateObj.get(templateIdStr);
            if (templateConfig == null) {
                return new AlgoResultDataVO(20010, ResManager.loadKDString("当前提取方案未配置字段映射关系，请先在提取关联设置中配置。", "IeUtils_75_1", "ai-cvp-common"), null);
            }
            TieRelateConfigField tieRelateConfigField = JSON.parseObject(templateConfig.toString(), TieRelateConfigField.class);
            List<Map<String, String>> value = tieRelateConfigField.getValue();
            return new AlgoResultDataVO(0, ResManager.loadKDString("导入成功", "IeUtils_76", "ai-cvp-common"), getDataMap(value, importData, importTableData));
        } else {
            return new AlgoResultDataVO(20010, ResManager.loadKDString("业务对象为空,导入单据失败。", "IeUtils_73", "ai-cvp-common"), null);
        }
    }


    /**
     * 组装回填的内容
     *
     * @param value
     * @param importData
     * @param importTableData
     * @return
     */
    private static Map<String, Object> getDataMap(List<Map<String, String>> value, List<Map<String, TieImportExtractResult>> importData, Map<String, List<Map<String, Object>>> importTableData) {
        // A dot in a key marks a table or entry field. There are four routes. Plain source to
        // plain target goes to `textOcr`. Plain source to dotted target becomes entry rows. Dotted
        // source to plain target takes the first non-null table value into the header. Dotted
        // source to dotted target copies table rows to entry rows.
        Map<String, Object> result = new HashMap<>(16);
        Map<String, String> extractResultMap = rebuildExtractResult(importData);
        Map<String, List<Map<String, Object>>> resultTableMap = rebuildExtractTableResult(importTableData);

        // 预初始化变量，确保后续赋值安全
        Map<String, Object> textOcr = new HashMap<>();
        if (!extractResultMap.isEmpty()) {
            textOcr = handleCommonFields(value, extractResultMap);
        }

        // 先处理 普通字段明细
        Map<String, List<Map<String, Object>>> normalToEntryData = new HashMap<>();
        if (!extractResultMap.isEmpty()) {
            // Only single-value fields feed this step, so an entry gets several rows only when
            // several sources map to the same entry field.
            normalToEntryData = handleNormalToEntry(value, extractResultMap);
        }

        // 再处理 表格明细字段映射
        if (!resultTableMap.isEmpty()) {
            // These values are added after the plain ones, so a table-derived header value
            // replaces a plain one with the same target name.
            Map<String, Object> tableToHeaderData = handleTableToHeader(value, resultTableMap);
            textOcr.putAll(tableToHeaderData);
        }

        Map<String, List<Map<String, Object>>> tableEntryData = new HashMap<>();
        if (!resultTableMap.isEmpty()) {
            tableEntryData = handleBizFields(value, resultTableMap);
        }

        // 合并两个明细数据
        Map<String, List<Map<String, Object>>> tableOcr = mergeNormalAndTableEntry(normalToEntryData, tableEntryData);

        // "textOcr" holds header fields and "tablesOcr" holds entry rows keyed by entry name;
        // these are the two keys the parent form receives.
        result.put("textOcr", textOcr);
        result.put("tablesOcr", tableOcr);
        return result;
    }


    /**
     * Handles only the plain-to-plain mappings. Each mapping map is expected to hold exactly one
     * entry: its key is the extracted field and its value is the target bill field.
     */
    private static Map<String, Object> handleCommonFields(List<Map<String, String>> value, Map<String, String> extractResultMap) {
        Map<String, Object> textOcr = new HashMap<>(16);
        for (Map<String, String> obj : value) {
            String key = obj.keySet().toArray(new String[0])[0];
            if (StringUtils.isEmpty(key)) {
                continue;
            }
            // Dotted sources are table columns; `handleTableToHeader` and `handleBizFields` deal
            // with those.
            if (key.contains(".")) {
                continue;
            }
            String targetField = obj.get(key);
            if (StringUtils.isEmpty(targetField)) {
                continue;
            }
            // Dotted targets are entry fields, which `handleNormalToEntry` fills.
            if (targetField.contains(".")) {
                continue;
            }
            boolean flag = extractResultMap.containsKey(key);
            if (flag) {
                // When two mappings share a target, the later one in the list wins.
                textOcr.put(targetField, extractResultMap.get(key));
            }
        }
        textOcr.remove("");
        return textOcr;
    }

    /**
     * Turns plain extracted values mapped to "entry.field" targets into entry rows. Values sent to
     * the same entry field become successive rows.
     */
    private static Map<String, List<Map<String, Object>>> handleNormalToEntry(List<Map<String, String>> value, Map<String, String> extractResultMap) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        if (value == null || value.isEmpty() || extractResultMap == null || extractResultMap.isEmpty()) {
            return result;
        }

        // 关键：用 Map 按 entryKey 收集所有字段的所有值
        Map<String, Map<String, List<String>>> entryFieldValues = new HashMap<>();

        for (Map<String, String> obj : value) {
            String sourceField = obj.keySet().toArray(new String[0])[0];
            // Only plain sources with dotted targets are handled here; the other combinations
            // belong to the sibling methods.
            if (StringUtils.isEmpty(sourceField) || sourceField.contains(".")) continue;

            String targetField = obj.get(sourceField);
            if (StringUtils.isEmpty(targetField) || !targetField.contains(".")) continue;

            String sourceValue = extractResultMap.get(sourceField);
            if (sourceValue == null) continue;

            // Splits at the first dot: "entry1.qty" gives entry "entry1" and field "qty", while
            // "a.b.c" gives "a" and "b.c".
            int dotIndex = targetField.indexOf('.');
            String entryKey = targetField.substring(0, dotIndex);
            String fieldKey = targetField.substring(dotIndex + 1);

            // Each mapping adds one value, so three sources mapped to "entry1.qty" give that field
            // three values in list order.
            entryFieldValues
                    .computeIfAbsent(entryKey, k -> new HashMap<>())
                    .computeIfAbsent(fieldKey, k -> new ArrayList<>())
                    .add(sourceValue);
        }

        // 对每个 entryKey，按最大行数组装多行数据
        for (Map.Entry<String, Map<String, List<String>>> entry : entryFieldValues.entrySet()) {
            String entryKey = entry.getKey();
            Map<String, List<String>> fieldValues = entry.getValue();

            // 找出该分录下所有字段中的最大值数量
            int maxRows = fieldValues.values().stream().mapToInt(List::size).max().orElse(0);

            List<Map<String, Object>> rows = new ArrayList<>(16);
            // For example, qty with [1,2,3] and price with [9] gives 3 rows, and price repeats 9
            // on each. Row keys keep the full "entry.field" form.
            for (int i = 0; i < maxRows; i++) {
                Map<String, Object> row = new HashMap<>(16);
                for (Map.Entry<String, List<String>> fieldEntry : fieldValues.entrySet()) {
                    String fieldKey = fieldEntry.getKey();
                    List<String> values = fieldEntry.getValue();
                    // 值不足的行用最后一个值补齐
                    String val = i < values.size() ? values.get(i) : values.get(values.size() - 1);
                    row.put(entryKey + "." + fieldKey, val);
                }
                rows.add(row);
            }
            // An entry whose fields are all present always has at least one value, so rows are
            // empty only when no mapping matched.
            if (!rows.isEmpty()) {
                result.put(entryKey, rows);
            }
        }
        return result;
    }

    /**
     * Joins the two entry sources key by key, pairing rows by index. With 2 table rows and 3 plain
     * rows the result has 3 rows, and row 2 holds only plain values.
     */
    private static Map<String, List<Map<String, Object>>> mergeNormalAndTableEntry(
            Map<String, List<Map<String, Object>>> normalEntryData,
            Map<String, List<Map<String, Object>>> tableEntryData) {

        Map<String, List<Map<String, Object>>> merged = new HashMap<>(16);

        if ((normalEntryData == null || normalEntryData.isEmpty()) &&
                (tableEntryData == null || tableEntryData.isEmpty())) {
            return merged;
        }

        // 收集所有 entryKey
        Set<String> allEntries = new HashSet<>();
        // Null inputs are treated as empty so that either side alone still produces rows.
        if (normalEntryData != null) allEntries.addAll(normalEntryData.keySet());
        if (tableEntryData != null) allEntries.addAll(tableEntryData.keySet());

        for (String entryKey : allEntries) {
            List<Map<String, Object>> normalRows = normalEntryData != null ?
                    normalEntryData.getOrDefault(entryKey, Collections.emptyList()) : Collections.emptyList();
            List<Map<String, Object>> tableRows = tableEntryData != null ?
                    tableEntryData.getOrDefault(entryKey, Collections.emptyList()) : Collections.emptyList();

            // 按索引合并行
            int maxSize = Math.max(normalRows.size(), tableRows.size());
            // An entry with no rows on either side gets no key in the result.
            if (maxSize == 0) continue;

            List<Map<String, Object>> mergedRows = new ArrayList<>(16);

            for (int i = 0; i < maxSize; i++) {
                Map<String, Object> row = new HashMap<>();

                // 先放表格明细字段
                if (i < tableRows.size()) {
                    row.putAll(tableRows.get(i));
                }

                // 再放普通字段明细
                if (i < normalRows.size()) {
                    row.putAll(normalRows.get(i)); // 这里会覆盖表格中同名字段
                }

                mergedRows.add(row);
            }

            merged.put(entryKey, mergedRows);
        }

        return merged;
    }

    /**
     * For every table row, applies each dotted-to-dotted mapping and copies the cell under
     * "table.col" to "entry.field". Rows with no match stay as empty maps so that row indexes stay
     * aligned. Because `rebuildExtractTableResult` prefixes cells with their table key, only this
     * table's columns can match.
     */
    private static Map<String, List<Map<String, Object>>> handleBizFields(List<Map<String, String>> value, Map<String, List<Map<String, Object>>> tableResult) {
        Map<String, List<Map<String, Object>>> tables = new HashMap<>(16);
        if (tableResult == null || tableResult.isEmpty()) {
            return tables;
        }
        if (value == null || value.isEmpty()) {
            return tables;
        }
        tableResult.forEach((k, v) -> {
            List<Map<String, Object>> valueList = new ArrayList<>();
            v.forEach(m -> {
                Map<String, Object> mappedRow = new HashMap<>(); // 每行一个 map
                value.forEach(map -> {
                    Set<Map.Entry<String, String>> entries = map.entrySet();
                    entries.forEach(ent -> {
                        String key = ent.getKey();
                        String value11 = ent.getValue();
                        // Returning inside the lambda skips to the next mapping entry, acting as a
                        // continue.
                        if (!key.contains(".")) {
                            return;
                        }
                        if (StringUtils.isEmpty(value11)) {
                            return;
                        }
                        if (value11.contains(".")) {
                            // Null cells are not copied, so a blank cell leaves the target field
                            // absent in that row rather than set to null.
                            if (m.get(key) != null) {
                                mappedRow.put(value11, m.get(key)); // 只存当前行的字段
                            }
                        }
                    });
                });
                valueList.add(mappedRow); // 每行独立添加
            });

            // A table where no row matched any mapping adds nothing to the result.
            boolean hasData = valueList.stream().anyMatch(row -> !row.isEmpty());


            if (hasData) {
                // 提取目标分录 key（从 mappedRow 的 keys 中找 entry key）
                String targetEntryKey = resolveTargetEntryKey(valueList);
                String actualKey = targetEntryKey != null ? targetEntryKey : k; // 优先用映射后的 key

                // Two tables that map into the same entry are combined row by row through
                // `mergeEntryRows`.
                if (tables.containsKey(actualKey)) {
                    tables.put(actualKey, mergeEntryRows(tables.get(actualKey), valueList));
                } else {
                    tables.put(actualKey, valueList);
                }
            }
        });
        return tables;
    }



    /**
     * Handles table-column sources mapped to plain header targets, taking one value per mapping
     * from the table's rows.
     */
    private static Map<String, Object> handleTableToHeader(List<Map<String, String>> value, Map<String, List<Map<String, Object>>> tableResult) {
        Map<String, Object> result = new HashMap<>(16);
        if (value == null || value.isEmpty() || tableResult == null || tableResult.isEmpty()) {
            return result;
        }

        // Table rows carry prefixed keys. For example, rows
        // [{"goodstablist1.docucode":null},{"goodstablist1.docucode":"A1"}] put "A1" into doccode.
        for (Map<String, String> mapping : value) {
            String sourceField = mapping.keySet().toArray(new String[0])[0]; // 如 "goodstablist1.docucode"
            if (StringUtils.isEmpty(sourceField) || !sourceField.contains(".")) {
                continue;
            }

            String targetField = mapping.get(sourceField); // 如 "doccode"

            if (StringUtils.isEmpty(targetField) || targetField.contains(".")) {
                continue; // 只处理表格 → 单头字段（目标字段无点）
            }

            // The table key is the text before the first dot of the source field; a table absent
            // from the import is skipped.
            String tableKey = sourceField.substring(0, sourceField.indexOf('.')); // "goodstablist1"
            List<Map<String, Object>> rows = tableResult.get(tableKey);
            if (rows == null || rows.isEmpty()) {
                continue;
            }

            // 取表格中第一个非空的字段值
            for (Map<String, Object> row : rows) {
                Object val = row.get(sourceField); // 注意：row 里的 key 带表格前缀
                if (val != null) {
                    result.put(targetField, val);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Scans the rows in order and returns the text before the first dot of the first dotted key.
     * For example "entry1.qty" yields "entry1". It returns null when no key has a dot.
     */
    private static String resolveTargetEntryKey(List<Map<String, Object>> valueList) {
        for (Map<String, Object> row : valueList) {
            for (String fieldKey : row.keySet()) {
                if (fieldKey.contains(".")) {
                    return fieldKey.substring(0, fieldKey.indexOf("."));
                }
            }
        }
        return null;
    }

    /**
     * For example, existing rows [r0,r1] and new rows [n0] give [r0+n0, r1]. Where keys clash, the
     * new row's value replaces the existing one.
     */
    private static List<Map<String, Object>> mergeEntryRows(List<Map<String, Object>> existingRows, List<Map<String, Object>> newRows) {
        // 按行索引逐行合并
        int maxSize = Math.max(existingRows.size(), newRows.size());
        List<Map<String, Object>> merged = new ArrayList<>(16);
        for (int i = 0; i < maxSize; i++) {
            Map<String, Object> row = new HashMap<>();
            if (i < existingRows.size()) {
                row.putAll(existingRows.get(i));
            }
            if (i < newRows.size()) {
                row.putAll(newRows.get(i));
            }
            merged.add(row);
        }
        return merged;
    }

    /**
     * Prefixes every cell key with its table key, so {"tab1":[{"col":"v"}]} becomes
     * {"tab1":[{"tab1.col":"v"}]}. These keys match dotted source fields in the relate config. A
     * table with no rows keeps its key with an empty list.
     */
    private static Map<String, List<Map<String, Object>>> rebuildExtractTableResult(Map<String, List<Map<String, Object>>> importTableData) {
        Map<String, List<Map<String, Object>>> table = new HashMap<>();
        if (importTableData == null || importTableData.isEmpty()) {
            return table;
        }
        importTableData.forEach((key, value) -> {
            List<Map<String, Object>> allRows = new ArrayList<>();
            if (!value.isEmpty()) {
                value.forEach(v -> {
                    Set<Map.Entry<String, Object>> entries = v.entrySet();
                    Map<String, Object> rowMap = new HashMap<>();
                    entries.forEach(en -> {
                        String key1 = en.getKey();
                        Object value1 = en.getValue();
                        rowMap.put(key.concat(".").concat(key1), value1);
                    });
                    allRows.add(rowMap);
                });
            }
            table.put(key, allRows);
        });
        return table;
    }

    /**
     * Flattens the list of one-field maps into a single field-to-value map, keeping only
     * `TieImportExtractResult.getValue()`. When a field name repeats, the last occurrence wins.
     */
    private static Map<String, String> rebuildExtractResult(List<Map<String, TieImportExtractResult>> importData) {
        Map<String, String> map = new HashMap<>();
        if (importData == null || importData.isEmpty()) {
            return map;
        }
        importData.forEach(m -> {
            Set<Map.Entry<String, TieImportExtractResult>> entries = m.entrySet();
            entries.forEach(e -> {
                TieImportExtractResult value = e.getValue();
                map.put(e.getKey(), value.getValue());
            });
        });
        return map;
    }


    /**
     * 查询提取关联设置
     *
     * @param pkValue
     * @return
     */
    private static DynamicObject queryRelateConfig(Object pkValue) {
        // Returns the relate-config row for one business object, or null when none exists.
        QFilter filter = new QFilter("businessobj", "=", pkValue);
        QFilter[] filters = {filter};
        String selectFields = "id,relateconfig";
        return BusinessDataServiceHelper.loadSingle("cvp_ie_relateconfig", selectFields, filters);
    }

    /**
     * 查询历史记录
     *
     * @param taskId
     * @return
     */
    private static DynamicObject queryHistory(String taskId) {
        // Loads only the business object and plan references that `setAlgoResultData` needs.
        QFilter filter = new QFilter("taskid", "=", taskId);
        QFilter[] filters = {filter};
        String selectFields = "id,businessobj,iemould";
        return BusinessDataServiceHelper.loadSingle("cvp_ie_history", selectFields, filters);
    }


    /**
     * 保存校验
     *
     * @param saveResultVO
     */
    private static String validParam(TieImportExtractVO saveResultVO) {
        // A non-empty return value is a localized message; callers test for emptiness rather than
        // for null.
        String taskId = saveResultVO.getTaskId();
        Object updateData = saveResultVO.getUpdateData();
        saveResultVO.getImportData();
        saveResultVO.getImportTableData();
        if (StringUtils.isEmpty(taskId) || Objects.isNull(updateData)) {
            return ResManager.loadKDString("必要参数为空，请联系管理员处理。", "IeUtils_65", "ai-cvp-common");
        }
        return "";
    }


    /**
     * Returns true only when a history row with the given task id was found and saved.
     * `importDataToBusinessBill` relies on this before mapping.
     */
    private static boolean saveExtractUpdateData(IFormView view, String args) {
        if (StringUtils.isEmpty(args)) {
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
            return false;
        }
        //{"taskId":"提取任务ID","updateData":"需要更新的数据"}
        TieSaveExtractResultVO saveResultVO = JSON.parseObject(args, TieSaveExtractResultVO.class);
        // A null parse result or a blank task id falls through to the common failure message at
        // the end.
        if (saveResultVO == null || StringUtils.isEmpty(saveResultVO.getTaskId())) {
            logger.info("待保存的对象为空，保存失败。");
        } else {
            String taskId = saveResultVO.getTaskId();
            Object updateData = saveResultVO.getUpdateData();
            QFilter taskFilter = new QFilter("taskid", "=", taskId);
            DynamicObject extractObj = BusinessDataServiceHelper.loadSingle("cvp_ie_history", "id,taskid,isupdate,updatedata", new QFilter[]{taskFilter});
            if (extractObj != null) {
                // The read path in `queryHistoryByLocalDb` applies stored edits only when this
                // flag is true.
                extractObj.set("isupdate", Boolean.TRUE);
                // The edits are stored through `CommonUtil.encryptString` and read back through
                // `CommonUtil.decodeString`. A null `updateData` is stored as the text "null".
                extractObj.set("updatedata", CommonUtil.encryptString(String.valueOf(updateData)));
                //保存数据
                SaveServiceHelper.save(new DynamicObject[]{extractObj});
                view.showSuccessNotification(ResManager.loadKDString("保存成功", "IeUtils_77", "ai-cvp-common"));
                return true;
            } else {
                logger.info("不存在该历史记录，请核实后重试。");
            }
        }
        // Reached when args held no usable task id or no history row matched; both cases show the
        // same tip and end busy loading.
        view.showTipNotification(ResManager.loadKDString("保存失败", "IeUtils_78", "ai-cvp-common"));
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
        return false;
    }

    /**
     * 进行文本识别
     *
     * @param view
     * @param args
     * @throws Exception
     */
    private static void recognize(IFormView view, String args) throws Exception {
        if (StringUtils.isEmpty(args)) {
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
            return;
        }
        //{"shapeId":"对应OCR识别框ID,方便前端画图操作","pageNo":"传入框所在的页码","request_data":"base64数据"}
        IeRecognizeVO ieRecognizeVO = JSON.parseObject(args, IeRecognizeVO.class);
        // Only a PNG data-URL prefix is stripped; any other prefix is sent as it stands.
        String requestData = ieRecognizeVO.getRequestData().replaceAll("data:image/png;base64,", "");
        if (StringUtils.isNotEmpty(requestData)) {
            // The image is sent as a single form-encoded field "imageBase64" in UTF-8.
            List<NameValuePair> list = new ArrayList<>(4);
            list.add(new BasicNameValuePair("imageBase64", requestData));
            HttpEntity httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/template/textRecognize", httpEntity);
            logger.info("TIE 信息提取 - 接口:/template/textRecognize - traceId: " + RequestContext.get().getTraceId());
            Map<String, Object> obj = JSON.parseObject(resultStr);
            // The response must carry a numeric `errorCode`; a missing one makes this unboxing
            // throw into `customOperate`'s catch.
            int errorCode = (int) obj.get("errorCode");
            if (0 == errorCode) {
                String data = obj.get("data").toString();
                // The shape id and page number are echoed back so that the front end can attach
                // the recognized text to the box it came from.
                IeRecognizeVO recognizeVO = new IeRecognizeVO(ieRecognizeVO.getShapeId(), ieRecognizeVO.getPageNum(), "", data);
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "recognize", recognizeVO);
            } else {
                // On a service error only the service's description is shown; "ieBreakOff" is not
                // set on this path.
                String description = (String) obj.get("description");
                view.showTipNotification(description);
            }
        }
    }

    private static void delHistory(IFormView view, long delFid) {
        // The result object, success or not, is posted on the "ie_delhistory_task" key.
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ie_delhistory_task", doDelHistory(delFid));
    }

    /**
     * 删除提取历史数据
     *
     * @param delFid
     */
    public static TieCustomOpResult doDelHistory(long delFid) {
        // Deletes one history row and its files unless the task is still running. Running tasks
        // are refused with code -1, as are unknown ids.
        TieCustomOpResult tieCustomOpResult;
        QFilter historyFilter = new QFilter("id", "=", delFid);
        DynamicObject historyObj = getTaskInfoByFilters(new QFilter[]{historyFilter});
        String traceId = RequestContext.get().getTraceId();
        if (historyObj != null) {
            String status = historyObj.getString("extractstatus");
            // Unlike `cancelTask`, this status check ignores case.
            if ("running".equalsIgnoreCase(status)) {
                String message = ResManager.loadKDString("文档信息提取任务进行中，不可删除。", "IeUtils_25", "ai-cvp-plugin");
                tieCustomOpResult = new TieCustomOpResult(false, -1, message, traceId);
            } else {
                String docPath = historyObj.getString("billdocpath");
                String taskId = historyObj.getString("taskid");
                logger.info(String.format("TIE 文档信息提取，清理附件 任务ID:%s ,文档:%s ,", taskId, docPath));
                FileService fs = FileServiceFactory.getAttachmentFileService();
                // The history row is deleted first, then the source attachment, then the page
                // images. Any exception marks the new transaction for rollback and is rethrown to
                // the caller.
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        int delete = DeleteServiceHelper.delete("cvp_ie_history", new QFilter[]{historyFilter});
                        logger.info("TIE 历史记录删除结果：{}条记录被删除，taskId:{}", delete, taskId);
                        //清除服务器上的附件文档
                        fs.delete(docPath);
                        logger.info("TIE 删除提取文档完成");
                        //清除相关提取图片文件
                        delImages(taskId);
                    } catch (Exception e) {
                        h.markRollback();
                        throw e;
                    }
                }
                // The success result is built only after the transaction block finishes without an
                // exception.
                String message = ResManager.loadKDString("任务删除成功。", "IeUtils_26", "ai-cvp-plugin");
                tieCustomOpResult = new TieCustomOpResult(true, 0, message, traceId);
            }
        } else {
            String message = ResManager.loadKDString("该任务不存在，请确定该提取任务是否已被清理", "IeUtils_27", "ai-cvp-plugin");
            tieCustomOpResult = new TieCustomOpResult(false, -1, message, traceId);
        }
        return tieCustomOpResult;
    }

    /**
     * 清理提取的图片
     *
     * @param taskId
     */
    private static void delImages(String taskId) {
        // Image paths come from `cvp_tda_task_image` rows with the same task id; each non-empty
        // path is deleted from the image file service.
        String selectFile = "imageid,taskid,imagepath";
        QFilter filter = new QFilter("taskid", "=", taskId);
        DynamicObjectCollection objCol = QueryServiceHelper.query("cvp_tda_task_image", selectFile, new QFilter[]{filter});
        FileService ifs = FileServiceFactory.getImageFileService();
        logger.info("TIE 文档信息提取，开始清理提取图片 taskId:{}", taskId);
        if (objCol != null && !objCol.isEmpty()) {
            int size = objCol.size();
            objCol.forEach(image -> {
                String imagePath = image.getString("imagepath");
                if (!StringUtils.isEmpty(imagePath)) {
                    ifs.delete(imagePath);
                }
            });
            logger.info("TIE 文档信息提取，清理提取图片结束 taskId:{},size:{}", taskId, size);
        }
    }

    /**
     * 返回符合条件的一个提取任务详情
     *
     * @param fid
     */
    private static void retOneHistory(IFormView view, long fid) {
        //任务是否存在
        TieExtractData extractData = getHistory(fid);
        // `getHistory` returns null for both missing and cancelled tasks, so a cancelled task is
        // reported here as not existing.
        if (extractData != null) {
            TieViewResult viewResult = new TieViewResult(extractData.getTaskId(), extractData.getStatus(), extractData.getProgress(), extractData);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ie_show_task", viewResult);
        } else {
            String message = ResManager.loadKDString("该任务不存在或已取消，请确定该任务状态后再试。", "IeUtils_28", "ai-cvp-plugin");
            logger.info(String.format("视觉识别服务-差异分析，%s", message));
            view.showTipNotification(message);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
        }
    }

    /**
     * 查询符合条件的任务
     *
     * @param fid
     * @return
     */
    private static TieExtractData getHistory(long fid) {
        // Uses the shared field list of `getTaskInfoByFilters`, so the returned object has
        // everything `queryHistoryByLocalDb` reads.
        QFilter historyFilter = new QFilter("id", "=", fid);
        DynamicObject historyObj = getTaskInfoByFilters(new QFilter[]{historyFilter});
        TieExtractData extractData = null;
        //cancel 的状态是去掉之后看作未提取过
        if (historyObj != null && !"cancel".equalsIgnoreCase(historyObj.getString("extractstatus"))) {
            extractData = queryHistoryByLocalDb(historyObj);
        }
        return extractData;
    }

    /**
     * 查询历史消息记录
     *
     * @param view ie
     * @param billid 单据ID
     */
    private static void retHistoryList(IFormView view, long billid) {
        // The list is posted even when empty, so the front end always gets an answer.
        List<TieHistory> tieHistories = getHistoryList(billid);
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ie_history_task", tieHistories);
    }

    private static List<TieHistory> getHistoryList(long billid) {
        // The "iemould.name" and "creator" references are loaded so each entry can show the plan
        // and user names.
        String selectField = "billno,busbillno,busbillname,billdoc,billdocpath,billcreatedate,billenddate,extractstatus,extractpages,billieresult,taskid,billid,iemould,iemould.name,businessobj,updatedata,isupdate,\n" +
                "creator,progressinfo,totalpage";
        QFilter filter = new QFilter("billid", "=", billid);
        String orderBy = "billcreatedate desc";
        // Sorted by creation date descending, so the newest task comes first.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("cvp_ie_history", selectField, new QFilter[]{filter}, orderBy);
        if (tasks != null && tasks.length > 0) {
            return Arrays.stream(tasks).map(t -> {
                String mouldName = "";
                // The referenced plan or user may have been deleted; a failed read is logged and
                // leaves the name as an empty string.
                try {
                    DynamicObject iemould = t.getDynamicObject("iemould");
                    if (iemould != null) {
                        mouldName = iemould.getString("name");
                    }
                } catch (Exception e) {
                    logger.error("模板已被删除", e);
                }
                String createName = "";
                try {
                    DynamicObject creator = t.getDynamicObject("creator");
                    if (creator != null) {
                        createName = creator.getString("name");
                    }
                } catch (Exception e) {
                    logger.error("用户已被删除", e);
                }
                // A missing create or end date is sent as 0 instead of an epoch-millisecond value.
                return new TieHistory(String.valueOf(t.getPkValue()), t.getString("billdoc"),
                        mouldName, t.getDate("billcreatedate") != null ? t.getDate("billcreatedate").getTime() : 0,
                        t.getDate("billenddate") != null ? t.getDate("billenddate").getTime() : 0, t.getString("extractpages"),
                        t.getString("extractstatus"), createName, t.getString("progressinfo"), t.getInt("totalpage"));
            }).collect(Collectors.toList());
        }
        // No matching tasks gives an immutable empty list.
        return Collections.emptyList();
    }

    /**
     * 调用提取结果回列表检查提取结果
     *
     * @param view ie
     * @param args 任务ID{"taskId":"864057df-e4c6-4c0a-8e40-23a4bc57bae6_gat_billdocpull_a75f1788f1bb4c0f00ad5ac61f3ca47f"}
     * @throws Exception e
     */
    private static void pollingResult(IFormView view, String args) throws Exception {
        // The operate type is read only for the log line.
        String operateType = (String) view.getFormShowParameter().getCustomParam("ie_operate_type");
        // args must be a JSON object holding "taskId"; the id is passed on as it stands.
        JSONObject objMap = JSON.parseObject(args);
        String taskId = (String) objMap.get("taskId");
        logger.info(String.format("IE 查询文档信息提取任务，任务ID：%s , 业务操作类型：%s ，traceId：%s", taskId, operateType, RequestContext.get().getTraceId()));
        // When no row matches, this returns an "error"-status object instead of null.
        TieExtractData extractData = queryTieBillResult(taskId);
        TieViewResult viewResult = new TieViewResult(extractData.getTaskId(), extractData.getStatus(), extractData.getProgress(), extractData);
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "polling", viewResult);
    }

    /**
     * 调用提取结果回列表检查提取结果，用于轮询或脚本返回
     *
     * @param taskId 任务ID
     * @return TieExtractData
     */
    public static TieExtractData queryTieBillResult(String taskId) {
        // Public entry for polling and scripts. It returns the same structure as the control's
        // polling, or an "error" object carrying the current trace id when the task id is unknown.
        QFilter historyFilter = new QFilter("taskid", "=", taskId);
        DynamicObject historyObj = getTaskInfoByFilters(new QFilter[]{historyFilter});
        TieExtractData extractData;
        if (historyObj != null) {
            extractData = queryHistoryByLocalDb(historyObj);
        } else {
            extractData = new TieExtractData(RequestContext.get().getTraceId(), taskId, "error", ResManager.loadKDString("查询失败，不存在该记录。", "IeUtils_79", "ai-cvp-common"));
        }
        return extractData;
    }


    /**
     * 借助本地保存历史任务，返回大模型任务id等信息
     *
     * @param history
     * @return
     */
    private static IeLLMExtractResultVO getLLMCieTaskInfoByFilters(DynamicObject history) {
        // Finds the LLM part of a single-plan result for the five LLM-related extraction types;
        // other types return null.
        String tieType = history.getString("tietype");
        String llmTaskId = history.getString("llmtaskid");
        String integratedLlmResult = history.getString("integratedllmresult_tag");
        // An empty `tietype` is read as `COMMON_EXTRACT`, which reaches the default branch and
        // returns null. A non-numeric value throws in `parseInt`.
        if (StringUtils.isEmpty(tieType)) {
            tieType = IeExtractTypeEnum.COMMON_EXTRACT.getExtractType() + "";
        }
        IeExtractTypeEnum typeEnum = IeExtractTypeEnum.getTypeEnum(Integer.parseInt(tieType));

        if (typeEnum != null) {
            // The source is chosen in this order: first the integrated result stored on the
            // history row, then the LLM history row found by `llmtaskid` (only when its status is
            // "success"), and otherwise empty maps when no LLM task id exists. A missing or
            // unfinished LLM row ends in `break` and returns null.
            switch (typeEnum) {
                case LLM_EXTRACT:
                case COMMON_AND_LLM_EXTRACT:
                case COMMON_AND_VLLM_EXTRACT:
                case COMMON_TABLE_EXTRACT:
                case COMMON_SPLIT:
                    //大模型提取，或者通用+大模型
                    if (StringUtils.isNotBlank(integratedLlmResult)){
                        return JSON.parseObject(integratedLlmResult, IeLLMExtractResultVO.class);
                    }else if (StringUtils.isNotEmpty(llmTaskId)) {
                        //根据taskid查询大模型任务，并返回结果
                        QFilter qFilter = new QFilter("llmtaskid", "=", llmTaskId);//大模型任务id
                        DynamicObject llmTaskObj = BusinessDataServiceHelper.loadSingle("cvp_ie_llm_history", "id,extractstatus,llmresult_tag", new QFilter[]{qFilter});
                        if (llmTaskObj != null) {
                            if ("success".equals(llmTaskObj.getString("extractstatus"))) {
                                String llmresultTag = llmTaskObj.getString("llmresult_tag");
                                return JSON.parseObject(llmresultTag, IeLLMExtractResultVO.class);
                            }
                        }
                    }else {
                        IeLLMExtractResultVO ieLLMExtractResultVO = new IeLLMExtractResultVO();
                        ieLLMExtractResultVO.setLlmTableInfo(new HashMap<>());
                        ieLLMExtractResultVO.setLlmInfo(new HashMap<>());
                        return ieLLMExtractResultVO;
                    }
                    break;
                default:
                    logger.info("非大模型任务，不查询大模型结果。");
            }
        }
        return null;
    }


    /**
     * 只做已创建展示用
     *
     * @param plan
     * @param extractData
     */
    private static void setExtractSequence(DynamicObject plan, TieExtractData extractData) {
        // The overload passes no history row, so the LLM order is always rebuilt from the plan's
        // current entries.
        setExtractSequence(plan, extractData, null);
    }

    /**
     * 只做已创建展示用
     *
     * @param plan
     * @param extractData
     */
    private static void setExtractSequence(DynamicObject plan, TieExtractData extractData, DynamicObject historyObj) {
        // Reloads the full plan by primary key, because the reference on the history row does not
        // carry the extraction flags or entries.
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle(plan.getPkValue(), "cvp_ie_mouldplan");
        boolean commonextract = planObj.getBoolean("commonextract");
        boolean usellmextract = planObj.getBoolean("usellmextract");
        // The common-extraction order is every enabled, audited `cvp_ie_extract_common` record,
        // oldest first; it does not depend on the plan.
        if (commonextract) {
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter statusFilter = new QFilter("status", "=", "C");
            String selectField = "id,extractfield,extractnum,fieldtype,tabnum,tabname,createtime";
            String orderBy = "createtime asc";
            DynamicObject[] objCol = BusinessDataServiceHelper.load("cvp_ie_extract_common", selectField, new QFilter[]{enableFilter, statusFilter}, orderBy);
            if (objCol != null && objCol.length > 0) {
                List<ExtractSeq> extractSeqs = Arrays.stream(objCol).map(obj -> {
                    String extractfield = obj.getString("extractfield");
                    String extractnum = obj.getString("extractnum");
                    DynamicObject ftypeObj = obj.getDynamicObject("fieldtype");
                    String tabnum = obj.getString("tabnum");
                    String tabname = obj.getString("tabname");
                    ExtractSeq extractSeq = new ExtractSeq();
                    extractSeq.setFieldType(ftypeObj.getString("types"));
                    extractSeq.setTypeName(ftypeObj.getString("name"));
                    extractSeq.setExtractNum(extractnum);
                    //是否是表格框
                    boolean tableFlag = StringUtils.isNotEmpty(tabnum) && StringUtils.isNotEmpty(tabname);
                    extractSeq.setTableFlag(tableFlag);
                    if (tableFlag) {
                        // Table fields get a "table.field" name, the same form the relate config
                        // uses for table sources.
                        extractSeq.setExtractFieldName(tabname.concat(".").concat(extractfield));
                        extractSeq.setTableName(tabname);
                        extractSeq.setTableNum(tabnum);
                    } else {
                        extractSeq.setExtractFieldName(extractfield);
                        extractSeq.setTableName("");
                        extractSeq.setTableNum("");
                    }
                    return extractSeq;
                }).collect(Collectors.toList());
                extractData.setExtractSeq(extractSeqs);
            }
        }

        if (usellmextract) {

            // A snapshot saved on the history row when the task was created
            // (`iemould_llm_info_tag`) wins over the plan's current entries. Editing the plan
            // therefore does not reorder fields of older tasks.
            String llmInfo =historyObj!=null?historyObj.getString("iemould_llm_info_tag"):null;

            if (StringUtils.isNotBlank(llmInfo)) {
                // The snapshot is read back as a raw `List`, so its elements are whatever the JSON
                // deserializer builds, not `ExtractSeq` instances.
                extractData.setLlmSeq(SerializationUtils.fromJsonString(llmInfo, List.class));
            } else {
                extractData.setLlmSeq(setLLSeq(planObj));
            }
        }
    }




	/**
	 * Builds one `ExtractSeq` per LLM entry row, in row order. A row counts as a table field only
	 * when both its table number and its table name are set.
	 */
	private static List<ExtractSeq> setLLSeq(DynamicObject planObj) {
		DynamicObjectCollection llmentryentity = planObj.getDynamicObjectCollection("llmentryentity");
		return llmentryentity.stream().map(entry -> {
			String llmtabnum = entry.getString("llmtabnum");
			String llmextractnum = entry.getString("llmextractnum");
			String llmtabname = entry.getString("llmtabname");
			String llmextractfield = entry.getString("llmextractfield");
			DynamicObject llmfieldtype = entry.getDynamicObject("llmfieldtype");
			ExtractSeq extractSeq = new ExtractSeq();
			extractSeq.setFieldType(llmfieldtype.getString("types"));
			extractSeq.setTypeName(llmfieldtype.getString("name"));
			extractSeq.setExtractNum(llmextractnum);
			boolean tableFlag = StringUtils.isNotEmpty(llmtabnum) && StringUtils.isNotEmpty(llmtabname);
			extractSeq.setTableFlag(tableFlag);
			if (tableFlag) {
				// 把表名加上 例如：bill.tin
				extractSeq.setExtractFieldName(llmtabname.concat(".").concat(llmextractfield));
				extractSeq.setTableName(llmtabname);
				extractSeq.setTableNum(llmtabnum);
			} else {
				extractSeq.setExtractFieldName(llmextractfield);
				extractSeq.setTableName("");
				extractSeq.setTableNum("");
			}
			return extractSeq;
		}).collect(Collectors.toList());
	}

	/**
	 * 通过本地数据库获取历史数据的抽取结果
	 *
	 * @param historyObj 历史数据obj
	 * @return 抽取结果
	 */
	private static TieExtractData queryHistoryByLocalDb(DynamicObject historyObj) {
		// Builds the view object for one history row according to its status. Running and unknown
		// statuses carry progress only. Error and cancel carry progress and the file. Success
		// parses the stored result and adds LLM data, edits, image URLs and field order.
		String extractResult = CommonUtil.decodeString(historyObj.getString("billieresult"));// 需要解码
		String extractStatus = historyObj.getString("extractstatus");
		String taskId = historyObj.getString("taskid");
		Date endDate = historyObj.getDate("billenddate");
		Object updateData = CommonUtil.decodeString(String.valueOf(historyObj.get("updatedata")));
		boolean isUpdate = historyObj.getBoolean("isupdate");
		String docName = historyObj.getString("billdoc");
		// The stored path is turned into an account-scoped URL so the front end can preview the
		// source file.
		String docpath = CommonUtil.getAccountUrl(historyObj.getString("billdocpath"));
		boolean isTest = historyObj.getBoolean("istest");
		DynamicObject businessobj = historyObj.getDynamicObject("businessobj");
		DynamicObject mouldObj = historyObj.getDynamicObject("iemould");
		String progressInfo = historyObj.getString("progressinfo");
		String traceId = RequestContext.get().getTraceId();
		String llmTaskId = historyObj.getString("llmtaskid");

		// 获取子任务实体数据
		DynamicObjectCollection subTasks = historyObj.getDynamicObjectCollection("entryentity_subtask");
		// 多模版集合
		DynamicObjectCollection multiplePlanCol = historyObj.getDynamicObjectCollection("multipleplan");
		TieExtractData tieExtractData = null;
		StartComparisonFile startComparisonFile = new StartComparisonFile(docpath, docName);
		// 根据抽取状态分别设置数据，成功时需要预览地址，未结束时需要进度信息
		if (!Arrays.asList(new String[]{"success", "cancel", "error"}).contains(extractStatus)) {
			extractStatus = "running";
			tieExtractData = new TieExtractData(traceId, taskId, extractStatus, startComparisonFile);
			tieExtractData.setProgress(progressInfo);
		} else if (Arrays.asList(new String[]{"error", "cancel"}).contains(extractStatus)) {
			tieExtractData = new TieExtractData(traceId, taskId, extractStatus, startComparisonFile);
			tieExtractData.setProgress(progressInfo);
		} else {
			// Only the success branch parses `billieresult`, so running or failed tasks never need
			// a decodable result.
			tieExtractData = JSON.parseObject(extractResult, TieExtractData.class);
			tieExtractData.setTraceId(traceId);
			tieExtractData.setEndDate(endDate);
			tieExtractData.setIsUpdate(isUpdate);
			tieExtractData.setFileData(startComparisonFile);
			tieExtractData.setProgress(progressInfo);
			// 判断是否是多模版，如果是多模版。结果需要额外处理
			String isMultiplePlan = historyObj.getString("ismultiple");
			// 查询方案的位置信息开关
			boolean needSite = false;
			// `needsite` comes from the cached full plan. A failed lookup keeps the default of
			// false, which strips position data below.
			if (mouldObj != null) {
				try {
					DynamicObject mouldAllObj = BusinessDataServiceHelper.loadSingleFromCache(mouldObj.getPkValue(), mouldObj.getDynamicObjectType());
					needSite = mouldAllObj.getBoolean("needsite");
				} catch (Exception e) {
					logger.warn("获取方案needsite字段异常，默认不展示位置信息", e);
				}
			}
			// `Boolean.parseBoolean` accepts only "true" (any case); every other value, including
			// null, means a single plan.
			if (Boolean.parseBoolean(isMultiplePlan)) {
				// 多模版结果
				tieExtractData.setIsMultiple(true);
				String integratedLlmResult = historyObj.getString("integratedllmresult_tag");
				if (StringUtils.isNotBlank(integratedLlmResult)) {
					// For multi-plan tasks the integrated tag holds a list of
					// `MultiplePlanResult`. For single-plan tasks the same tag holds one
					// `IeLLMExtractResultVO`, read in `getLLMCieTaskInfoByFilters`.
					tieExtractData.setMultipleResult(JSON.parseArray(integratedLlmResult, MultiplePlanResult.class));
				}
			} else {
				tieExtractData.setIsMultiple(false);
				// 获取大模型结果并设置到抽取结果中
				IeLLMExtractResultVO ieLLMTaskInfoVO = getLLMCieTaskInfoByFilters(historyObj);
				if (ieLLMTaskInfoVO != null) {
					tieExtractData.setLlmInfo(ieLLMTaskInfoVO.getLlmInfo());
					tieExtractData.setLlmTableInfo(ieLLMTaskInfoVO.getLlmTableInfo());
					// 如果开启了位置信息，为LLM结果补充位置信息
					if (needSite) {
						enrichLlmResultPosition(historyObj, ieLLMTaskInfoVO.getLlmInfo(), ieLLMTaskInfoVO.getLlmTableInfo());
					}
				}
			}
			// Without position display, page recognition results and layout data are removed from
			// the response.
			if (!needSite) {
				// 没开启位置信息，直接返回NULL
				tieExtractData.setPageRecResults(null);
				tieExtractData.setLayoutData(null);
			}
			// Saved edits replace the extracted values only when the row is flagged as updated.
			if (isUpdate && !Objects.isNull(updateData)) {
				tieExtractData.setUpdateData(updateData);
			}
			//判定结果是否为刷新后的新结果
			if (StringUtils.isNotEmpty(llmTaskId) || (subTasks != null && !subTasks.isEmpty())) {
				//大模型 和子任务结果直接判定为新数据
				tieExtractData.setIsNew(true);
			} else {
				// For plain extraction a result is "new" when table info exists or `isNewData`
				// finds "indexNew". In that case the document contents list is cleared.
				if (tieExtractData.getTieInfo() != null) {
					// Round-trips through JSON so the info map can be inspected as a `JSONObject`
					// of `JSONArray` values.
					JSONObject tieJSONObject = JSON.parseObject(JSON.toJSONString(tieExtractData.getTieInfo()));
					boolean newFlag = tieExtractData.getTieTableInfo() != null || isNewData(tieJSONObject);
					if (newFlag) {
						tieExtractData.getTieDocContents().clear();
					}
					tieExtractData.setIsNew(newFlag);
				}
			}
			if ("success".equals(extractStatus)) {
				// 非多模版时
				if (!Boolean.parseBoolean(isMultiplePlan)) {
					// 设置完整的图片地址
					setFullUrlToDBData(tieExtractData, taskId, isTest);
					// 设置抽取字段和表格的顺序信息
					setExtractSequenceInBillEx(tieExtractData, businessobj, mouldObj, isTest, historyObj);
				} else {
					// 设置多文件结果的可预览地址
					setPreviewUrl(tieExtractData);
					// 设置多文件的大模型抽取字段顺序
					setMultiplePlanSeq(tieExtractData, multiplePlanCol);
				}


			}
		}
		// LLM layout data is always cleared before the result goes to the front end.
		if (tieExtractData != null) {
			tieExtractData.setLlmLayoutData(null);
		}

		return tieExtractData;
	}

	/**
	 * 为LLM抽取结果补充位置信息
	 *
	 * @param historyObj    历史记录对象
	 * @param llmInfo       大模型结果文本信息
	 * @param llmTableInfo  大模型结果表格信息
	 */
	private static void enrichLlmResultPosition(DynamicObject historyObj,
			Map<String, List<GeneralIEResult.Dict>> llmInfo,
			Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTableInfo) {
		// Any exception is logged as a warning and swallowed, so a position failure never stops
		// the result from being shown.
		try {
			// 获取文件名判断类型
			String docName = historyObj.getString("billdoc");
			boolean isWord = isWordDocument(docName);

			// 获取识别结果(docsite_tag)
			String docsiteTag = CommonUtil.decodeString(historyObj.getString("docsite_tag"));

			// Word documents use only `docsite_tag`. Images and PDFs fall back to the LLM
			// history's layout data when the tag is empty.
			if (isWord) {
				// Word文档：从docsite_tag获取
				if (StringUtils.isNotEmpty(docsiteTag)) {
					List<PageRecResult> pageRecResults = JSON.parseArray(docsiteTag, PageRecResult.class);
					LlmResultPositionEnricher.enrich(llmInfo, llmTableInfo, pageRecResults);
				}
			} else {
				// 图片和PDF：优先从docsite_tag获取PageInfo，如果docsite_tag为空，尝试从layoutData获取
				if (StringUtils.isNotEmpty(docsiteTag)) {
					List<PageRecResult> pageRecResults = JSON.parseArray(docsiteTag, PageRecResult.class);
					LlmResultPositionEnricher.enrich(llmInfo, llmTableInfo, pageRecResults);
				} else {
					// 从layoutData中获取位置信息
					enrichFromLayoutData(historyObj, llmInfo, llmTableInfo);
				}
			}
		} catch (Exception e) {
			logger.warn("LLM结果位置信息填充异常，不影响主流程", e);
		}
	}

	/**
	 * 判断是否为Word文档
	 *
	 * @param docName 文档名称
	 * @return 是否为Word文档
	 */
	private static boolean isWordDocument(String docName) {
		// A name without a dot has no suffix and counts as not being a Word document.
		if (StringUtils.isEmpty(docName) || !docName.contains(".")) {
			return false;
		}
		// For example "Contract.DOCX" gives "docx", which is found in the list.
		String suffix = docName.substring(docName.lastIndexOf(".") + 1).toLowerCase();
		return "doc,docx,wps".contains(suffix);
	}

	/**
	 * 从layoutData中获取位置信息
	 *
	 * @param historyObj    历史记录对象
	 * @param llmInfo       大模型结果文本信息
	 * @param llmTableInfo  大模型结果表格信息
	 */
	private static void enrichFromLayoutData(DynamicObject historyObj,
			Map<String, List<GeneralIEResult.Dict>> llmInfo,
			Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTableInfo) {
		try {
			// 查询关联的LLM历史记录
			QFilter qFilter = new QFilter("iehistory", "=", historyObj.getPkValue().toString());
			DynamicObject llmHistory = BusinessDataServiceHelper.loadSingle(
					"cvp_ie_llm_history",
					"id,layoutdata_tag",
					new QFilter[]{qFilter}
			);

			if (llmHistory != null) {
				String layoutDataTag = llmHistory.getString("layoutdata_tag");
				if (StringUtils.isNotEmpty(layoutDataTag)) {
					// The layout tag is parsed as a list of `DocTotalRecLayoutDataVO`, one element
					// per recognized layout unit.
					List<DocTotalRecLayoutDataVO> layoutDataList = JSON.parseArray(layoutDataTag, DocTotalRecLayoutDataVO.class);
					LlmResultPositionEnricher.enrichFromLayoutData(llmInfo, llmTableInfo, layoutDataList);
				}
			}
		} catch (Exception e) {
			logger.warn("从layoutData获取LLM结果位置信息异常，不影响主流程", e);
		}
	}

	/**
	 * 设置多文件结果的可预览地址
	 */
	private static void setPreviewUrl(TieExtractData tieExtractData) {
		// Replaces each image path in place with a full account-scoped URL.
		if (tieExtractData != null) {
			List<ConversionAlgoInfo> tieImages = tieExtractData.getTieImages();
			if (tieImages != null && !tieImages.isEmpty()) {
				for (ConversionAlgoInfo tieImage : tieImages) {
					String previewUrl = CommonUtil.getAccountUrl(UrlService.getImageFullUrl(tieImage.getImagePath()));
					tieImage.setImagePath(previewUrl);
				}
			}
		}
	}

	/**
	 * 设置多文件大模型的抽取字段顺序
	 */
	private static void setMultiplePlanSeq(TieExtractData tieExtractData, DynamicObjectCollection multiplePlanCol) {
		List<MultiplePlanResult> multipleResult = tieExtractData.getMultipleResult();
		if (multiplePlanCol != null && !multiplePlanCol.isEmpty()) {
			// Plan ids come from the `multipleplan` entries and are loaded together from the
			// cache. Each result then finds its plan by `ieMouldId` parsed as a long.
			List<Long> ids = multiplePlanCol.stream()
					.map(plan -> Long.parseLong(plan.getDynamicObject("fbasedataid").getPkValue().toString()))
					.collect(Collectors.toList());
			Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "cvp_ie_mouldplan");
			for (MultiplePlanResult multiplePlanResult : multipleResult) {
				String ieMouldId = multiplePlanResult.getIeMouldId();
				DynamicObject plan = map.get(Long.parseLong(ieMouldId));
				List<ExtractSeq> extractSeqs = setLLSeq(plan);
				multiplePlanResult.setLlmSeq(extractSeqs);
			}
		}
	}

	/**
	 * 判定结果是不是新数据，有存在indexNew的属性则为新数据。
	 *
	 * @param tieJSONObject
	 * @return boolean
	 */
	private static boolean isNewData(JSONObject tieJSONObject) {
		// Each value is read as a `JSONArray` of `JSONObject`s. The result is true at the first
		// non-empty list whose first element has "indexNew"; for example {"f1":[{"indexNew":0}]}
		// gives true.
		if (tieJSONObject == null) {
			throw new KDBizException(ResManager.loadKDString("信息提取异常，请联系管理员处理。", "IeUtils_80", "ai-cvp-common", new Object[0]));
		} else {
			Set<Map.Entry<String, Object>> entries = tieJSONObject.entrySet();
			if (!entries.isEmpty()) {
				for (Map.Entry<String, Object> entry : entries) {
					if (!((JSONArray) entry.getValue()).isEmpty() && ((JSONObject) ((JSONArray) entry.getValue()).get(0)).get("indexNew") != null) {
						return true;
					}
				}
			}

		}
		return false;
	}

	/**
	 * 设置抽取字段和表格的顺序信息
	 */
	private static void setExtractSequenceInBillEx(TieExtractData tieExtractData, DynamicObject busObj, DynamicObject mouldObj, boolean isTest,
			DynamicObject historyObj) {
		// "cvp_template" is the business number `ieStartTaskWitchCallBack` assigns when none is
		// given, so those tasks and test tasks use the plan's own order.
		logger.info("busObj:{}", (busObj != null ? busObj.getString("number") : ""));
		if (!isTest && busObj != null && !busObj.getString("number").equalsIgnoreCase("cvp_template")) {
			// 业务对象不为空，调用业务相关的展示字段顺序
			// 注意能走到业务相关的字段顺序展示的情况是：非测试，有绑定业务，绑定的业务不是模版业务
			setBizExtractSequence(mouldObj, busObj, tieExtractData);
		} else {
			// 模版业务和测试情况下走模板展示
			setExtractSequence(mouldObj, tieExtractData, historyObj);
		}

	}



	/**
	 * 根据业务关联配置设置抽取字段顺序
	 */
	private static void setBizExtractSequence(DynamicObject mouldObj, DynamicObject busObj, TieExtractData tieExtractData) {
		// Nothing is set when either reference is missing; the result then keeps whatever order it
		// was saved with.
		if (busObj != null && mouldObj != null) {
			// 根据历史记录绑定的业务查询关联配置单据
			QFilter qFilter = new QFilter("businessobj.id", "=", busObj.getPkValue());
			DynamicObject relateObj = BusinessDataServiceHelper.loadSingle("cvp_ie_relateconfig", "id,relateconfig,number",
					new QFilter[]{qFilter});
			// 有些业务没有绑定关联配置单据，所以这里需要做判断
			if (relateObj != null) {
				doSetBizSequence(relateObj, mouldObj, tieExtractData);
			} else {
				// 如果业务没有关联配置，那么默认走模板的展示顺序
				setExtractSequence(mouldObj, tieExtractData);
			}

		}
	}

	/**
	 * Shows only the fields mapped in the relate config. Source keys are matched against the
	 * extract numbers of common and LLM definitions.
	 */
	private static void doSetBizSequence(DynamicObject relateObj, DynamicObject mouldObj, TieExtractData tieExtractData) {
		String relateconfigStr = relateObj.getString("relateconfig");
		JSONObject jsonObject = JSON.parseObject(relateconfigStr);
		Object o = jsonObject.get(mouldObj.getPkValue().toString());// 获取到绑定方案的配置信息
		if (o == null) {
			// 当前方案未配置关联信息，默认走模板的展示顺序
			setExtractSequence(mouldObj, tieExtractData);
			return;
		}
		TieRelateConfigField tieRelateConfigField = JSON.parseObject(o.toString(), TieRelateConfigField.class);
		List<Map<String, String>> value = tieRelateConfigField.getValue();// 获取到对应属性的值，map集合
		// A `HashSet` collapses repeated source keys; the display order is the set's iteration
		// order.
		Set<String> showSequenceList = new HashSet<>();
		if (!value.isEmpty()) {
			// Only mappings with at least one non-empty target contribute their source keys.
			value.stream().filter(vMap -> {
				return vMap.entrySet().stream().anyMatch(entry -> {
					return !StringUtils.isEmpty(entry.getValue());
				});
			}).forEach(vMap -> {
				showSequenceList.addAll(vMap.keySet());
			});
		}
		// When no field is mapped, no sequence is set here at all.
		if (!showSequenceList.isEmpty()) {
			// 存在单据需要进行配置
			DynamicObject planObj = BusinessDataServiceHelper.loadSingle(mouldObj.getPkValue(), "cvp_ie_mouldplan");// 查询方案
			if (planObj != null) {
				boolean commonextract = planObj.getBoolean("commonextract");
				boolean usellmextract = planObj.getBoolean("usellmextract");
				logger.info("历史记录标记：通用提取标记：{}，大模型提取标记：{}", commonextract, usellmextract);

				// The candidate definitions are all enabled, audited common fields (when common
				// extraction is on) plus the plan's LLM entry rows (when LLM extraction is on).
				List<DynamicObject> list = new ArrayList<>();
				if (commonextract) {
					QFilter enableFilter = new QFilter("enable", "=", "1");
					QFilter statusFilter = new QFilter("status", "=", "C");
					DynamicObject[] objCol = BusinessDataServiceHelper.load("cvp_ie_extract_common",
							"id,extractfield,extractnum,fieldtype,tabnum,tabname,createtime", new QFilter[]{enableFilter, statusFilter},
							"createtime asc");
					List<DynamicObject> objList = Arrays.stream(objCol).collect(Collectors.toList());
					list.addAll(objList);
				}
				if (usellmextract) {
					list.addAll(planObj.getDynamicObjectCollection("llmentryentity"));
				}
				List<ExtractSeq> extractSeqs = new ArrayList<>();
				List<ExtractSeq> llmSeqs = new ArrayList<>();
				JSONObject dbObj = new JSONObject();
				// Keys are "tabnum.extractnum" for table fields and "extractnum" for the others.
				// This means the relate config's source keys must use the same extract-number form
				// to match.
				mapKeyAndDynamicObj(dbObj, list);
				showSequenceList.forEach(showSeq -> {
					DynamicObject dObj = (DynamicObject) dbObj.get(showSeq);
					String extractFieldName = "", extractnum = "", tableNum = "", tabName = "";
					DynamicObject ftypeObj = null;
					if (dObj != null) {
						IDataEntityType dataEntityType = dObj.getDataEntityType();
						// 判断是大模型提取字段还是通用提取字段
						if (dataEntityType instanceof EntryType) {
							// 大模型提取字段
							extractFieldName = dObj.getString("llmextractfield");
							extractnum = dObj.getString("llmextractnum");
							ftypeObj = dObj.getDynamicObject("llmfieldtype");
							tableNum = dObj.getString("llmtabnum");
							tabName = dObj.getString("llmtabname");
						} else if (dataEntityType instanceof BasedataEntityType) {
							// 通用提取字段
							extractFieldName = dObj.getString("extractfield");
							extractnum = dObj.getString("extractnum");
							ftypeObj = dObj.getDynamicObject("fieldtype");
							tableNum = dObj.getString("tabnum");
							tabName = dObj.getString("tabname");
						} else {
							throw new KDBizException(new ErrorCode("40000",
									ResManager.loadKDString("字段序列设置异常，请联系管理员。", "IeUtils_31", "ai-cvp-common", new Object[0])), new Object[0]);
						}
						ExtractSeq extractSeq = new ExtractSeq();
						extractSeq.setExtractNum(extractnum);
						extractSeq.setFieldType(ftypeObj.getString("types"));
						extractSeq.setTypeName(ftypeObj.getString("name"));
						boolean tableFlag = StringUtils.isNotEmpty(tableNum) && StringUtils.isNotEmpty(tabName);
						extractSeq.setTableFlag(tableFlag);
						if (tableFlag) {
							// 把表名加上 例如：bill.tin
							extractSeq.setExtractFieldName(tabName.concat(".").concat(extractFieldName));
							extractSeq.setTableNum(tableNum);
							extractSeq.setTableName(tabName);
						} else {
							extractSeq.setExtractFieldName(extractFieldName);
							extractSeq.setTableNum("");
							extractSeq.setTableName("");
						}
						// Definitions without an extract number are dropped. LLM rows are told
						// apart by the entity name "llmentryentity".
						if (StringUtils.isNotEmpty(extractnum)) {
							if (dataEntityType.getName().equals("llmentryentity")) {
								llmSeqs.add(extractSeq);
							} else {
								extractSeqs.add(extractSeq);
							}
						}
					}

				});
				// Each list replaces the result's order only when it is non-empty.
				if (!extractSeqs.isEmpty()) {
					tieExtractData.setExtractSeq(extractSeqs);
				}
				if (!llmSeqs.isEmpty()) {
					tieExtractData.setLlmSeq(llmSeqs);
				}
			}
		}
	}




    /**
     * Fills the given `JSONObject` in place; the return value is null for empty input and is not
     * read by `doSetBizSequence`.
     */
    private static JSONObject mapKeyAndDynamicObj(JSONObject jsonObject, List<DynamicObject> entryentity) {
        if (entryentity == null || entryentity.isEmpty()) {
            return null;
        }
        entryentity.forEach(entry -> {
            IDataEntityType dataEntityType = entry.getDataEntityType();
            String tableNum = "";
            String extractnum = "";
            if (dataEntityType instanceof EntryType) {
                //若为AI提取，需要另外取值
                extractnum = entry.getString("llmextractnum");
                tableNum = entry.getString("llmtabnum");
            } else if (dataEntityType instanceof BasedataEntityType) {
                extractnum = entry.getString("extractnum");
                tableNum = entry.getString("tabnum");
            }
            // For example table number "T1" with extract number "5" gives key "T1.5". Later
            // definitions replace earlier ones under the same key.
            boolean tableFlag = StringUtils.isNotEmpty(tableNum);
            if (tableFlag) {
                jsonObject.put(tableNum.concat(".").concat(extractnum), entry);
            } else {
                jsonObject.put(extractnum, entry);
            }
        });
        return jsonObject;
    }

    /**
     * Page images are read in ascending page order and turned into full account-scoped URLs,
     * together with width, height and page number.
     */
    private static void setFullUrlToDBData(TieExtractData dbExtractData, String taskId,boolean isTest) {
        String selectFile = "imageid,imagepath,imagewidth,imageheight,pagenum";
        String oderBys = "pagenum asc";
        QFilter filter = new QFilter("taskid", "=", taskId);
        DynamicObjectCollection imagesObjCol = QueryServiceHelper.query("cvp_tda_task_image", selectFile, new QFilter[]{filter}, oderBys);
        List<ConversionAlgoInfo> images = imagesObjCol.stream().map(o ->
                new ConversionAlgoInfo(Long.valueOf(o.getLong("imageid")),
                        CommonUtil.getAccountUrl(UrlService.getImageFullUrl(o.getString("imagepath"))),
                        Integer.valueOf(o.getInt("imagewidth")), Integer.valueOf(o.getInt("imageheight")),
                          Integer.valueOf(o.getInt("pagenum")))).collect(Collectors.toList());
        dbExtractData.setTieImages(images);
    }

    private static DynamicObject getTaskInfoByFilters(QFilter[] historyFilters) {
        // `queryHistoryByLocalDb`, `doDelHistory`, `getHistory` and `getLLMCieTaskInfoByFilters`
        // all read from the object this returns, so every field they use is listed here.
        String selectedField = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s"
                , "billieresult"//识别信息
                , "billdoc"//附件
                , "billdocpath"//单据附件链接默认路径
                , "extractstatus"//任务运行状态
                , "taskid"//任务id
                , "billenddate"//运行完成时间
                , "updatedata"//识别日志存储
                , "isupdate"//提取结果是否修改过
                , "businessobj"
                , "iemould"
                , "progressinfo"
                , "tietype"
                , "llmtaskid"
                , "istest"
                , "integratedllmresult_tag"
                , "ismultiple"
                , "multipleplan"
                , "iemould_llm_info_tag"
                , "docsite_tag"
                , "iemould.needsite"

        );
        //子任务id
        String selectedSubTaskField = String.format("%s.%s, %s.%s"
                , "entryentity_subtask"
                , "sub_llmtaskid"
                , "entryentity_subtask"
                , "sub_docstr_tag"
        );
        //拼接两个查询字段为一个字段 关联子分录查询
        String qField = selectedField + "," + selectedSubTaskField;
        // One load returns the header fields and the subtask entry rows together; the filters are
        // expected to match a single history row.
        DynamicObject taskHistoryInfo = BusinessDataServiceHelper.loadSingle("cvp_ie_history", qField, historyFilters);
        return taskHistoryInfo;
    }

    /**
     * 第一步
     * 选择方案并进行提取参数初始化
     * @param view
     * @param args
     */
    private static void startExtract(IFormView view, String args) throws Exception {
        // Test runs skip the relate-config check; normal runs require a relate config for the
        // business object passed in by the caller.
        FormShowParameter showParameter = view.getFormShowParameter();
        //提取任务参数，标识按钮
        String btnType = (String) showParameter.getCustomParam("ie_operate_type");
        //配置测试任务，同单据提取差异不校验提取关联配置
        if ("ie_test_task".equals(btnType)) {
            ieStartTask(view, args, true);
        } else {
            // The business object comes from the form's custom parameters, set by the form that
            // opened this view.
            String billKey = (String) showParameter.getCustomParam("businessobject");
            QFilter filter = new QFilter("businessobj", "=", billKey);
            DynamicObject relateConfigObj = BusinessDataServiceHelper.loadSingleFromCache("cvp_ie_relateconfig", new QFilter[]{filter});
            if (relateConfigObj != null) {
                //发起提取任务
                ieStartTask(view, args, false);
            } else {
                view.showTipNotification(ResManager.loadKDString("该业务对象未做提取关联设置，请先设置。", "IeUtils_81", "ai-cvp-common", new Object[0]));
                //取消busyloading
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
            }
        }
    }

    /*
     * 信息提取微服务直接调用API
     */
    public static String ieStartTaskWitchCallBack(String url, String pageListStr, String planNumber, String businessObj, String billId, String invokeType, Map<String, String> callBackMap, boolean isTest) {
        // API entry that always returns JSON for `AlgoResultData` instead of throwing. The stages
        // are: bad parameters give the error's own code, a bad file gives 40002 or 40000, a failed
        // license gives 401001, and task creation gives 0 or 40000. A failure after the license
        // check reports the count back as not used.
        String traceId = RequestContext.get().getTraceId();
        // json 中返回给三方软件的参数
        AlgoResultData algoResultData = new AlgoResultData();
        StartExtract startExtract = null;
        Map<String, Object> planInfoMap = null;

        // 获取请求参数
        try {
            startExtract = getStartExtract(url, pageListStr);
            planInfoMap = getPlanInfo(planNumber);
            // An empty business object becomes "cvp_template", which later selects the plan's own
            // field order.
            if (StringUtils.isEmpty(businessObj)) {
                //为了走到反馈的赋值逻辑
                businessObj = "cvp_template";
            }
            // "0" keeps `getBillInfo`'s number parsing from failing when no bill id was given.
            if (StringUtils.isEmpty(billId)) {
                billId = "0";
            }
        } catch (KDBizException kde) {
            // The error code text is parsed as an integer, so the codes thrown by
            // `getStartExtract` and `getPlanInfo` must be numeric.
            String message = kde.getErrorCode().getMessage();
            String code = kde.getErrorCode().getCode();
            algoResultData.setErrorCode(Integer.parseInt(code));
            algoResultData.setDescription(message);
            algoResultData.setRequestId(traceId);
            return SerializationUtils.toJsonString(algoResultData);
        }

        // A `TreeSet` keeps the selected page numbers unique and ascending; file validation fills
        // it.
        Set<Integer> pagesSet = new TreeSet<>();
        try {
            fileValid(startExtract, pagesSet, (Integer) planInfoMap.get("ieExtractType"));
        } catch (KDBizException kde) {
            logger.error("文件校验失败，返回错误提示为：{}", kde.getMessage(), kde);
            algoResultData.setErrorCode(40002);
            algoResultData.setDescription(kde.getMessage());
            algoResultData.setRequestId(traceId);
            return SerializationUtils.toJsonString(algoResultData);
        } catch (Throwable th) {
            logger.error("文件校验失败，未知的系统异常，返回错误提示为：{}", th.getMessage(), th);
            algoResultData.setErrorCode(40000);
            //getMessage可能获取不到报错信息，此时返回默认提示
            algoResultData.setDescription(StringUtils.isEmpty(th.getMessage()) ? ResManager.loadKDString("未知异常，请联系管理员处理。", "IeUtils_33", "ai-cvp-common", new Object[0]):th.getMessage());
            algoResultData.setRequestId(traceId);
            return SerializationUtils.toJsonString(algoResultData);
        }

        //---------------------------------------------------------------------------------
        String countKey = UUID.randomUUID().toString();
        //试用环境
        try {
            if (!isTest) {
                // The license is charged by page count; test runs skip the check.
                boolean status = LicenseUtils.checkLicense(pagesSet.size(), "AI_CVP_EXT", LicenseCountServiceNameEnum.TIE_SERVICE_FOR_PDF.getName(), countKey);
                logger.info("许可校验结果：" + status + " （注：true为许可校验通过且流量校验通过，false为许可校验异常）。");
                if (!status) {
                    throw new KDBizException(new ErrorCode("401001", ResManager.loadKDString("您没有任何视觉识别许可，无法使用本功能，请立即购买，谢谢。", "IeUtils_34", "ai-cvp-common", new Object[0])));
                }
            }
        } catch (KDBizException e) {
            logger.error("许可校验异常", e);
            algoResultData.setErrorCode(401001);
            algoResultData.setDescription(e.getMessage());
            algoResultData.setRequestId(traceId);
            return SerializationUtils.toJsonString(algoResultData);
        }


        //返回参数放在这里是因为要取到TaskId.
        try {
            StartComparisonFile file = startExtract.getFile();
            String businessConfig = (String) planInfoMap.get("businessConfig");
            int ieExtractType = (Integer) planInfoMap.get("ieExtractType");
            boolean needSite = (boolean) planInfoMap.get("needSite");
            String resolution = (String) planInfoMap.get("resolution");
            logger.info("【resolution调试】ieStartTaskWitchCallBack读取方案resolution值：'{}', ieExtractType:{}", resolution, ieExtractType);
            // No algorithm file id is passed, so the file is always uploaded as binary content.
            Map<String, Object> resultMap = getAlgoResult(file, null, new ArrayList<>(pagesSet), businessConfig, ieExtractType, (String) planInfoMap.get("type"), needSite, resolution);
            String algoResultStr = String.valueOf(resultMap.get("result"));
            long costTime = Long.parseLong(String.valueOf(resultMap.get("costTime")));
            boolean reqVrsp = Boolean.parseBoolean(String.valueOf(resultMap.get("reqVrsp"))); //多模型识别才需要

            AlgoResultData resultData = JSON.parseObject(algoResultStr, AlgoResultData.class);
            Object data = resultData.getData();
            Object taskId = null;
            // The service must return data with a "taskId"; missing data is treated as a failure
            // and the license count is reported back.
            if (data != null) {
                JSONObject createTaskObj = JSON.parseObject(String.valueOf(data));
                taskId = createTaskObj.get("taskId");
                //保存任务并保存返回结果中taskId
                //查询单据信息
                Map<String, String> billMap = getBillInfo(businessObj, billId);
                //保存任务
                saveDataByParam(resultData, file, costTime, startExtract.getPageSelection(), businessObj, billMap, planInfoMap, invokeType, pagesSet.size(), callBackMap, isTest, reqVrsp);

                if (!isTest) {
                    //新增任务id和countKey的关联关系表
                    CommonUtil.setTaskIdAndTraceIdRelation(String.valueOf(taskId), countKey);
                }
                //不发送sleep，立即拉去结果
                TiePullResultService.syncPullTieResult(RequestContext.get());
            } else {
                throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("未知异常，请来联系管理员处理。", "IeUtils_35", "ai-cvp-common", new Object[0])));
            }
            Map<String, Object> resMap = new HashMap<>();
            resMap.put("taskId", taskId);
            algoResultData.setData(resMap);
            algoResultData.setRequestId(traceId);
            algoResultData.setDescription(ResManager.loadKDString("请求成功。", "IeUtils_36", "ai-cvp-common", new Object[0]));
            algoResultData.setErrorCode(0);
            return SerializationUtils.toJsonString(algoResultData);
        } catch (KDBizException kde) {
            // Both catches report the license count as not used, then fall through to the common
            // failure response.
            logger.error("信息提取微服务接口异常：{},traceId:{}", kde.getMessage(), traceId, kde);
            LicenseUtils.ensureCallNumToAlgo(false, "AI_CVP_EXT", countKey, SourceTypeEnum.INFOEXTRACT);
        } catch (Exception e) {
            logger.error("信息提取微服务接口未知异常:{},traceId:{}", e.getMessage(), traceId, e);
            LicenseUtils.ensureCallNumToAlgo(false, "AI_CVP_EXT", countKey, SourceTypeEnum.INFOEXTRACT);
        }
        algoResultData.setData(null);
        algoResultData.setRequestId(traceId);
        algoResultData.setDescription(ResManager.loadKDString("请求失败。", "IeUtils_37", "ai-cvp-common", new Object[0]));
        algoResultData.setErrorCode(40000);
        return SerializationUtils.toJsonString(algoResultData);
    }

    public static String ieStartTaskForMservice(String url, String pageListStr, String planNumber, String businessObj, String billId, String invokeType) {
        // Non-test variant without callback information, so the license is checked and API usage
        // is recorded.
        return ieStartTaskWitchCallBack(url, pageListStr, planNumber, businessObj, billId, invokeType, null, false);
    }

    public static String ieStartTaskForClassifier(String url, String pageListStr, String planNumber, String businessObj, String billId, String invokeType) {
        // Runs as a test task: no license check, no API usage record and no task-to-count-key
        // link.
        return ieStartTaskWitchCallBack(url, pageListStr, planNumber, businessObj, billId, invokeType, null, true);
    }

    /**
     * Only audited plans matched by number are accepted. The map carries `businessConfig`,
     * `planName`, `planId`, type, `ieExtractType`, `needSite` and resolution for the API path.
     */
    private static Map<String, Object> getPlanInfo(String planNumber) {
        Map<String, Object> map = new HashMap<>();
        QFilter qFilter = new QFilter("number", "=", planNumber);
        QFilter statusFilter = new QFilter("status", "=", "C");
        DynamicObject planInfoObj = BusinessDataServiceHelper.loadSingle("cvp_ie_mouldplan", "id,name,commonextract,usellmextract,businessconfig,llm,extract_way,multi_model,doc_extract_model,needsite,resolution", new QFilter[]{qFilter, statusFilter});
        if (planInfoObj == null) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("信息提取方案不存在，请核实后再试。", "IeUtils_38", "ai-cvp-common", new Object[0])));
        }
        String name = planInfoObj.getString("name");
        Object pkValue = planInfoObj.getPkValue();
        boolean commonextract = planInfoObj.getBoolean("commonextract");
        boolean usellmextract = planInfoObj.getBoolean("usellmextract");
        String businessConfig = planInfoObj.getString("businessconfig");
        planInfoObj.getString("llm");
        // The stored `businessconfig` value is translated through `IeExtractBizType`, and the
        // translated value is what gets sent to the service.
        String bizType = IeExtractBizType.getBizType(businessConfig);

        if (StringUtils.isEmpty(businessConfig) || StringUtils.isEmpty(bizType)) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("必要参数[businessconfig]为空或非法，请核实后再试", "IeUtils_39", "ai-cvp-common", new Object[0])));
        }
        map.put("businessConfig", bizType);
        map.put("planName", name);
        map.put("planId", pkValue);
        // Without LLM extraction the type is the literal text "null", not a null reference.
        map.put("type", usellmextract ? planInfoObj.getString("doc_extract_model") : "null");

        // At least one of common or LLM extraction must be enabled; otherwise the plan is rejected
        // with 40002.
        if (commonextract || usellmextract) {
            IeExtractTypeEnum extractType = getExtractType(planInfoObj);
            map.put("ieExtractType", extractType.getExtractType());
        } else {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("信息提取方案配置错误,未找到提取配置信息。", "IeUtils_40", "ai-cvp-common", new Object[0])));
        }
        map.put("needSite", planInfoObj.getBoolean("needsite"));
        map.put("resolution", planInfoObj.getString("resolution"));
        return map;
    }

    /**
     * True when the given service number is the fixed multi-model one, or when the AI service
     * lookup returns a service tag containing "D". Empty input gives false.
     */
    public static boolean startMultiModelLLM(String llmServiceNumber) {
        boolean multiModel = false;
        if (StringUtils.isNotEmpty(llmServiceNumber)) {
            Map<String, String> resultMap;
            logger.info("aicc调用参数：{}", llmServiceNumber);
            // This one service number is treated as multi-model without any remote lookup.
            if(llmServiceNumber.equals("kingdee_multi_llm")){
                multiModel = true;
                return multiModel;
            }
            // The dispatched service result is cast unchecked to a string map; a null or empty map
            // leaves the result false.
            resultMap = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "getService", new Object[]{llmServiceNumber});
            if (resultMap != null && !resultMap.isEmpty()) {
                String servicetag = resultMap.get("servicetag");
                logger.info("serviceNumber:{},serviceTag:{}", llmServiceNumber, servicetag);
                if (StringUtils.isNotEmpty(servicetag) && servicetag.contains("D")) {
                    multiModel = true;
                }
            }
        }
        return multiModel;
    }

    /**
     * The bill id is always in the map. Base-data entities supply "number" and other entities
     * "billno". Any failure, such as a non-numeric id or an unknown entity, is logged and the
     * partial map is returned.
     */
    private static Map<String, String> getBillInfo(String businessObj, String billId) {
        Map<String, String> map = new HashMap<>();
        map.put("billId", billId);
        DynamicObject billObj = null;
        try {
            QFilter qFilter = new QFilter("id", "=", Long.parseLong(billId));
            billObj = BusinessDataServiceHelper.loadSingle(businessObj, "id,number,billno,name", new QFilter[]{qFilter});
            String billNumber = null;
            String billName = null;
            if (billObj != null) {
                if (MetadataServiceHelper.getDataEntityType(businessObj) instanceof BasedataEntityType) {
                    billNumber = billObj.getString("number");
                } else {
                    billNumber = billObj.getString("billno");
                }
                map.put("billNumber", billNumber);
                billName = billObj.getString("name");
                map.put("billName", billName);
            }
        } catch (Exception e) {
            logger.error("业务对象：{} 中单据id:{} 不存在或单据存在异常。", businessObj, billId, e);
        }
        return map;
    }


    /**
     * 获取提取参数
     *
     * @param url            附件id
     * @param pageListStr 页码字符串，全部输入all,自定义输入 1,2,4
     * @return StartExtract
     */
    private static StartExtract getStartExtract(String url, String pageListStr) {
        // The URL must exist in the attachment service. Its real path replaces the URL, and the
        // file name is taken after the last slash once backslashes are turned into slashes, so
        // "C:\\docs\\a.pdf" gives "a.pdf".
        StartExtract startExtract = new StartExtract();
        StartComparisonFile f = new StartComparisonFile();
        f.setUrl(url);
        f.setTempFileId("");
        String fileName = "";
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        if (!StringUtils.isEmpty(url) && attachmentFileService.exists(url)) {
            String realPath = attachmentFileService.getFileServiceExt().getRealPath(url);
            // The URL is set before the slash normalization, so it keeps the original separators.
            f.setUrl(realPath);
            if (StringUtils.isNotEmpty(realPath) && realPath.contains("\\")) {
                realPath = realPath.replace("\\", "/");
            }
            if (realPath.contains("/")) {
                fileName = realPath.substring(realPath.lastIndexOf("/") + 1);
            } else {
                logger.info("文件名称为空...");
            }
            f.setFileName(fileName);
            startExtract.setFile(f);
            startExtract.setPageSelection(buildPageSelection(pageListStr));
            return startExtract;
        } else {
            throw new KDBizException(
                    new ErrorCode("40002", ResManager.loadKDString("文件不存在，请核实后重试。", "IeUtils_41", "ai-cvp-common", new Object[0])));
        }
    }

    /**
     * Null becomes empty text and full-width commas become ASCII ones. Empty text or "all" gives
     * type 2; anything else, such as "1,3-5", gives type 3 with that text kept for later parsing.
     */
    public static PageSelection buildPageSelection(String pageListStr) {
        PageSelection ps = new PageSelection();
        if (pageListStr == null) {
            pageListStr = "";
        } else {
            pageListStr = pageListStr.trim();
        }
        if (pageListStr.contains("，")) {
            pageListStr = pageListStr.replace("，", ",");
        }
        if (!StringUtils.isEmpty(pageListStr) && !"all".equalsIgnoreCase(pageListStr)) {
            ps.setType(3);
            ps.setFreeSelection(pageListStr);
        } else {
            ps.setType(2);
        }
        return ps;
    }

    private static void ieStartTask(IFormView view, String args, boolean isTest) throws Exception {
        StartExtract startExtract = JSON.parseObject(args, StartExtract.class);
        StartComparisonFile file = startExtract.getFile();

        String planId = startExtract.getPlanId();
        String tempFileId = file.getTempFileId();
        String url = file.getUrl();
        // The plan id is required before anything else, because the extraction type and service
        // settings all come from the plan.
        if (StringUtils.isEmpty(planId)) {
            throw new KDBizException(
                    ResManager.loadKDString("无法获取提取方案信息，请联系管理员处理。", "IeUtils_42", "ai-cvp-common", new Object[0]));
        }
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(planId),
                "cvp_ie_mouldplan", "id,commonextract,usellmextract,businessconfig,llm,extract_way,multi_model,doc_extract_model,needsite,resolution");

        if (planObj == null) {
            throw new KDBizException(
                    ResManager.loadKDString("方案不存在，请核实后再试。", "IeUtils_43", "ai-cvp-common", new Object[0]));
        }
        String businessConfig = planObj.getString("businessconfig");

        // Throws when the plan enables neither common nor LLM extraction; `customOperate` reports
        // that.
        IeExtractTypeEnum extractTypeEnum = getExtractType(planObj);
        AlgoPageNumAndFileIdVO algoFileVO;
        Set<Integer> pagesSet = new TreeSet<>();
        try {
            FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
            // An existing temp file is reused; otherwise the attachment is copied into temp
            // storage and the new id is written back to the file object.
            boolean localTempExist = CvpFileServiceUtils.fileExist(StorageTypeEnum.TMP, tempFileId);
            if (!localTempExist) {
                boolean exists = attachmentFileService.exists(url);
                if (!exists) {
                    throw new KDBizException(
                            ResManager.loadKDString("提取文件不存在，请上传后重试！", "IeUtils_44", "ai-cvp-common", new Object[0]));
                }
                // 附件转成临时文件
                tempFileId = CvpFileServiceUtils.attFile2TempFile(url);
                file.setTempFileId(tempFileId);
            }
            // Fills `pagesSet` and returns the file type and algorithm file id, which
            // `getAlgoResult` later uses to avoid a second upload.
            algoFileVO = valid(startExtract, pagesSet, extractTypeEnum.getExtractType());

            file.setFileType(algoFileVO.getFileType());
        } catch (KDBizException kde) {
            logger.error("文件校验失败，返回错误提示为：{}", kde.getMessage(), kde);
            view.showTipNotification(StringUtils.isEmpty(kde.getMessage())
                    ? ResManager.loadKDString("文件校验失败，请稍后重试。", "IeUtils_82", "ai-cvp-common", new Object[0])
                    : kde.getMessage());
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startExtract", "validFileError");
            return;
        } catch (Exception th) {
            logger.error("文件校验失败，未知的系统异常，返回错误提示为：{}", th.getMessage(), th);
            view.showTipNotification(
                    ResManager.loadKDString("文件校验失败，未知的系统异常，请联系管理员处理。", "IeUtils_83", "ai-cvp-common", new Object[0]));
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startExtract", "validFileError");
            return;
        }
        // One random key per start links the license check to the task through `saveData`.
        String countKey = UUID.randomUUID().toString();
        if (!isTest) {
            try {
                boolean status = LicenseUtils.checkLicense(pagesSet.size(), "AI_CVP_EXT",
                        LicenseCountServiceNameEnum.TIE_SERVICE_FOR_PDF.getName(), countKey);
                logger.info("许可校验结果：" + status + " （注：true为许可校验通过且流量校验通过，false为许可校验异常）。");
                if (!status) {
                    // A false license result sends "validLicenseError" without a tip; a thrown
                    // license error shows its message too.
                    OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startExtract", "validLicenseError");
                    return;
                }
            } catch (KDBizException e) {
                logger.error("许可校验异常", e);
                view.showTipNotification(e.getMessage());
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startExtract", "validLicenseError");
                return;
            }
        }

        CustomControl customcontrol = (CustomControl) view.getControl("customtda");
        HashMap<String, Object> toWeb = new HashMap<>(2);
        boolean usellmextract = planObj.getBoolean("usellmextract");

        boolean needSite = planObj.getBoolean("needsite");
        String resolution = planObj.getString("resolution");
        logger.info("【resolution调试】ieStartTask读取方案resolution值：'{}', extractType:{}, tieType:{}", resolution, extractTypeEnum.getExtractType(), extractTypeEnum.name());
        // The LLM document model is passed only when the plan uses LLM extraction.
        Map<String, Object> resultMap = getAlgoResult(file, algoFileVO, new ArrayList<>(pagesSet),
                businessConfig, extractTypeEnum.getExtractType(), usellmextract ? planObj.getString("doc_extract_model") : "", needSite, resolution);
        if (resultMap.isEmpty()) {
            view.showTipNotification(
                    ResManager.loadKDString("文档信息提取异常，请联系管理员处理。", "IeUtils_84", "ai-cvp-common", new Object[0]));
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startExtract", "systemError");
            return;
        }
        long costTime = Long.parseLong(String.valueOf(resultMap.get("costTime")));
        String algoResultStr = String.valueOf(resultMap.get("result"));
        AlgoResultData resultData = JSON.parseObject(algoResultStr, AlgoResultData.class);
        Object data = resultData.getData();
        Object taskId = null;
        if (data != null) {
            JSONObject createTaskObj = JSON.parseObject(String.valueOf(data));
            // The task id goes to the front end under "startExtract" only after the history row
            // has been saved.
            taskId = createTaskObj.get("taskId");
            toWeb.put("startExtract", String.valueOf(taskId));
            // 算法返回结果，保存入库
            saveData(countKey, view, resultData, file, costTime, startExtract.getPageSelection(), pagesSet.size(), planId, extractTypeEnum, isTest,
                    Boolean.parseBoolean(String.valueOf(resultMap.get("reqVrsp"))));
            // 拉取提取结果
            TiePullResultService.syncPullTieResult(RequestContext.get());
            // Test task ids are kept in the page cache as "tieTestTaskId_<pageId>".
            if (isTest) {
                IPageCache pageCache = view.getPageCache();
                String pageId = pageCache.getPageId();
                pageCache.put("tieTestTaskId_".concat(pageId), taskId != null ? taskId.toString() : "");
            }
            customcontrol.setData(toWeb);
        } else {
            // No data from the service means no task was created; `customOperate`'s catch then
            // reports the license count as not used.
            throw new KDBizException(
                    ResManager.loadKDString("文档信息提取异常，请联系管理员处理。", "IeUtils_84", "ai-cvp-common", new Object[0]));
        }
    }

    /**
     * Maps the plan's flags to an extraction type. Common plus LLM gives `COMMON_AND_VLLM_EXTRACT`
     * when multi-model, else `COMMON_AND_LLM_EXTRACT`. LLM only gives `COMMON_SPLIT` when
     * multi-model, else `LLM_EXTRACT`. Common only gives `COMMON_EXTRACT`, and neither throws.
     */
    public static IeExtractTypeEnum getExtractType(DynamicObject planObj) {
        IeExtractTypeEnum ieExtractTypeEnum;
        if (planObj != null) {
            boolean commonextract = planObj.getBoolean("commonextract");
            boolean usellmextract = planObj.getBoolean("usellmextract");
            String llm = planObj.getString("llm");
            // With the multi-model extraction way, the model is read from "multi_model" instead of
            // "llm".
            if (StringUtils.isNotEmpty(planObj.getString("extract_way")) && planObj.getString("extract_way").equals("multi_model_extract")) {
                llm = planObj.getString("multi_model");
            }

            // Any other non-empty extraction way forces "not multi-model" without the remote
            // service lookup; an empty one decides by the "llm" field.
            boolean isLLMExtract = StringUtils.isNotEmpty(planObj.getString("extract_way")) && !planObj.getString("extract_way").equals("multi_model_extract");

            boolean multiLLM = !isLLMExtract && startMultiModelLLM(llm);

            if (commonextract && usellmextract) {
                if (multiLLM) {
                    ieExtractTypeEnum = IeExtractTypeEnum.COMMON_AND_VLLM_EXTRACT;
                } else {
                    ieExtractTypeEnum = IeExtractTypeEnum.COMMON_AND_LLM_EXTRACT;
                }
            } else if (usellmextract) {
                if (multiLLM) {
                    ieExtractTypeEnum = IeExtractTypeEnum.COMMON_SPLIT;
                } else {
                    ieExtractTypeEnum = IeExtractTypeEnum.LLM_EXTRACT;
                }
            } else if (commonextract) {
                ieExtractTypeEnum = IeExtractTypeEnum.COMMON_EXTRACT;
            } else {
                throw new KDBizException(ResManager.loadKDString("信息提取方案未勾选任何提取配置，请检查信息提取方案配置。", "IeUtils_48", "ai-cvp-common", new Object[0]));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("信息提取方案不存在，请核实后再试。", "IeUtils_38", "ai-cvp-common", new Object[0]));
        }
        return ieExtractTypeEnum;
    }

    /**
     * 校验提取文件实体
     *
     * @param startExtract  startExtract
     * @param pagesSet      pagesSet
     * @param ieExtractType ieExtractType
     */
    private static void fileValid(StartExtract startExtract, Set<Integer> pagesSet, int ieExtractType) throws Exception {
        // Does the same temp-file preparation as `ieStartTask`, but a missing attachment throws
        // code 31001 so the API path can return it.
        StartComparisonFile file = startExtract.getFile();
        String tempFileId = file.getTempFileId();
        String url = file.getUrl();
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        boolean localTempExist = CvpFileServiceUtils.fileExist(StorageTypeEnum.TMP, tempFileId);
        if (!localTempExist) {
            boolean exists = attachmentFileService.exists(url);
            if (!exists) {
                throw new KDBizException(new ErrorCode("31001", ResManager.loadKDString("提取文件不存在，请上传后重试！", "IeUtils_44", "ai-cvp-common", new Object[0])));
            }
            // 附件转成临时文件
            tempFileId = CvpFileServiceUtils.attFile2TempFile(url);
            file.setTempFileId(tempFileId);
        }

        AlgoPageNumAndFileIdVO valid = valid(startExtract, pagesSet, ieExtractType);
        file.setFileType(valid.getFileType());
    }

    /**
     * 校验提取文件并整理提取页码
     *
     * @param startExtract startExtract
     * @param pagesSet     pagesSet 结果提取页码集合
     */
    private static AlgoPageNumAndFileIdVO valid(StartExtract startExtract, Set<Integer> pagesSet, int ieExtractType) throws Exception {
        // Checks the temp file's type and page count, then builds `pagesSet` from the page
        // selection. An empty set after validation is rejected.
        StartComparisonFile file = startExtract.getFile();
        String tempFileId = file.getTempFileId();
        String fileName = file.getFileName();
        // 校验临时文件，返回临时文件的页码,现支持上传文件范围：扩展名：.jpg .jpeg .png .bmp .pdf .doc .docx .wps .ofd
        String supportFileType = "jpg,jpeg,png,bmp,pdf,doc,docx,wps,ofd";
        // Only pure LLM extraction also accepts spreadsheets; `getAlgoResult` then runs those
        // locally instead of calling the service.
        if (ieExtractType == IeExtractTypeEnum.LLM_EXTRACT.getExtractType()){
            supportFileType = "jpg,jpeg,png,bmp,pdf,doc,docx,wps,ofd,xlsx,xls";
        }
        AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = CommonUtil.fileValid(tempFileId, fileName, null,
                supportFileType, 52428800L, 500);
        int pageNum = algoPageNumAndFileIdVO.getPageNum();
        String fileType = algoPageNumAndFileIdVO.getFileType();
        logger.info("pagenum:{}", pageNum);
        // For Word-family files the selection is forced to type 2 with no custom text, the same
        // type `buildPageSelection` uses for "all".
        if ("docx,doc,wps".contains(fileType.toLowerCase())) {
            PageSelection pageSelection = startExtract.getPageSelection();
            pageSelection.setType(2);
            pageSelection.setFreeSelection("");
        }
        // `paramValid` must run first: for custom ranges it fills `pagesSet`, which `getPageList`
        // then requires to be non-empty.
        paramValid(startExtract, pagesSet, pageNum);
        getPageList(startExtract, pagesSet, pageNum);
        if (pagesSet.isEmpty()) {
            logger.info("传入的页码错误。。。");
            throw new KDBizException(
                    ResManager.loadKDString("自定义提取范围不符合规范，请重新输入后再试。", "IeUtils_85", "ai-cvp-common", new Object[0]));
        }
        return algoPageNumAndFileIdVO;
    }

    /**
     * 校验参数 页码 且整理出pagesnum集合+提取范围+最大页码
     *
     * @param startExtract startExtract
     * @param pagesSet     页码集合
     * @param fileMaxPageNum      文件最大页码
     * @throws Exception exception
     */
    private static void getPageList(StartExtract startExtract, Set<Integer> pagesSet, int fileMaxPageNum) throws Exception {
        // Custom sets are checked and trimmed to the file length. "All" adds every page, and the
        // first-and-last mode adds 5 pages from each end.
        int type = startExtract.getPageSelection().getType();
        int beginAndEndNum = 5; // 前后5页
        IeSelectRangeEnum anEnumBySelectType = IeSelectRangeEnum.getAnEnumBySelectType(type);
        if (anEnumBySelectType == null) {
            throw new KDBizException(ResManager.loadKDString("提取范围无效，请按照要求输入提取范围。", "IeUtils_86", "ai-cvp-common", new Object[0]));
        }
        switch (anEnumBySelectType) {
            // Custom pages below 1 are rejected outright, while pages above the file length are
            // only dropped.
            case CUSTOMIZE:
                if (pagesSet.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("自定义提取范围无效，请按要求输入提取范围。", "IeUtils_87", "ai-cvp-common", new Object[0]));
                }
                List<Integer> minValue = pagesSet.stream().filter(result -> result < 1).collect(Collectors.toList());
                if (!minValue.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("自定义提取范围无效，请按要求输入提取范围。", "IeUtils_87", "ai-cvp-common", new Object[0]));
                }
                getPagesForCustom(pagesSet, fileMaxPageNum);
                break;
            case ALL:
                getPages(pagesSet, fileMaxPageNum, true, beginAndEndNum);
                break;
            case FIVE_BEGIN_FIVE_END:
                getPages(pagesSet, fileMaxPageNum, false, beginAndEndNum);
                break;
            default:
                throw new KDBizException(ResManager.loadKDString("提取范围无效，请按照要求输入提取范围。", "IeUtils_86", "ai-cvp-common", new Object[0]));
        }
    }

    /**
     * 自定义 校验页码范围
     *
     * @param pagesSet 页码集合
     * @param fileMaxPageNum  文件最大页码
     */
    private static void getPagesForCustom(Set<Integer> pagesSet, int fileMaxPageNum) {
        // For example {1,3,12} with a 10-page file becomes {1,3}; the set is rewritten only when
        // something was dropped.
        if (fileMaxPageNum < 1) {
            throw new KDBizException(ResManager.loadKDString("文档页码异常，请联系管理员处理。", "IeUtils_89", "ai-cvp-common", new Object[0]));
        }
        // 拿到页码集合里面不大于文件最大页码的数, 够成新的集合
        List<Integer> collect = pagesSet.stream().filter(result -> result <= fileMaxPageNum).sorted().collect(Collectors.toList());
        if (pagesSet.size() != collect.size()) {
            pagesSet.clear();
            pagesSet.addAll(collect);
        }
    }


    /**
     * For example 12 pages in first-and-last mode give 1–5 and 8–12, while a file of 10 or fewer
     * pages always gets every page.
     */
    private static void getPages(Set<Integer> pagesSet, int filePages, boolean allFlag, int beginEndNum) {
        if (filePages < 1) {
            throw new KDBizException(ResManager.loadKDString("文档页码异常，请联系管理员处理。", "IeUtils_89", "ai-cvp-common", new Object[0]));
        }
        if (filePages > beginEndNum * 2 && !allFlag) {
            setBeginAndEndPages(pagesSet, filePages, beginEndNum);
        } else {
            setAllPages(pagesSet, filePages);
        }
    }

    /**
     * 设置首尾页码
     *
     * @param pagesSet
     * @param filePages
     * @param beginEndNum
     */
    private static void setBeginAndEndPages(Set<Integer> pagesSet, int filePages, int beginEndNum) {
        // With 12 pages and 5 per end, `begin` is 7 and the second loop adds 8 through 12; the
        // loop variables are 0-based, hence the +1.
        int begin = filePages - beginEndNum;
        for (int i = 0; i < beginEndNum; i++) {
            pagesSet.add(i + 1);
        }
        for (int i = begin; i < filePages; i++) {
            pagesSet.add(i + 1);
        }
    }

    /**
     * 设置所有页码
     *
     * @param pagesSet
     * @param filePages
     */
    private static void setAllPages(Set<Integer> pagesSet, int filePages) {
        // Adds pages 1 through `filePages` inclusive.
        for (int i = 0; i < filePages; i++) {
            pagesSet.add(i + 1);
        }
    }


    /**
     * 保存相关数据
     *
     * @param resultData
     * @param file
     * @param costTime
     * @param pageSelection
     * @param busObj
     * @param billInfoMap
     * @param planMap
     * @param invokeType
     */
    private static void saveDataByParam(AlgoResultData resultData, StartComparisonFile file, long costTime,
                                       PageSelection pageSelection, String busObj, Map<String, String> billInfoMap,
                                       Map<String, Object> planMap, String invokeType, int pageCount, Map<String, String> callBackInfo, boolean isTest,boolean reqVrsp) {
        // API-path version of `saveData`: bill and plan details come from maps instead of the
        // form, and callback information is stored as well.
        String billId = "";
        String billNumber = "";
        String billName = "";
        if (!billInfoMap.isEmpty()) {
            billId = billInfoMap.get("billId");//实体主键ID
            billNumber = billInfoMap.get("billNumber");//实体编号
            billName = billInfoMap.get("billName");//实体名称
        }
        Object planId = "";
        String planName = "";
        // Defaults apply when the plan map is empty, but both callers pass the map built by
        // `getPlanInfo`.
        int ieExtractType = IeExtractTypeEnum.COMMON_EXTRACT.getExtractType();
        if (!planMap.isEmpty()) {
            planId = planMap.get("planId");//提取模板ID
            planName = planMap.get("planName") + "";//提取模板名称
            ieExtractType = (int) planMap.get("ieExtractType");//信息提取类型
        }
        Object data = resultData.getData();
        Object taskId = null, createTime = null;
        if (data != null) {
            JSONObject jsonObject = JSON.parseObject(String.valueOf(data));
            taskId = jsonObject.get("taskId");//任务ID
            createTime = jsonObject.get("createTime");//创建时间
            if(!isTest){//测试的不保存
                OcrControlUtils.saveApiInfo(invokeType, resultData.getErrorCode(), planId, planName, costTime, RequestContext.get(), busObj, taskId);
            }
            DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("cvp_ie_history");
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("cvp_ie_history");
            // The history bill number comes from the code-rule service for the current
            // organization.
            ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
            String number = codeRuleService.getNumber(entityType.getName(), historyTask, String.valueOf(RequestContext.get().getOrgId()));
            historyTask.set("billno", number);//单据编号
            historyTask.set("billid", billId);//实体主键ID
            historyTask.set("busbillno", billNumber);//实体编号
            historyTask.set("busbillname", billName);//实体名称
            historyTask.set("creator", RequestContext.get().getCurrUserId());//创建人
            historyTask.set("billvalid", "1");//单据状态
            // `createTime` from the service is cast to long; when it is absent the current time is
            // used.
            historyTask.set("billcreatedate", createTime != null ? new Date((long) createTime) : new Date());//单据创建时间
            historyTask.set("billdoc", file.getFileName());//原始单据（文件名称）
            historyTask.set("billdocpath", file.getUrl());//原始单据（全路径）
            historyTask.set("extractstatus", "running");//信息提取状态
            historyTask.set("taskid", taskId);//任务ID
            historyTask.set("iemould", planId);//提取模版
            historyTask.set("businessobj", busObj);//业务对象
            historyTask.set("reqvrsp",reqVrsp);
            historyTask.set("totalpage", pageCount);
            historyTask.set("istest", isTest);
            historyTask.set("tietype", ieExtractType);
            String callbackInfoStr = "";
            // Callback information is stored only when its JSON is at most 2000 characters;
            // otherwise an empty string is saved.
            if (callBackInfo != null && StringUtils.isNotEmpty(callBackInfo.toString()) && JSON.toJSONString(callBackInfo).length()<=2000) {
                callbackInfoStr = JSON.toJSONString(callBackInfo);
            }
            historyTask.set("callback", callbackInfoStr);
            int type = pageSelection.getType();//提取范围类型
            String freeSelection = pageSelection.getFreeSelection();//自定义提取范围内容
            String pageStr = "";//提取范围
            // The page range is stored as the normalized custom text or as the enum's description
            // for the fixed modes.
            if (type == IeSelectRangeEnum.CUSTOMIZE.getSelectType()) {
                pageStr = freeSelection;
            } else if (type == IeSelectRangeEnum.ALL.getSelectType()) {
                pageStr = IeSelectRangeEnum.ALL.getDescription();
            } else if (type == IeSelectRangeEnum.FIVE_BEGIN_FIVE_END.getSelectType()) {
                pageStr = IeSelectRangeEnum.FIVE_BEGIN_FIVE_END.getDescription();
            }
            historyTask.set("extractpages", pageStr);
            // Stores a snapshot of the plan's LLM field order so later plan edits do not change
            // how this task is shown.
            if(planId!=null&&!planId.toString().equals("")){
                DynamicObject ieMouldPlan = BusinessDataServiceHelper.loadSingle(planId, "cvp_ie_mouldplan");
                historyTask.set("iemould_llm_info_tag", SerializationUtils.toJsonString(setLLSeq(ieMouldPlan)));
            }
            SaveServiceHelper.save(new DynamicObject[]{historyTask});
        } else {
            throw new KDBizException(ResManager.loadKDString("信息提取异常，请联系管理员处理。", "IeUtils_80", "ai-cvp-common", new Object[0]));
        }
    }


    /**
     * 信息提取数据入库
     *
     * @param countKey
     * @param view
     * @param resultData
     * @param file
     * @param costTime
     * @param pageSelection
     * @param pageCount
     * @param planId
     * @param ieExtractTypeEnum
     * @param isTest
     */
    private static void saveData(String countKey, IFormView view, AlgoResultData resultData, StartComparisonFile file,
                                 long costTime, PageSelection pageSelection, int pageCount, String planId, IeExtractTypeEnum ieExtractTypeEnum, boolean isTest, boolean reqVrsp) {
        // UI-path save of the running history row. Non-test runs take bill identity from the
        // custom parameters, or from the parent page's bill when that page is open.
        String billName = "";
        long billId = 0;
        String billNumber = "";
        DynamicObject busObj = null;
        String billKey = "";
        if(!isTest){//测试的，这些忽略
            FormShowParameter showParameter = view.getFormShowParameter();
            String parentPageId = (String) showParameter.getCustomParam("pageId");
            billId = (long) showParameter.getCustomParam("billid");//实体主键ID
            billKey = (String) showParameter.getCustomParam("businessobject");//实体标识
            billNumber = (String) showParameter.getCustomParam("billNumber");//实体编号
            billName = (String) showParameter.getCustomParam("billName");//实体名称
            // 父界面存在时，从父界面单据取值
            if (!StringUtils.isEmpty(parentPageId) && view.getViewNoPlugin(parentPageId) != null) {
                IDataModel parentModel = view.getViewNoPlugin(parentPageId).getModel();
                // The parent bill is reloaded from the database, so its saved state (not unsaved
                // edits) supplies the id, number and name.
                DynamicObject parentObj = BusinessDataServiceHelper.loadSingle(parentModel.getDataEntity().getPkValue(), parentModel.getDataEntityType());
                billId = (long) parentObj.getPkValue();//实体主键ID
                billKey = parentObj.getDataEntityType().getName();//实体标识
                billNumber = CommonUtil.getBillNumber(parentObj);//实体编号
                billName = CommonUtil.getBillName(parentObj);//实体名称
            }
            // 从信息提取关联配置获取提取模版与业务对象关联关系
            QFilter filter = new QFilter("businessobj", "=", billKey);
            // `startExtract` already required this relate config, so it is expected to exist here.
            DynamicObject relateConfigObj = BusinessDataServiceHelper.loadSingleFromCache("cvp_ie_relateconfig", new QFilter[]{filter});
            busObj = relateConfigObj.getDynamicObject("businessobj");//业务对象
        }
        DynamicObject ieMouldPlan = BusinessDataServiceHelper.loadSingle(planId, "cvp_ie_mouldplan");
        Object data = resultData.getData();
        Object taskId = null, createTime = null;
        if (data != null) {
            JSONObject jsonObject = JSON.parseObject(String.valueOf(data));
            taskId = jsonObject.get("taskId");//任务ID
            createTime = jsonObject.get("createTime");//创建时间
            if(!isTest){//测试的不保存
                OcrControlUtils.saveApiInfo("G", resultData.getErrorCode(), ieMouldPlan.getPkValue(), ieMouldPlan.getString("name"), costTime, RequestContext.get(), billKey, taskId);
            }
            DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("cvp_ie_history");
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("cvp_ie_history");
            ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
            String number = codeRuleService.getNumber(entityType.getName(), historyTask, String.valueOf(RequestContext.get().getOrgId()));
            historyTask.set("billno", number);//单据编号
            historyTask.set("creator", RequestContext.get().getCurrUserId());//创建人
            historyTask.set("billvalid", "1");//单据状态
            historyTask.set("billcreatedate", createTime != null ? new Date((long) createTime) : new Date());//单据创建时间
            historyTask.set("billdoc", file.getFileName());//原始单据（文件名称）
            historyTask.set("billdocpath", file.getUrl());//原始单据（全路径）
            historyTask.set("extractstatus", "running");//信息提取状态
            historyTask.set("taskid", taskId);//任务ID
            historyTask.set("iemould", ieMouldPlan.getPkValue());//提取模版
            // Same field-order snapshot as in `saveDataByParam`, so `setExtractSequence` can show
            // the order as it was at creation.
            historyTask.set("iemould_llm_info_tag", SerializationUtils.toJsonString(setLLSeq(ieMouldPlan)));
            if(!isTest){//测试的，这些忽略
                historyTask.set("billid", billId);//实体主键ID
                historyTask.set("busbillno", billNumber);//实体编号
                historyTask.set("busbillname", billName);//实体名称
                historyTask.set("businessobj", busObj);//业务对象
            }
            historyTask.set("totalpage", pageCount);
            historyTask.set("istest", isTest);
            historyTask.set("reqvrsp", reqVrsp);
            historyTask.set("tietype", ieExtractTypeEnum.getExtractType());

            int type = pageSelection.getType();//提取范围类型
            String freeSelection = pageSelection.getFreeSelection();//自定义提取范围内容
            String pageStr="";//提取范围
            if (type == IeSelectRangeEnum.CUSTOMIZE.getSelectType()) {
                pageStr=freeSelection;
            } else if (type == IeSelectRangeEnum.ALL.getSelectType()) {
                pageStr=IeSelectRangeEnum.ALL.getDescription();
            } else if (type == IeSelectRangeEnum.FIVE_BEGIN_FIVE_END.getSelectType()) {
                pageStr = IeSelectRangeEnum.FIVE_BEGIN_FIVE_END.getDescription();
            }
            historyTask.set("extractpages", pageStr);
            SaveServiceHelper.save(new DynamicObject[]{historyTask});
            // Links the task to the license count key, so the count can be settled against this
            // task later.
            if(!isTest){//测试的，这些忽略
                CommonUtil.setTaskIdAndTraceIdRelation(String.valueOf(taskId), countKey);
            }
        }else{
            throw new KDBizException(ResManager.loadKDString("信息提取异常，请联系管理员处理。", "IeUtils_80", "ai-cvp-common", new Object[0]));
        }
    }

    /**
     * 参数校验
     *
     * @param startExtract
     * @param resultSet
     * @param totalPageCount
     */
    private static void paramValid(StartExtract startExtract, Set<Integer> resultSet, int totalPageCount) {
        // Only the custom type needs checking. Its text must be non-blank, at most 255 characters,
        // and limited to digits, ASCII or full-width commas, spaces, hyphens and L/l.
        PageSelection pageSelection = startExtract.getPageSelection();
        int type = pageSelection.getType();//提取范围类型
        String freeSelection = pageSelection.getFreeSelection();

        if (!IeSelectRangeEnum.existSelectType(type)) {
            throw new KDBizException(ResManager.loadKDString("提取范围无效，请按要求输入提取范围。", "IeUtils_90", "ai-cvp-common", new Object[0]));
        }
        if (IeSelectRangeEnum.CUSTOMIZE.getSelectType() == type) {
            if (StringUtils.isEmpty(freeSelection) || StringUtils.isEmpty(freeSelection.trim())) {
                throw new KDBizException(ResManager.loadKDString("自定义提取范围无效，输入不能为空。", "IeUtils_91", "ai-cvp-common", new Object[0]));
            }
            if (freeSelection.length() > 255) {
                throw new KDBizException(ResManager.loadKDString("自定义提取范围输入内容不能超过255个字符,请按要求重新尝试。", "IeUtils_92", "ai-cvp-common", new Object[0]));
            }
            freeSelection = freeSelection.trim();
            boolean flag = CommonUtil.validStrByPattern(freeSelection, "^[,\uff0c \\-\\dLl]+$");
            if (!flag) {
                throw new KDBizException(ResManager.loadKDString("自定义提取范围输入错误，请按要求输入提取范围。", "IeUtils_93", "ai-cvp-common", new Object[0]));
            }
            // `CommonUtil.validAndGetInputPages` turns the text into page numbers within the page
            // total and adds them to `resultSet`.
            CommonUtil.validAndGetInputPages(resultSet, freeSelection, totalPageCount);
            if (resultSet.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员处理。", "IeUtils_94", "ai-cvp-common", new Object[0]));
            }
            // The stored selection is the normalized text, which is what history rows record as
            // the page range.
            pageSelection.setFreeSelection(formatCusomizeInput(freeSelection));
        }
    }

    /**
     * 自定义页码输入格式转换
     *
     * @param freeSelection
     * @return
     */
    private static String formatCusomizeInput(String freeSelection) {
        // For example " 1， 3 - 5 " becomes "1,3-5": trimmed, full-width comma replaced, all spaces
        // removed.
        if (StringUtils.isEmpty(freeSelection)) {
            return freeSelection;
        }
        freeSelection = freeSelection.trim();
        freeSelection = freeSelection.replace('，', ',');
        if (freeSelection.contains(" ")) {
            freeSelection = freeSelection.replace(" ", "");
        }
        return freeSelection;
    }


    /**
     * Uploads a stream as "tieFile" using business config "A" and `COMMON_SPLIT`, with positions
     * off. The stream is closed in every case.
     */
    public static Map<String, Object> reqSplitFilesAlgoResult(InputStream inputStream, String fileName, List<Integer> pagesSet, String type) throws Exception {
        try {
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntityBuilder.addBinaryBody("tieFile", inputStream, ContentType.MULTIPART_FORM_DATA, fileName);
            return reqAlgo(multipartEntityBuilder, pagesSet, "A", IeExtractTypeEnum.COMMON_SPLIT.getExtractType(), type, false, null);
        } finally {
            StreamHandleUtils.closeResource(inputStream);
        }
    }


    /**
     * Adds the shared text fields to a multipart request, posts it to create a task, and returns
     * the raw response under "result" with the elapsed milliseconds under "costTime".
     */
    private static Map<String, Object> reqAlgo(MultipartEntityBuilder multipartEntityBuilder, List<Integer> pagesSet, String businessConfig, int tieType, String type, boolean needSite, String resolution) throws Exception {

        if (multipartEntityBuilder == null) {
            throw new KDBizException(new ErrorCode("42000", ResManager.loadKDString("文件获取异常，请联系管理员检查。", "IeUtils_59", "ai-cvp-common", new Object[0])), new Object[0]);
        }
        Map<String, Object> resultMap = new HashMap<>();
        RequestContext requestContext = RequestContext.get();
        String tenantCode = requestContext.getTenantCode();
        String tenantName = requestContext.getTenantInfo().getName();
        // Pages are sent comma-joined in list order, for example "1,2,5".
        String pageStr = pagesSet.stream().map(String::valueOf).collect(Collectors.joining(","));
        multipartEntityBuilder.addTextBody("targetPageNums", pageStr);
        multipartEntityBuilder.addTextBody("businessConfig", businessConfig);
        multipartEntityBuilder.addTextBody("sourceType", "cvp");
        multipartEntityBuilder.addTextBody("tenantCode", tenantCode);
        multipartEntityBuilder.addTextBody("tenantName", tenantName);
        // The service receives `COMMON_EXTRACT` for the combined multi-model type; the history row
        // still records the original type.
        if (tieType == IeExtractTypeEnum.COMMON_AND_VLLM_EXTRACT.getExtractType()) {
            tieType = IeExtractTypeEnum.COMMON_EXTRACT.getExtractType();
        }
        // The auto type is sent as type 1.
        if(tieType == IeExtractTypeEnum.AUTO_EXTRACT.getExtractType()){
            tieType = 1;//自动适配回退为类型1
        }
        multipartEntityBuilder.addTextBody("tieType", tieType + "");//表格处理模式
        multipartEntityBuilder.addTextBody("docWithSiteAndPageNum", "false");
        multipartEntityBuilder.addTextBody("needSite", String.valueOf(needSite));
        multipartEntityBuilder.addTextBody("type", type);
        // A null resolution is sent as an empty field rather than left out.
        String resolutionValue = resolution != null ? resolution : "";
        logger.info("【resolution调试】reqAlgo传递resolution到vrsp：'{}', tieType:{}", resolutionValue, tieType);
        multipartEntityBuilder.addTextBody("resolution", resolutionValue);
        HttpEntity httpEntity = multipartEntityBuilder.build();
        logger.info("IE 创建文档信息提取任务");
        long startTime = System.currentTimeMillis();

        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/tie/createTask", httpEntity);
        long endTime = System.currentTimeMillis();
        logger.info(String.format("IE 创建信息提取任务完成,请求返回结果：%s", resultStr));
        resultMap.put("result", resultStr);
        resultMap.put("costTime", endTime - startTime);

        return resultMap;
    }



    /**
     * 获取算法识别结果
     */
    private static Map<String, Object> getAlgoResult(StartComparisonFile file, AlgoPageNumAndFileIdVO algoFileVO,
                                                     List<Integer> pagesSet, String businessConfig, int tieType, String type, boolean needSite, String resolution) throws Exception {
        // 调用算法识别结果
        String fileType = file.getFileType();
        // The file type set during validation is required, because it decides between local and
        // remote processing.
        logger.info("fileType:{}", fileType);
        if(StringUtils.isEmpty(fileType)){
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("未知文件类型,创建任务失败。",
                    "IeUtils_97", "ai-cvp-common", new Object[] {})), new Object[0]);
        }
        Map<String, Object> map = null;
        boolean reqVrsp = true;
        // Spreadsheets never reach the service. A database-generated id becomes the task id, the
        // extraction runs on a pooled thread, and `buildResult` returns a response shaped like the
        // service's. `reqVrsp` false marks this on the history row.
        if("xls,xlsx".contains(fileType.toLowerCase())){
            reqVrsp = false;
            // xls和xlsx文件不传至算法端，后台单表格识别
            long taskId =  DB.genLongId("cvp_ie_history");
            String traceId = RequestContext.get().getTraceId();
            ThreadUtils.get().execute(new IeExtractWrapRunnable(file, taskId, traceId));
            map = buildResult(taskId);
        } else {
            // 其他格式文件请求算法端识别
            map = getOtherAlgoResult(file, algoFileVO, pagesSet, businessConfig, tieType, type, needSite, resolution);
        }
        map.put("reqVrsp", reqVrsp);
        return map;
    }


    /**
     * Mimics the service response (`requestId`, `errorCode` 0, `description`, `data.taskId`) and
     * wraps it with a fixed `costTime` of 1000, so callers parse local and remote results the same
     * way.
     */
    private static Map<String, Object> buildResult(long taskId) {
        Map<String, Object> map = new HashMap<>(16);
        map.put("requestId", RequestContext.get().getTraceId());
        map.put("errorCode", 0);
        map.put("description", ResManager.loadKDString("请求成功。", "IeUtils_36", "ai-cvp-common", new Object[0]));
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("taskId", taskId);
        map.put("data", resultMap);

        Map<String, Object> rMap = new HashMap<>(16);
        rMap.put("result", JSON.toJSONString(map));
        rMap.put("costTime", 1000);
        return rMap;
    }


    private static Map<String, Object> getOtherAlgoResult(StartComparisonFile file, AlgoPageNumAndFileIdVO algoFileVO,
                                                          List<Integer> pagesSet, String businessConfig, int tieType, String type, boolean needSite, String resolution) throws Exception {
        // Try-with-resources closes the temp-file stream on every path. When an algorithm file id
        // is known, only the id is sent and the stream is not read.
        String fileName = file.getFileName();
        String tempFileId = file.getTempFileId();
        InputStream inputStream = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, tempFileId);
        try(InputStream in = inputStream) {

            if (inputStream == null) {
                throw new KDBizException(ResManager.loadKDString("系统异常，获取文件异常，请联系管理员处理。",
                        "IeUtils_95", "ai-cvp-common", new Object[]{}));
            }

            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            if (algoFileVO != null && algoFileVO.getFileId() != null) {
                // 已有算法端文件id时只传id，不再上传文件
                multipartEntityBuilder.addTextBody("fileId", algoFileVO.getFileId() + "");
            } else {
                multipartEntityBuilder.addBinaryBody("tieFile", inputStream, ContentType.MULTIPART_FORM_DATA, fileName);
            }
            /** 请求算法端识别 **/
            return reqAlgo(multipartEntityBuilder, pagesSet, businessConfig, tieType, type, needSite, resolution);
        }

    }

    private static void initCustom(IFormView view) {
        // 获取上传文件接口地址
        String domainContextUrl = UrlService.getDomainContextUrl();
        // The upload address is built from the current domain context and sent to the front end
        // for attachment uploads.
        String attUrl = String.format("%s/attachment/upload.do", domainContextUrl);
        // 获取自定义参数的值
        FormShowParameter showParameter = view.getFormShowParameter();
        String operate = (String)showParameter.getCustomParam("ie_operate_type");
        Object billId = showParameter.getCustomParam("billid");
        String businessObj = (String)showParameter.getCustomParam("businessobject");
        Object defaultPlanIdObj = showParameter.getCustomParam("mouldId");
        String pageId = view.getPageId();
        // 存储提取方案id
        Object planIdObj = null;
        // The plan id is cached as "<pageId>_planId"; a failed read is only logged.
        try {
            planIdObj = showParameter.getCustomParam("ie_plan_id");
            if(planIdObj != null){
                view.getPageCache().put(pageId + "_planId", planIdObj.toString());
            }
        } catch (Exception e) {
            logger.error("未获取到视图中的方案id");
        }
        IeInitCustomVO initDataVO;
        // Test runs offer only the plan passed in "ie_plan_id".
        if("ie_test_task".equals(operate)){
            // 小窗测试任务
            initDataVO = new IeInitCustomVO(operate, attUrl, billId != null ? billId.toString() : "");
            List<IeExtractPlanVO> list = buildPlanList(planIdObj, businessObj, null);
            initDataVO.setPlanList(list);
        } else if("ie_show_task".equals(operate)){
            // 打开任务记录
            logger.info("进入操作：{}", "ie_show_task");
            // The "id" parameter is cast to `Long`; `getHistoryShowParameter` sets it as a long.
            long fid = (Long) showParameter.getCustomParam("id");
            TieExtractData history = getHistory(fid);
            // Missing and cancelled tasks both end here without sending init data.
            if(history == null){
                final String message = ResManager.loadKDString("该任务不存在或已取消，请确定该提取任务状态后再试。",
                        "IeUtils_61", "ai-cvp-plugin", new Object[]{});
                logger.info(String.format("视觉识别服务-文档信息提取，%s", message));
                view.showTipNotification(message);
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
                return;
            }

            initDataVO = new IeInitCustomVO(operate, attUrl, billId != null ? billId.toString() : "", history.getFileData(), history);
        } else if("ie_create_task".equals(operate)){
            // 直接创建任务  create tie task 直接下发新任务
            initDataVO = new IeInitCustomVO(operate, attUrl, billId != null ? billId.toString() : "");
            initDataVO.setPlanList(buildPlanList(planIdObj, businessObj, defaultPlanIdObj));

            // init file info
            InitTdaTieAttData initAttData = getBizBillFileInfo(view);
            initDataVO.setInitAttData(initAttData);
        } else {
            // Any other operate type gets only the base init data, with no plan list or file.
            initDataVO = new IeInitCustomVO(operate, attUrl, billId != null ? billId.toString() : "");
        }
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "init", initDataVO);
    }

    /**
     * With a plan id, returns just that plan. Otherwise it lists the plans in the relate config's
     * "mulieplan" entries and loads each plan for its LLM flag and page range.
     */
    private static List<IeExtractPlanVO> buildPlanList(Object planIdObj, String businessObj, Object defaultPlanIdObj) {
        List<IeExtractPlanVO> planVOS = new ArrayList<>();
        if (planIdObj != null){
            // 构建测试任务集合
            DynamicObject planObj = BusinessDataServiceHelper.loadSingle(planIdObj, "cvp_ie_mouldplan");
            if(planObj != null){
                Object extractpagesObj = planObj.get("extractpages");
                String planName = planObj.getString("name");
                boolean usellmextract = planObj.getBoolean("usellmextract");
                // The primary key is cast to `Long`, so plans are expected to have long keys.
                long planPkValue = (Long) planObj.getPkValue();
                IeExtractPlanVO ieExtractPlanVO = new IeExtractPlanVO();
                ieExtractPlanVO.setPlanId(String.valueOf(planPkValue));
                ieExtractPlanVO.setPlanName(planName);
                ieExtractPlanVO.setLlmTask(usellmextract);
                ieExtractPlanVO.setExtractPages(extractpagesObj != null ? extractpagesObj.toString() : "");
                planVOS.add(ieExtractPlanVO);
            }
        } else {
            // 直接提取任务下发时，要取当前单据对应的方案
            QFilter businessFilter = new QFilter("businessobj", "=", businessObj);
            DynamicObject relateObj = BusinessDataServiceHelper.loadSingle("cvp_ie_relateconfig", "id,businessobj,mulieplan", new QFilter[]{businessFilter});
            if(relateObj != null){
                DynamicObjectCollection mulieplan = relateObj.getDynamicObjectCollection("mulieplan");
                planVOS.addAll(mulieplan.stream().map(p -> {
                    // 方案名称
                    DynamicObject fbasedataid = p.getDynamicObject("fbasedataid");
                    Object pkValue = fbasedataid.getPkValue();
                    IeExtractPlanVO ieExtractPlanVO1 = new IeExtractPlanVO();
                    // 说明当前方案为单据上配置的默认方案
                    if(defaultPlanIdObj != null && defaultPlanIdObj.equals(pkValue)){
                        ieExtractPlanVO1.setIsDefault(true);
                    }
                    ieExtractPlanVO1.setPlanName(fbasedataid.getString("name"));
                    ieExtractPlanVO1.setPlanId(String.valueOf(pkValue));
                    DynamicObject plan = BusinessDataServiceHelper.loadSingle(fbasedataid.getPkValue(), "cvp_ie_mouldplan");
                    if(plan != null){
                        ieExtractPlanVO1.setLlmTask(plan.getBoolean("usellmextract"));
                        ieExtractPlanVO1.setExtractPages(plan.getString("extractpages"));
                    } else {
                        ieExtractPlanVO1.setLlmTask(false);
                    }
                    return ieExtractPlanVO1;
                }).collect(Collectors.toList()));
            }
        }
        return planVOS;
    }


    /**
     * Reads "tieFileInfo" from the parent page's cache. A missing parent id, parent view, cache
     * entry or valid parse gives an empty `InitTdaTieAttData`, and so does a failed file check.
     */
    private static InitTdaTieAttData getBizBillFileInfo(IFormView view) {
        // 校验是否有视图传入文件信息
        InitTdaTieAttData initAttData = new InitTdaTieAttData();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object parentPageId = formShowParameter.getCustomParam("pageId");
        if(parentPageId == null){
            logger.error("parent pageId is null,default with no file select.");
            return initAttData;
        }

        IFormView parentView = view.getViewNoPlugin(String.valueOf(parentPageId));
        if (parentView == null) {
            logger.info("parent view is null,default with no file select.");
            return initAttData;
        }
        IPageCache pageCache = parentView.getPageCache();
        String fileInfo = pageCache.get("tieFileInfo");
        if (StringUtils.isEmpty(fileInfo)) {
            logger.info("no preset file,return");
            return initAttData;
        }

        initAttData = JSON.parseObject(fileInfo, InitTdaTieAttData.class);
        if (initAttData == null) {
            logger.error("未转换为可识别的对象，结束。");
            return new InitTdaTieAttData();
        }

        // init check deal valid ex
        try {
            CommonUtil.validFileWhenInit(initAttData, "");
        } catch (Exception e) {
            logger.info("校验异常，记录日志,并清空对应的文件信息" , e);
            initAttData = new InitTdaTieAttData();
        }
        return initAttData;
    }

    public static List<Map<String, String>> getBusinessFieldsList(MainEntityType businessObjType,
                                                                  String currentPlanFormId) {
        List<Map<String, String>> businessFields = null;
        // A null entity type gives null instead of an empty list.
        if (businessObjType != null) {
            businessFields = buildDynamicFields(businessObjType);
        }
        return businessFields;
    }

    /**
     * One map per field of the business entity; fields that produce nothing are skipped.
     */
    private static List<Map<String, String>> buildDynamicFields(MainEntityType businessObjType) {
        List<Map<String, String>> list = new ArrayList<>();
        Map<String, IDataEntityProperty> allFields = businessObjType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            IDataEntityProperty value = entry.getValue();
            Map<String, String> props = getProps(value, businessObjType);
            if (props != null && !props.isEmpty()) {
                list.add(props);
            }
        }
        return list;
    }

    /**
     * Main-entity fields count only when they belong to this exact entity. Entry fields get keys
     * such as "entry1.qty" with labels formed from the entry and field display names. Fields under
     * any other parent type are left out.
     */
    private static Map<String, String> getProps(IDataEntityProperty value, MainEntityType businessObjType) {
        Map<String, String> map = new HashMap<>();
        if (value != null) {
            IDataEntityType parent = value.getParent();
            if (parent instanceof MainEntityType) {// 主实体字段
                if (parent.equals(businessObjType)) { // 是否为业务单据主实体
                    map = getRefProp(value);
                }
            } else if (parent instanceof EntryType) {// 单据体实体字段
                LocaleString parentLocal = parent.getDisplayName();
                String entryName = parentLocal.getLocaleValue();
                String entryCode = parent.getName();
                Map<String, String> refProp = getRefProp(value);
                if (!refProp.isEmpty()) {
                    for (Map.Entry<String, String> entry : refProp.entrySet()) {
                        String refKey = entry.getKey();
                        String refValue = entry.getValue();
                        map.put(entryCode.concat(".").concat(refKey), entryName.concat(".").concat(refValue));
                    }
                }
            }
        }
        return map;
    }

    /**
     * Base-data fields expand recursively into their sub-fields: a "customer" field with sub-field
     * "name" gives key "customer.name". Multi-select base data gives nothing, and a field with no
     * display name uses its code as the label.
     */
    private static Map<String, String> getRefProp(IDataEntityProperty value) {
        // 字段名称 没有名称 则取code
        String fieldCode = value.getName();
        LocaleString fieldLocalName = value.getDisplayName();
        String fieldName = "";
        if (fieldLocalName != null) {
            fieldName = fieldLocalName.getLocaleValue();
        } else {
            fieldName = fieldCode;
        }
        Map<String, String> map = new HashMap<>();
        if (value instanceof BasedataProp) {// 基础资料字段
            RefEntityType refEnityType = (RefEntityType)((BasedataProp)value).getDynamicComplexPropertyType();
            Map<String, IDataEntityProperty> fields = refEnityType.getFields();
            for (Map.Entry<String, IDataEntityProperty> subEntry : fields.entrySet()) {
                IDataEntityProperty subValue = subEntry.getValue();
                Map<String, String> refProp = getRefProp(subValue);
                for (Map.Entry<String, String> entry : refProp.entrySet()) {
                    String refKey = entry.getKey();
                    String refValue = entry.getValue();
                    map.put(fieldCode.concat(".").concat(refKey), fieldName.concat(".").concat(refValue));
                }

            }
        } else if (value instanceof MulBasedataProp) {// 基础资料多选字段
            // 界面暂时不支持--嵌套引用类型实体字段多选判断和获取值
            logger.info("暂时忽略多选基础资料..");
        } else {
            map.put(fieldCode, fieldName);
        }

        return map;
    }

    /**
     * Keeps only entries whose `fieldType` is one of the listed codes. Keys are prefixed with the
     * entry entity unless it equals the entity number or the business object name; for example
     * "entry1" and "qty" give "entry1.qty".
     */
    public static List<Map<String, String>> createBusinessFields(String entityNumber, String businessObjName, List<Map<String, Object>> listNodes) {
        if(listNodes == null) {
            return Collections.emptyList();
        }
        List<Map<String, String>> list = new ArrayList<>(listNodes.size());
        for(Map<String, Object> map: listNodes) {
            int fieldType = (Integer)map.get("fieldType");
            if(fieldType != -9 && fieldType != 3 && fieldType != 4 && fieldType != 91 && fieldType != 93) {
                continue;
            }
            String entryEntity =  (String)map.get("entryEntity");
            String fieldName = (String)map.get("fieldName");
            String fieldCaption = (String)map.get("fieldCaption");

            String key = fieldName;
            if(!StringUtils.isEmpty(entryEntity) && !entityNumber.equals(entryEntity)
                    && !businessObjName.equals(entryEntity)) {
                key = entryEntity + "." + fieldName;
            }
            // A `LinkedHashMap` with one entry, matching the one-entry mapping maps used elsewhere
            // in this class.
            Map<String, String> bussinesMap = new LinkedHashMap<>(2);
            bussinesMap.put(key, fieldCaption);

            list.add(bussinesMap);
        }

        return list;
    }


    /**
     * Builds the form parameters for showing one history task. `initCustom` reads "id" and
     * "ie_operate_type" from them.
     */
    public static FormShowParameter getHistoryShowParameter(long id) {
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject historyObj = QueryServiceHelper.queryOne("cvp_ie_history", "id,busbillname,busbillno,billid", new QFilter[]{qFilter});
        if(historyObj == null){
            throw new KDBizException(ResManager.loadKDString("查询不到记录，请刷新后重试！",
                    "IeUtils_96", "ai-cvp-common", new Object[]{}));
        }
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setCustomParam("id", id);
        showParameter.setCustomParam("ie_operate_type", "ie_show_task");
        // The bill id is passed as a string; `initCustom` converts it with `toString`, so both
        // types work there.
        showParameter.setCustomParam("billid", String.valueOf(historyObj.getLong("billid")));
        showParameter.setCustomParam("ie_bill_number", historyObj.getString("busbillno"));
        showParameter.setCustomParam("ie_bill_name", historyObj.getString("busbillname"));
        return showParameter;
    }


    /**
     * Opens `cvp_ie_info` as a modal at 99% width and height.
     */
    private static FormShowParameter getFormShowParameter() {
        FormShowParameter showParameter = new FormShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("99%");
        styleCss.setHeight("99%");

        showParameter.setFormId("cvp_ie_info");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        return showParameter;
    }

}
