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

/**
 * ie 工具类
 *
 **/
public class IeUtils {

    private IeUtils() {
        // Throwing here stops instantiation even through reflection.
        throw new KDBizException("tools class should not init by Constructors.");
    }

    private static Log logger = LogFactory.getLog(IeUtils.class);

    private static final String VALID_FILE_ERROR = "validFileError";

    private static final String VALID_LICENSE_ERROR = "validLicenseError";

    private static final String SYSTEM_ERROR = "systemError";

    private static final String APP_PLUGIN = "ai-cvp-plugin";

    public static final String GET_CURRENCY_BILLFORMID = "bd_currency";

    public static final String SHOW_F7_ACTIONID = "showF7ActionId";

    /**
     * 自定义按钮功能
     *
     * @param view
     * @param eventName
     * @param args
     **/
    public static void customOperate(IFormView view, String eventName, String args) {
        logger.info("IE 自定义控件操作 - 当前操作类型 ：{} ", eventName);
        // 判断web控件的加载状态
        if(OcrControlUtils.checkWebStatus(view, eventName, args)) {
            // When the web control check returns true, the event is not processed at all.
            return;
        }
        try {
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
                    // Long.parseLong throws on null or non-numeric args, and the catch below
                    // reports it as an extraction error.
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
                default:
                    // An unknown event name only shows a notification. It throws nothing, so no
                    // failed call is reported.
                    view.showErrorNotification(ResManager.loadKDString("不存在【%s】的操作命令。", "IeUtils_63", "ai-cvp-common", eventName));
                    break;
            }
        } catch (Exception e) {
            view.showErrMessage(e.getMessage(),ResManager.loadKDString("文档信息提取异常:", "IeUtils_2", "ai-cvp-plugin"));
            logger.error(" 自定义信息提取 控件 操作码: " + eventName + "信息提取异常: " + e.getMessage(),e);
            // Any exception from any event, including a bad number in args, ends here. It reports
            // a failed call count under the current trace id and sets ieBreakOff to TRUE. The
            // validation paths in cancelTask set it to an empty string instead.
            String traceId = RequestContext.get().getTraceId();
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
            String tips = ResManager.loadKDString("必要参数为空，请检查后重试。", "IeUtils_3", "ai-cvp-common");
            view.showTipNotification(tips);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", "");
            return;
        }
        // Malformed JSON throws from parseObject and is handled by the catch in customOperate.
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
        // fid takes precedence over taskId when both are given. A non-numeric fid throws
        // NumberFormatException, which reaches the catch in customOperate.
        if (StringUtils.isNotEmpty(fid)) {
            filters.add(new QFilter("id", "=", Long.parseLong(fid)));
        } else if (StringUtils.isNotEmpty(taskId)) {
            filters.add(new QFilter("taskid", "=", taskId));
        }
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("cvp_ie_history",
                "id,taskid,extractstatus,progressinfo,billenddate", filters.toArray(new QFilter[]{}));
        if (taskObj != null) {
            // The stored taskid replaces the one from args, so a lookup by fid cancels the task
            // recorded on that row, whatever taskId was sent.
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
            TdaCancelTaskResultVO resultVO = CommonUtil.cancelTask(taskId, LicenseCountServiceNameEnum.TIE_SERVICE_FOR_PDF, SourceTypeEnum.INFOEXTRACT);
            // A null result or a false cancel flag is turned into a KDBizException so it is
            // handled by the catch below. In that case the history row is left unchanged.
            if (resultVO == null || !resultVO.getCancelResult()) {
                throw new KDBizException(ResManager.loadKDString("取消任务异常，请联系管理员。","IeUtils_7", "ai-cvp-common"));
            }
            String alertMsg = ResManager.loadKDString(
                            String.format("取消任务成功，任务编码：%s，当前已识别页数：%d，已识别的页数已计入许可消耗数量中。", taskId, resultVO.getUsedNum()), "IeUtils_6", "ai-cvp-common");
            logger.info(alertMsg);
            // 更新数据库数据
            updateDB(taskObj, resultVO);
            view.showSuccessNotification(alertMsg);
        } catch (KDBizException ke) {
            logger.error("取消任务失败。" , ke);
            String message = ke.getMessage();
            // A KDBizException without a message falls back to a retry hint.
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
        int usedCount = resultVO.getUsedNum();
        int totalCount = resultVO.getTotalNum();
        // Marks the task cancelled and stamps the end time before saving the single row.
        taskObj.set("extractstatus", "cancel");
        taskObj.set("billenddate", new Date());
        // Total pages come first, then recognised pages. For example, a total of 10 and 4 used
        // gives "共10页，已识别  4  页".
        taskObj.set("progressinfo", String.format(ResManager.loadKDString("共%s页，已识别  %s  页，请稍候...", "IeUtils_64", "ai-cvp-common"), totalCount, usedCount));
        SaveServiceHelper.save(new DynamicObject[]{taskObj});
    }

    /***
     * 展示f7列表
     *
     * @param view
     * @param args
     */
    private static void showF7(IFormView view, String args) {
        if (StringUtils.isEmpty(args)) {
            CommonUtil.errorTips(view, ResManager.loadKDString("必要参数为空，请联系管理员处理。", "IeUtils_65", "ai-cvp-common"),
                    ResManager.loadKDString("必要参数为空，请联系管理员处理。", "IeUtils_65", "ai-cvp-common"),
                    "customtda", "showF7");
            return;
        }
        TieShowF7VO tieShowF7VO = JSON.parseObject(args, TieShowF7VO.class);
        String type = tieShowF7VO.getType();
        String basebillFromId = null;
        // Only "currency" maps to a base-data form. Any other type ends in the error tip below.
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
        // The list shows only rows with status "C" and enable "1".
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
        // The close callback is keyed by actionId, so the receiver must check the same
        // SHOW_F7_ACTIONID.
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
        IDataModel model = view.getModel();
        MainEntityType dataEntityType = model.getDataEntityType();
        // A null array does nothing, and so does a call with no keys. Each listed field has its
        // business-changed flag cleared so that it is not counted as a user edit.
        if (modelKey != null) {
            Arrays.stream(modelKey).forEach(mkey -> {
                int planConfigOrdinal = dataEntityType.getProperty(mkey).getOrdinal();
                model.getDataEntity().getDataEntityState().setBizChanged(planConfigOrdinal, false);
            });
        }
    }
}
