/*
 * Turns a form into a test bench for remote CVP services. The user picks a registered service
 * string of the form "Interface#method", and propertyChanged shows only the inputs that service
 * reads. The OK button reaches callCVPmservice through click. That method splits the service
 * string, gathers form values into a parameter map, and either dispatches the call directly or
 * hands it to getTempFileAndReqMservice when uploaded files are involved. Responses from both
 * paths go into one shared result list that is serialized into the result field, and task-creating
 * calls write the returned task id into the taskid field so a later query call can pick it up.
 */
package kd.ai.cvp.msdemo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.Files;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.pdfbox.io.IOUtils;

/**
 * 微服务测试表单插件：按所选注册服务组装入参并调用 CVP 微服务
 */
public class CvpMserviceTestPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * Shared logger. Both exception handlers use it, and so do the response traces of the
     * document-extraction calls, so failed requests can be followed in the log.
     */
    private static final Log logger = LogFactory.getLog(CvpMserviceTestPlugin.class);
    /**
     * Field key of the service selector. Its value is one of the "Interface#method" strings below,
     * and both propertyChanged and callCVPmservice switch on it.
     */
    private static final String KEY_INTERFACE = "interface_service";
    /**
     * Same key as KEY_ATTACHMENTFIELD. registerListener and afterCreateNewData use this name, and
     * the service branches use the other, but both address one attachment panel.
     */
    private static final String ATTACHMENT = "attachmentfield";
    private static final String BUSINESSOBJECT = "businessobject";
    private static final String CLOUDID = "cloudid";
    private static final String APPID = "appid";
    /**
     * CLASSIFY and KEY_CLASSIFY hold the same key, so hiding or showing either name affects the
     * same classifier field.
     */
    private static final String CLASSIFY = "classify";
    private static final String KEY_CLASSIFY = "classify";
    /**
     * Template base-data field. Its NUMBER property becomes the template number whenever the
     * preset-template checkbox is off.
     */
    private static final String KEY_TEMPLATENUMBER = "templatenumber";
    private static final String KEY_BANKACCOUNTS = "bankaccounts";
    private static final String KEY_ACCOUNTNAMES = "accountnames";
    private static final String KEY_PLANINFO = "planinfo";
    private static final String KEY_ATTACHMENTFIELD = "attachmentfield";
    /**
     * Second attachment panel. Only the two comparison services read it, and they take its first
     * file as the document compared against the base file.
     */
    private static final String KEY_ATTACHMENTFIELD_2 = "attachmentpanelap";
    private static final String KEY_GENERALTABLEPRESET = "generaltablepreset";
    /**
     * Multi-line result field. It is cleared whenever the service changes and filled with the
     * serialized result list after each dispatch.
     */
    private static final String KEY_RESULTAP = "resultap";
    private static final String KEY_EXTRACT_VARIABLE_SITE = "exparam";
    private static final String KEY_EXTRACT_VARIABLE_SITE_TAG = "exparam_tag";
    /**
     * Multi-select base-data field of tie plans. Each row holds the selected plan under
     * "fbasedataid", and the plan numbers are joined with commas before they are sent.
     */
    private static final String KEY_TIE_PLAN = "multieplan";
    private static final String KEY_TDA_PLAN = "tdaplannumber";
    /* 提示词 */
    private static final String KEY_PROMPTWORDS = "promptwords";
    /* 业务任务ID */
    private static final String KEY_BIZTASKID = "biztaskid";
    /* 接口参数在入参附件路径中 */
    private static final String KEY_USEATTACHPATH = "useattachpath";
    /* 是否提取表格数据 */
    private static final String KEY_EXTRACTTABLE = "extracttable";
    /* 是否提取文档中的图片信息 */
    private static final String KEY_EXTRACTIMAGEINDOC = "extractimageindoc";
    /* 返回参数中是否携带文本的位置和页码信息 */
    private static final String KEY_DOCWITHSITEANDPAGE = "docwithsiteandpage";
    /* 返回结果的表格类型 */
    private static final String KEY_TABLEOUTTYPE = "tableouttype";
    /* 回调信息 */
    private static final String KEY_CALLBACK = "callback";
    /* agentflow */
    private static final String KEY_AGENT_FLOW_FLEX = "flexpanelap3";
    /* agentflow 模板id */
    private static final String KEY_AGENT_FLOW_TEMPLATEID = "templateid";
    /* agentflow 模板类型 */
    private static final String KEY_AGENT_FLOW_TEMPLATETYPE = "templatetype";
    /* agentflow 业务对象 */
    private static final String KEY_AGENT_FLOW_BIZ_OBJ = "bizobj";
    /* agentflow mapid */
    private static final String KEY_AGENT_FLOW_MAPID = "mapid";
    /* 红线条款 */
    private static final String KEY_RED_STR = "redstr";
    /**
     * The red clause text is read from this tag field, while KEY_RED_STR is only used to show or
     * hide the input.
     */
    private static final String FIELD_RED_STR_TAG = "redstr_tag";
    /* 页码字符串 */
    private static final String KEY_PAGE_LIST_STR = "pagestr";
    /* 单据id */
    private static final String KEY_BILL_ID = "billid";
    /**
     * Property read from selected base-data objects, such as templates, tie plans, classifiers and
     * business objects, to obtain their code.
     */
    private static final String NUMBER = "number";
    /**
     * Map key under which the TDA branch stores the bill id. It equals the literal "billId" used
     * by the tie branch and read back in getTempFileAndReqMservice.
     */
    private static final String BILLID = "billId";
    /**
     * Links a create call to its follow-up query. Task-creating services write the returned id
     * here, and the query services read it from the same field.
     */
    private static final String TASKID = "taskid";
    private static final String JSON_INPUTPARAM = "largetext_json";
    /**
     * The combined-classifier services read the raw JSON text from this tag field and pass it
     * unchanged as their only argument.
     */
    private static final String LARGETEXT_JSON_INPUTPARAM = "largetext_json_tag";
    /**
     * Each VALUE_ constant is matched exactly against the selector value. callCVPmservice splits
     * it at '#' into the interface name and the method name used for dispatch.
     */
    private static final String VALUE_TIEFIELDS = "OcrService#getAllTieFields";
    private static final String VALUE_EXTRACTVARIABLESSITE = "OcrService#extractVariablesSite";
    /* 红线条款变更 */
    private static final String VALUE_RED_CLAUSE_CHANGE = "OcrService#getContractRedClauseAlter";
    /* 同套创建任务*/
    private static final String VALUE_TIE_CREATE_TASK = "OcrService#createTieTask";
    /* 同套创建任务*/
    private static final String VALUE_TIE_CREATE_TASK_WITH_PLANINFO = "OcrService#createTieTaskV2";
    /* 同套根据任务id查询 */
    private static final String VALUE_TIE_QUERY_TASK = "OcrService#queryTieTaskResult";
    /* 差异比对创建任务*/
    private static final String VALUE_TDA_CREATE_TASK = "OcrService#createTdaTask";
    /* 快速合同比对 */
    private static final String VALUE_QUICK_TDA_TASK = "OcrQuickDocDiffService#quickDocDiff";
    /* 差异比对根据任务id查询 */
    private static final String VALUE_TDA_QUERY_TASK = "OcrService#queryTdaTaskResult";
    /* 复杂文档抽取 */
    private static final String VALUE_COMPLEX_EXTRACT_CREATE_TASK = "OcrService#complexDocExtract";
    /* 查询复杂文档抽取 */
    private static final String VALUE_COMPLEXT_EXTRACT_TASK_QUERY = "OcrService#queryComplexDocExtractInfo";
    /* 创建分类 */
    private static final String VALUE_CREATE_CLASSIFIER_TASK = "OcrClassifierService#createClassifyFilesTask";
    /* 查询分类 */
    private static final String VALUE_QUERY_CLASSIFIER_RESULT = "OcrClassifierService#queryClassifyResult";
    /* 创建简单文档抽取 */
    private static final String VALUE_CREATE_COMPLEX_SIMPLE_EXTRACT = "OcrService#createSimpleComplexDocExtract";
    /* 查询简单文档抽取 */
    private static final String VALUE_QUERY_COMPLEX_SIMPLE_EXTRACT_RESULT = "OcrService#querySimpleComplexDocExtractBatch";
    /* 组合分类创建或更新 */
    private static final String VALUE_CREATE_OR_UPDATE_COMBINED_CLASSIFIER = "OcrClassifierService#updateClassifierInfos";
    /* 组合分类创建或更新 大模型*/
    private static final String VALUE_UPDATE_COMBINED_CLASSIFIER_LLM = "OcrClassifierService#updateClassifierInfoLlms";
    /* 组合分类删除 */
    private static final String VALUE_DELETE_COMBINED_CLASSIFIER = "OcrClassifierService#deleteClassifierInfos";
    /* 组合单个分类 */
    private static final String VALUE_CLASSIFY = "OcrClassifierService#singleClassify";
    /* agent flow ocr */
    private static final String VALUE_AGENT_FLOW_OCR = "AgentFlowService#getBizObjList";
    /* AtentFlow路径树 */
    private static final String VALUE_AGENT_FLOW_TREE = "AgentFlowService#getTemplateAndMappingFields";
    /* 调用新动态模板接口，将文件URL发送到CVP */
    private static final String VALUE_OCR_WITH_URL = "OcrService#distinguishOcrByUrl";
    /* 调用预置模板解析图片URL地址返回识别结果 */
    private static final String VALUE_OCRIMAGE = "OcrService#distinguishOcrImageWithParam";
    /* 验证CVP授权 */
    private static final String VALUE_CHECKELICENSE = "OcrService#checkCVPLicense";
    /* 验证CVP授权 */
    private static final String VALUE_CHECKELICENSE8 = "OcrService#checkCVPLicense8";
    /* 验证AIS是否可用 */
    private static final String VALUE_VALID_AIS_USABLE = "AisEntityService#validAisUsable";
    /* 获取合同红线条款变更 */
    private static final String VALUE_GET_RED_CLAUSE_CHANGE = "OcrService#getContractRedClauseAlter";
    /* 创建DIE模板计划*/
    private static final String VALUE_CREATE_IE_MOULD_PLAN = "OcrService#createIeMouldPlan";
    /* 删除DIE模板计划 */
    private static final String VALUE_DELETE_IE_MOULD_PLAN = "OcrService#deleteIeMouldPlan";
    /* 查询DIE模板计划的抽取方式 */
    private static final String VALUE_QUERY_PLAN_EXTRACT_WAY = "OcrService#queryIePlanExtractWay";
    /* 查询DIE模板计划的模型列表 */
    private static final String VALUE_QUERY_PLAN_MODEL_LIST = "OcrService#queryIePlanModelList";
    /**
     * Despite its prefix, this is the key of a form checkbox. When it is ticked, image and URL OCR
     * take the template number from the preset combo instead of the template base data.
     */
    private static final String VALUE_CHECKBOX = "checkboxfield";

    /**
     * Runs before the form is shown, so it is the place to hook the controls whose events this
     * plugin handles.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentEdit = this.getView().getControl(ATTACHMENT);
        // The panel may not be on the layout. Registration is skipped in that case instead of
        // failing the form load.
        if (attachmentEdit != null) {
            attachmentEdit.addUploadListener(this);
        }

        Button btnok = this.getView().getControl("btnok");
        // Without this registration, click would never receive OK presses and no service could be
        // called.
        btnok.addClickListener(this);
    }


    /**
     * Only the OK button is handled here. Clicks on other controls reach the superclass and
     * nothing else.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IFormView view = this.getView();
        if ("btnok".equals(key)) {
            callCVPmservice(view);
        }
    }

    /**
     * 打开表单时
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Initial layout before any service is chosen: only the template field is forced visible.
        // Service-specific inputs appear once propertyChanged reacts to a selection.
        IFormView view = this.getView();
        view.setVisible(Boolean.TRUE, KEY_TEMPLATENUMBER);
        view.setVisible(Boolean.FALSE, KEY_CLASSIFY, ATTACHMENT, KEY_ATTACHMENTFIELD_2, KEY_GENERALTABLEPRESET, VALUE_CHECKBOX,
                KEY_TIE_PLAN, KEY_EXTRACT_VARIABLE_SITE,KEY_RED_STR,KEY_PAGE_LIST_STR,KEY_BILL_ID,KEY_AGENT_FLOW_FLEX);
    }

    /**
     * 字段值发生改变时
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Both branches below are chosen by the name of the changed field. Changes to any other
        // field leave the view untouched.
        IDataEntityProperty property = e.getProperty();
        String key = property.getName();
        // 获得视图对象
        IFormView view = this.getView();
        // 获取实体对象
        IDataModel model = this.getModel();

        // Each entry of the change set is handled in turn. The service value is read again for
        // every entry so that the checkbox branch compares against the current selection.
        ChangeData[] changeSet = e.getChangeSet();
        try {
            for (ChangeData changeData : changeSet) {
                Object newValue = changeData.getNewValue();
                // A null new value becomes "". That keeps the string switch below from receiving
                // null, which would throw before any case is tested.
                String newValueStr = "";
                if (newValue != null) {
                    newValueStr = newValue.toString();
                }
                // 获取当前选择的注册服务
                Object value = model.getValue(KEY_INTERFACE);

                // A new service selection clears the previous result, shows cloud id and app id,
                // and then shows the inputs the service reads and hides the rest. Services without
                // a case, such as the task queries, fall to default and keep whatever visibility
                // the previous selection left.
                if (KEY_INTERFACE.equals(key)) {
                    model.setValue(KEY_RESULTAP, "");
                    view.setVisible(Boolean.TRUE, CLOUDID, APPID);
                    switch (newValueStr) {
                        // Single classify and classifier-task creation both need the classifier
                        // and one attachment, so they share a single layout.
                        case VALUE_CLASSIFY:
                        case VALUE_CREATE_CLASSIFIER_TASK:
                            view.setVisible(Boolean.TRUE, CLASSIFY, ATTACHMENT);
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER,KEY_ATTACHMENTFIELD_2, VALUE_CHECKBOX,
                                    KEY_TIE_PLAN,KEY_EXTRACT_VARIABLE_SITE,KEY_RED_STR,KEY_PAGE_LIST_STR,KEY_BILL_ID,KEY_TDA_PLAN,KEY_AGENT_FLOW_FLEX);
                            break;
                        // The biz-object list call only needs template id and type. Map id and biz
                        // object stay hidden because that call does not read them.
                        case VALUE_AGENT_FLOW_OCR:
                            view.setVisible(Boolean.TRUE, KEY_AGENT_FLOW_FLEX,KEY_AGENT_FLOW_TEMPLATEID,KEY_AGENT_FLOW_TEMPLATETYPE);
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER,KEY_CLASSIFY,KEY_GENERALTABLEPRESET, VALUE_CHECKBOX,
                                    KEY_ATTACHMENTFIELD,KEY_ATTACHMENTFIELD_2,KEY_TIE_PLAN,KEY_EXTRACT_VARIABLE_SITE,KEY_RED_STR,KEY_PAGE_LIST_STR,KEY_BILL_ID,KEY_TDA_PLAN,KEY_AGENT_FLOW_MAPID,KEY_AGENT_FLOW_BIZ_OBJ);
                            break;
                        // The tree call additionally sends the biz object number and the map id,
                        // so those two inputs are shown as well.
                        case VALUE_AGENT_FLOW_TREE:
                            view.setVisible(Boolean.TRUE, KEY_AGENT_FLOW_FLEX,KEY_AGENT_FLOW_TEMPLATEID,KEY_AGENT_FLOW_TEMPLATETYPE,KEY_AGENT_FLOW_MAPID,KEY_AGENT_FLOW_BIZ_OBJ);
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER,KEY_CLASSIFY,KEY_GENERALTABLEPRESET, VALUE_CHECKBOX,
                                    KEY_ATTACHMENTFIELD,KEY_ATTACHMENTFIELD_2,KEY_TIE_PLAN,KEY_EXTRACT_VARIABLE_SITE,KEY_RED_STR,KEY_PAGE_LIST_STR,KEY_BILL_ID,KEY_TDA_PLAN);
                            break;
                        case VALUE_OCR_WITH_URL://调用新动态模板接口，将文件URL发送到CVP
                            view.setVisible(Boolean.TRUE, KEY_TEMPLATENUMBER, VALUE_CHECKBOX, KEY_ATTACHMENTFIELD);
                            view.setVisible(Boolean.FALSE, KEY_CLASSIFY,KEY_ATTACHMENTFIELD_2,KEY_TIE_PLAN,KEY_EXTRACT_VARIABLE_SITE,KEY_RED_STR,KEY_PAGE_LIST_STR,KEY_BILL_ID,KEY_TDA_PLAN,KEY_AGENT_FLOW_FLEX,KEY_AGENT_FLOW_FLEX,KEY_AGENT_FLOW_TEMPLATEID,KEY_AGENT_FLOW_TEMPLATETYPE);
                            break;
                        // This service string exists only as a literal. The same literal appears
                        // in callCVPmservice, and the two must be changed together.
                        case "OcrTemplateFiledsService#getFiledInfoByNumber"://模板维护查询
                            view.setVisible(Boolean.TRUE, KEY_TEMPLATENUMBER);
                            view.setVisible(Boolean.FALSE, KEY_CLASSIFY,KEY_ATTACHMENTFIELD,KEY_ATTACHMENTFIELD_2, VALUE_CHECKBOX,
                                    KEY_TIE_PLAN,KEY_EXTRACT_VARIABLE_SITE,KEY_RED_STR,KEY_PAGE_LIST_STR,KEY_BILL_ID,KEY_TDA_PLAN,KEY_AGENT_FLOW_FLEX);
                            break;
                        case VALUE_OCRIMAGE:
                            view.setVisible(Boolean.TRUE, KEY_TEMPLATENUMBER, VALUE_CHECKBOX, KEY_ATTACHMENTFIELD);
                            view.setVisible(Boolean.FALSE, KEY_CLASSIFY,KEY_ATTACHMENTFIELD_2,KEY_TIE_PLAN,KEY_EXTRACT_VARIABLE_SITE,KEY_RED_STR,KEY_PAGE_LIST_STR,KEY_BILL_ID,KEY_TDA_PLAN,KEY_AGENT_FLOW_FLEX);
                            break;
                        // The license checks take no form input beyond cloud id and app id, so
                        // only hide calls are made.
                        case VALUE_CHECKELICENSE:
                        case VALUE_CHECKELICENSE8:
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER,KEY_ATTACHMENTFIELD,KEY_ATTACHMENTFIELD_2, VALUE_CHECKBOX,
                                    KEY_TIE_PLAN, KEY_EXTRACT_VARIABLE_SITE,KEY_RED_STR,KEY_PAGE_LIST_STR,KEY_BILL_ID,KEY_TDA_PLAN,KEY_AGENT_FLOW_FLEX);
                            break;
                        case VALUE_VALID_AIS_USABLE:
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER, KEY_CLASSIFY, KEY_GENERALTABLEPRESET, VALUE_CHECKBOX,
                                    KEY_TIE_PLAN, KEY_EXTRACT_VARIABLE_SITE, KEY_ATTACHMENTFIELD,KEY_ATTACHMENTFIELD_2, KEY_RED_STR,KEY_PAGE_LIST_STR,KEY_BILL_ID,KEY_TDA_PLAN,KEY_AGENT_FLOW_FLEX);
                            break;
                        case VALUE_TIEFIELDS:
                            view.setVisible(Boolean.TRUE, KEY_TIE_PLAN);
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER,VALUE_CHECKBOX, KEY_CLASSIFY, KEY_GENERALTABLEPRESET, KEY_ATTACHMENTFIELD,KEY_ATTACHMENTFIELD_2,
                                    KEY_EXTRACT_VARIABLE_SITE, KEY_RED_STR,KEY_PAGE_LIST_STR,KEY_BILL_ID,KEY_TDA_PLAN,KEY_AGENT_FLOW_FLEX);
                            break;
                        // Variable extraction reads its input from the exparam tag field, so only
                        // the exparam field is shown.
                        case VALUE_EXTRACTVARIABLESSITE://变量输入提取
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER,VALUE_CHECKBOX, KEY_CLASSIFY, KEY_GENERALTABLEPRESET, KEY_ATTACHMENTFIELD,KEY_ATTACHMENTFIELD_2,
                                    KEY_TIE_PLAN, KEY_RED_STR,KEY_PAGE_LIST_STR,KEY_BILL_ID,KEY_TDA_PLAN,KEY_AGENT_FLOW_FLEX);
                            view.setVisible(Boolean.TRUE, KEY_EXTRACT_VARIABLE_SITE);
                            break;
                        case VALUE_RED_CLAUSE_CHANGE://根据红线条款变更
                            view.setVisible(Boolean.TRUE, KEY_ATTACHMENTFIELD, KEY_RED_STR);
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER,KEY_ATTACHMENTFIELD_2, VALUE_CHECKBOX,KEY_GENERALTABLEPRESET,
                                    KEY_CLASSIFY, KEY_TIE_PLAN, KEY_EXTRACT_VARIABLE_SITE,KEY_PAGE_LIST_STR,KEY_BILL_ID,KEY_TDA_PLAN,KEY_AGENT_FLOW_FLEX);
                            break;
                        // The tie task sends the first attachment with page list, plan numbers and
                        // bill id, so exactly those inputs are shown.
                        case VALUE_TIE_CREATE_TASK:
                            view.setVisible(Boolean.TRUE, KEY_ATTACHMENTFIELD, KEY_TIE_PLAN, KEY_PAGE_LIST_STR,KEY_BILL_ID);
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER,KEY_ATTACHMENTFIELD_2, VALUE_CHECKBOX,KEY_GENERALTABLEPRESET,
                                    KEY_CLASSIFY, KEY_EXTRACT_VARIABLE_SITE,KEY_TDA_PLAN,KEY_RED_STR,KEY_AGENT_FLOW_FLEX);
                            break;
                        // TDA compares two files, so both attachment panels are shown, together
                        // with the TDA plan and the bill id.
                        case VALUE_TDA_CREATE_TASK:
                            view.setVisible(Boolean.TRUE, KEY_ATTACHMENTFIELD, KEY_ATTACHMENTFIELD_2,KEY_TDA_PLAN,KEY_BILL_ID);
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER,VALUE_CHECKBOX,KEY_GENERALTABLEPRESET,
                                    KEY_CLASSIFY, KEY_EXTRACT_VARIABLE_SITE,KEY_TIE_PLAN,KEY_PAGE_LIST_STR, KEY_RED_STR,KEY_AGENT_FLOW_FLEX);
                            break;
                        // Quick comparison also reads the ignore list and use-attach-path values
                        // in callCVPmservice, but this layout only toggles the two attachment
                        // panels.
                        case VALUE_QUICK_TDA_TASK://快速合同比对
                            view.setVisible(Boolean.TRUE, KEY_ATTACHMENTFIELD, KEY_ATTACHMENTFIELD_2);
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER,VALUE_CHECKBOX,KEY_GENERALTABLEPRESET,
                                    KEY_CLASSIFY, KEY_EXTRACT_VARIABLE_SITE,KEY_TIE_PLAN,KEY_PAGE_LIST_STR, KEY_RED_STR,KEY_TDA_PLAN,KEY_BILL_ID,KEY_AGENT_FLOW_FLEX);
                            break;
                        // Complex extraction reads biz task id and callback text from the form, so
                        // both inputs are made visible with the attachment.
                        case VALUE_COMPLEX_EXTRACT_CREATE_TASK:
                            view.setVisible(Boolean.TRUE, KEY_ATTACHMENTFIELD, KEY_BIZTASKID, KEY_CALLBACK);
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER,KEY_ATTACHMENTFIELD_2, VALUE_CHECKBOX,KEY_GENERALTABLEPRESET,
                                    KEY_CLASSIFY, KEY_EXTRACT_VARIABLE_SITE,KEY_TDA_PLAN,KEY_RED_STR,KEY_AGENT_FLOW_FLEX);
                            break;
                        // Five services share one layout. The query and combined-classifier calls
                        // read taskid or the JSON tag field, and simple extraction reads the
                        // attachment and the use-attach-path flag.
                        case VALUE_QUERY_COMPLEX_SIMPLE_EXTRACT_RESULT:
                        case VALUE_CREATE_OR_UPDATE_COMBINED_CLASSIFIER:
                        case VALUE_UPDATE_COMBINED_CLASSIFIER_LLM:
                        case VALUE_DELETE_COMBINED_CLASSIFIER:
                        case VALUE_CREATE_COMPLEX_SIMPLE_EXTRACT:
                            view.setVisible(Boolean.TRUE, KEY_ATTACHMENTFIELD, KEY_USEATTACHPATH);
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER,KEY_PROMPTWORDS,KEY_CLASSIFY,BUSINESSOBJECT,
                                    KEY_GENERALTABLEPRESET,VALUE_CHECKBOX,KEY_TIE_PLAN, KEY_EXTRACT_VARIABLE_SITE,KEY_RED_STR,KEY_PAGE_LIST_STR,
                                    KEY_BILL_ID,KEY_TDA_PLAN,KEY_BIZTASKID,KEY_CALLBACK,KEY_EXTRACTTABLE,KEY_EXTRACTIMAGEINDOC,KEY_TABLEOUTTYPE
                                    ,KEY_DOCWITHSITEANDPAGE,KEY_BANKACCOUNTS,KEY_ACCOUNTNAMES,KEY_PLANINFO);
                            break;
                        // The V2 tie task replaces bill id with plan info and callback, so bill id
                        // is hidden here while it is shown for the first tie task.
                        case VALUE_TIE_CREATE_TASK_WITH_PLANINFO:
                            view.setVisible(Boolean.TRUE, KEY_ATTACHMENTFIELD, KEY_TIE_PLAN, KEY_PAGE_LIST_STR,KEY_CALLBACK);
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER,KEY_ATTACHMENTFIELD_2, VALUE_CHECKBOX,KEY_GENERALTABLEPRESET,
                                    KEY_CLASSIFY, KEY_EXTRACT_VARIABLE_SITE,KEY_TDA_PLAN,KEY_RED_STR, KEY_BILL_ID,
                                    KEY_PROMPTWORDS,KEY_BIZTASKID,KEY_USEATTACHPATH,KEY_EXTRACTTABLE,KEY_EXTRACTIMAGEINDOC,KEY_TABLEOUTTYPE,KEY_DOCWITHSITEANDPAGE,
                                    KEY_BANKACCOUNTS,KEY_ACCOUNTNAMES,KEY_AGENT_FLOW_FLEX);
                            break;
                        default:
                            break;
                    }
                } else if (VALUE_CHECKBOX.equals(key)) {
                    if (value.toString().equals(VALUE_OCRIMAGE) || value.toString().equals(VALUE_OCR_WITH_URL)) {
                        // Ticked: the file panel and preset combo are shown and the own-template
                        // field is hidden. Unticked or null: the own template returns and the
                        // preset combo is hidden. The attachment panel stays visible in both
                        // states.
                        if (newValue != null && newValue.equals(Boolean.TRUE)) {
                            view.setVisible(Boolean.TRUE, KEY_ATTACHMENTFIELD, KEY_GENERALTABLEPRESET);
                            view.setVisible(Boolean.FALSE, KEY_TEMPLATENUMBER);
                        } else {
                            view.setVisible(Boolean.TRUE, KEY_TEMPLATENUMBER);
                            view.setVisible(Boolean.FALSE, KEY_GENERALTABLEPRESET);
                        }
                    } else {
                        // The preset-template checkbox only applies to the image and URL OCR
                        // services. For any other service it is switched back off.
                        view.showTipNotification(ResManager.loadKDString("仅支持注册服务为：“自定义模板+预置模板微服务测试”时使用。", "CvpMserviceTestPlugin_0",
                                "ai-cvp-common", new Object[]{}));
                        // Reverting through the model keeps the stored value consistent with the
                        // tip just shown.
                        model.setValue(VALUE_CHECKBOX, false);
                        // Clears the model's changed flag so that the forced reset alone does not
                        // leave the form marked as modified.
                        model.setDataChanged(false);
                    }

                }
            }
        } catch (KDBizException kde) {
            // 业务异常，优先展示异常自带的信息
            logger.error("业务异常，微服务测试异常。", kde);
            // A business exception with a non-empty message shows that message. An empty one falls
            // back to the generic administrator tip.
            getView().showTipNotification(StringUtils.isEmpty(kde.getMessage()) ? ResManager.loadKDString("微服务测试异常，请联系管理员处理。", "CvpMserviceTestPlugin_1",
                    "ai-cvp-common", new Object[]{}) : kde.getMessage());
        } catch (Exception ex) {
            // 系统异常，记录日志，给予提示。
            logger.error("系统异常。", ex);
            getView().showTipNotification(ResManager.loadKDString("微服务测试异常，请联系系统管理员处理。", "CvpMserviceTestPlugin_2",
                    "ai-cvp-common", new Object[]{}));
        }

    }

    /**
     * Splits a comma-separated text field into codes, for example "G1,G2" into ["G1","G2"]. An
     * empty or null field gives a zero-length array. Parts are not trimmed, so "G1, G2" yields "
     * G2" with its leading space.
     */
    private String[] getNumbers(String fieldName) {
        String values =  (String)getModel().getValue(fieldName);
        if(StringUtils.isEmpty(values)) {
            return new String[0];
        }else {
            return values.split(",");
        }
    }

    /**
     * Builds and sends one request for the selected service and writes every response into the
     * result field. A failure anywhere in the try block is logged, and the user sees a single
     * generic tip.
     */
    private void callCVPmservice(IFormView view) {
        IDataModel model = view.getModel();
        // 获取实体对象
        DynamicObject entity = model.getDataEntity();
        String businessobject = entity.getString(BUSINESSOBJECT);
        String cloudid = entity.getString(CLOUDID);
        String appid = entity.getString(APPID);

        // Example: "OcrService#checkCVPLicense" splits into interfaceName "OcrService" and
        // methodName "checkCVPLicense". These lines run before the try block, so an exception here
        // does not reach the catch below.
        String interfaceMethod = entity.getString(KEY_INTERFACE);
        String[] parts = interfaceMethod.split("#");
        String interfaceName = parts[0];
        String methodName = parts[1];
        try {
            // The common request values travel in this map. File-based services add their own keys
            // and pass the map on, and getTempFileAndReqMservice reads each key back by name, so
            // the spellings on both sides must match.
            Map<String, Object> map = new HashMap<>(16);
            map.put("cloudid", cloudid);
            map.put("appid", appid);
            map.put("interfaceName", interfaceName);
            map.put("methodName", methodName);
            map.put("businessobject", businessobject);
            Object resultObj = null;
            // Collects every response, from the direct calls here and from the file-based path.
            // The whole list is serialized into the result field at the end.
            List<Object> resultList = new ArrayList<>(16);
            String templatenumber = "";
            switch (interfaceMethod) {
            	case VALUE_CHECKELICENSE:{
            		// The basic license check takes no arguments beyond the cloud, app, interface
            		// and method used for dispatch.
            		resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName);
            		resultList.add(resultObj);
            		break;
            	}
            	case VALUE_CHECKELICENSE8:{
            		// Shows the local version text as a tip before the remote check runs, so both
            		// appear for one click.
            		getView().showTipNotification(LicenseUtils.getVer());
            		String[] groupNumbers = this.getNumbers("txtgroups");
            		String[] templateNumbers = this.getNumbers("txttemplates");
            		// Group and template codes are sent as two arrays. Blank text fields become
            		// empty arrays rather than null.
            		resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName,new Object[] { groupNumbers,templateNumbers});
            		resultList.add(resultObj);
            		break;
            	}
                case VALUE_AGENT_FLOW_OCR:{
                    Object templateId = model.getValue(KEY_AGENT_FLOW_TEMPLATEID);
                    Object templateType = model.getValue(KEY_AGENT_FLOW_TEMPLATETYPE);
                    Map<String,String> param = new HashMap<>();
                    // An empty parameter map is passed as the third argument, so the remote method
                    // always receives a non-null map.
                    Object result = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName,new Object[] { templateId , templateType , param});
                    resultList.add(result);
                    break;
                }
                case VALUE_AGENT_FLOW_TREE:{
                    Object templateId = model.getValue(KEY_AGENT_FLOW_TEMPLATEID);
                    Object templateType = model.getValue(KEY_AGENT_FLOW_TEMPLATETYPE);
                    Object biz = model.getValue(KEY_AGENT_FLOW_BIZ_OBJ);
                    Object mapId = model.getValue(KEY_AGENT_FLOW_MAPID);
                    String bizFormId = "";
                    // The biz object code is sent only when base data is selected. Otherwise the
                    // remote call receives an empty string.
                    if(biz instanceof  DynamicObject){
                        bizFormId = ((DynamicObject) biz).getString(NUMBER);
                    }
                    // The map id is turned into text with toString, so a blank map id field ends
                    // in the generic failure tip from the catch block.
                    Object result = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName,new Object[] { templateId , templateType , bizFormId ,mapId.toString()});
                    resultList.add(result);
                    break;
                }
                case VALUE_OCR_WITH_URL: {//调用新动态模板接口，将文件URL发送到CVP
                    Object value = model.getValue(VALUE_CHECKBOX);
                    // Ticked checkbox: the preset combo value is used as the template number.
                    // Otherwise the selected template base data must be present, because its
                    // number is read directly.
                    if (value.equals(Boolean.TRUE)) {
                        templatenumber = String.valueOf(model.getValue(KEY_GENERALTABLEPRESET));
                    } else {
                        templatenumber = entity.getDynamicObject(KEY_TEMPLATENUMBER).getString(NUMBER);
                    }
                    map.put("templatenumber", templatenumber);
                    // No use-attach-path flag is put into the map for this service, so the
                    // file-based path keeps its default of false and sends the temporary file URL
                    // as it is.
                    getTempFileAndReqMservice(getView(), map, resultList, interfaceMethod);

                    break;
                }
                case VALUE_OCRIMAGE: {   //统一处理ocr图片识别
                    Object value = model.getValue(VALUE_CHECKBOX);
                    if (value.equals(Boolean.TRUE)) {
                        templatenumber = String.valueOf(model.getValue(KEY_GENERALTABLEPRESET));
                    } else {
                        templatenumber = entity.getDynamicObject(KEY_TEMPLATENUMBER).getString(NUMBER);
                    }
                    map.put("templatenumber", templatenumber);
                    // Bank accounts and account names are trimmed and added only when non-blank.
                    // The file-based path later turns full-width commas into ASCII commas before
                    // sending.
                    Object bankAccounts = model.getValue("bankaccounts");
                    String bankAccStr = "";
                    if(bankAccounts!=null && StringUtils.isNotEmpty(bankAccounts.toString().trim())){
                        bankAccStr = bankAccounts.toString().trim();
                        map.put(KEY_BANKACCOUNTS,bankAccStr);
                    }
                    Object accountNames = model.getValue(KEY_ACCOUNTNAMES);
                    String accNameStr = "";
                    if(accountNames!=null && StringUtils.isNotEmpty(accountNames.toString().trim())){
                        accNameStr = accountNames.toString().trim();
                        map.put(KEY_ACCOUNTNAMES,accNameStr);
                    }
                    getTempFileAndReqMservice(getView(), map, resultList, interfaceMethod);
                    break;
                }
                case "OcrTemplateFiledsService#getFiledInfoByNumber": {//模板维护查询
                    templatenumber = entity.getDynamicObject(KEY_TEMPLATENUMBER).getString(NUMBER);
                    // Template field lookup is a direct call with business object and template
                    // number. No attachment is read.
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName, new Object[]{businessobject, templatenumber});
                    resultList.add(resultObj);
                    break;
                }
                case VALUE_QUERY_PLAN_MODEL_LIST: { //查询方案抽取模型列表
                    //获取model传入
                    resultObj = DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService",
                            "queryIePlanModelList", new Object[]{
                                    getModel().getValue("planinfo")
                            });
                    resultList.add(resultObj);
                    break;
                }
                case VALUE_QUERY_PLAN_EXTRACT_WAY: { //查询方案抽取方式
                    resultObj = DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService",
                            "queryIePlanExtractWay", new Object[]{});
                    resultList.add(resultObj);
                    break;
                }
                case VALUE_DELETE_IE_MOULD_PLAN: {
                    // Plan info is parsed from the JSON text in the planinfo_tag field. Only its
                    // "fnumber" entry is sent to identify the plan to delete.
                    Map<Object, Object> dplaninfo = JSONObject.parseObject((String) getModel().getValue("planinfo_tag"), Map.class);
                    String dnumber = (String) dplaninfo.get("fnumber");
                    resultObj = DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService",
                            "deleteIeMouldPlan", new Object[]{
                                    dnumber
                            });
                    resultList.add(resultObj);
                    break;
                }
                case VALUE_CREATE_IE_MOULD_PLAN: {
                    // Creation sends the whole parsed plan map, unlike deletion, which extracts
                    // only the number.
                    Map<Object, Object> planinfo = JSONObject.parseObject((String) getModel().getValue("planinfo_tag"), Map.class);
                    resultObj = DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService",
                            "createIeMouldPlan", new Object[]{
                                    planinfo
                            });
                    resultList.add(resultObj);
                    break;
                }
                case VALUE_CLASSIFY://单个分类
                case VALUE_CREATE_CLASSIFIER_TASK: {//2、创建分类识别任务
                    // The classifier's primary key goes into the map. getTempFileAndReqMservice
                    // parses it back as a long for the single-classify call and for loading the
                    // classifier record.
                    map.put("classifyId", entity.getDynamicObject(KEY_CLASSIFY).getPkValue());
                    getTempFileAndReqMservice(getView(), map, resultList, interfaceMethod);
                    break;
                }
                case VALUE_VALID_AIS_USABLE: {
                    // The AIS check is dispatched through the BOS service route with the app name
                    // "ais" instead of the cloud/app pair from the form.
                    resultObj = DispatchServiceHelper.invokeBOSService("ais", interfaceName, methodName);
                    resultList.add(resultObj);
                    break;
                }
                case VALUE_RED_CLAUSE_CHANGE: {//根据红线条款变更
                    String redStr = entity.getString(FIELD_RED_STR_TAG);
                    // An empty clause throws a business exception inside this try block. The catch
                    // below handles it like any other exception, so the user sees the generic
                    // request-failed tip and the specific text appears only in the log.
                    if (StringUtils.isEmpty(redStr)) {
                        throw new KDBizException(ResManager.loadKDString("红线条款内容为空.", "CvpMserviceTestPlugin_3", "ai-cvp-common", new Object[]{}));
                    }
                    map.put("redStr", redStr);
                    getTempFileAndReqMservice(getView(), map, resultList, interfaceMethod);
                    break;
                }
                case VALUE_TIEFIELDS: {//3、根据方案编号获取同套字段
                    DynamicObjectCollection plans = entity.getDynamicObjectCollection(KEY_TIE_PLAN);
                    // Example: two selected plans numbered P1 and P2 produce "P1,P2". No plans
                    // produce an empty string.
                    String numbers = plans.stream().map(e -> ((DynamicObject) e.get("fbasedataid")).getString(NUMBER)).collect(Collectors.joining(","));
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName, new Object[]{numbers});
                    resultList.add(resultObj);
                    break;
                }
                case VALUE_TIE_QUERY_TASK://同套根据任务id查询
                case VALUE_TDA_QUERY_TASK://差异比对根据任务id查询
                case VALUE_QUERY_CLASSIFIER_RESULT://分类根据任务id查询
                case VALUE_COMPLEXT_EXTRACT_TASK_QUERY: {//复杂文档抽取根据任务id查询
                    String taskId = entity.getString(TASKID);
                    // An empty task id stops with a tip and returns early, so the result field
                    // keeps its previous content.
                    if (StringUtils.isEmpty(taskId)) {
                        view.showTipNotification(ResManager.loadKDString("任务id为空，请求失败。", "CvpMserviceTestPlugin_4",
                                "ai-cvp-common", new Object[]{}));
                        return;
                    }
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName, new Object[]{taskId});
                    resultList.add(resultObj);
                    break;
                }
                case VALUE_QUERY_COMPLEX_SIMPLE_EXTRACT_RESULT: {
                    // 任务id为JSON数组格式
                    Object taskIdValue = entity.get(TASKID);
                    // The task id field must hold a JSON array of numbers, for example
                    // "[101,102]", which parses into [101, 102]. Simple extraction creation writes
                    // its result into taskid in exactly this JSON form.
                    if(taskIdValue == null) {
                        view.showTipNotification(ResManager.loadKDString("任务id异常", "CvpMserviceTestPlugin_5",
                                "ai-cvp-common", new Object[]{}));
                        return;
                    }
                    List<Long> taskIds = JSON.parseArray(taskIdValue.toString(),Long.class);
                    Object queryResult = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName, new Object[]{taskIds});
                    resultList.add(queryResult);
                    break;
                }
                case VALUE_EXTRACTVARIABLESSITE: {   //变量输入提取
                    // The variable-extraction input is passed as the raw text of its tag field. No
                    // parsing happens on this side.
                    String extractStr = entity.getString(KEY_EXTRACT_VARIABLE_SITE_TAG);
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName
                            , new Object[]{extractStr});
                    resultList.add(resultObj);
                    break;
                }
                case VALUE_TIE_CREATE_TASK: {   //同套文档创建任务
                    String pageListStr = entity.getString(KEY_PAGE_LIST_STR);

                    String billIdStr = entity.getString(KEY_BILL_ID);

                    DynamicObjectCollection planObjCol = entity.getDynamicObjectCollection(KEY_TIE_PLAN);
                    // Plan numbers are joined with commas in the same way as for the tie-fields
                    // lookup and are sent with the page list and bill id.
                    String planNumber = planObjCol.stream().map(e -> ((DynamicObject) e.get("fbasedataid")).getString(NUMBER)).collect(Collectors.joining(","));
                    map.put("planNumber", planNumber);
                    map.put("pageListStr", pageListStr);
                    map.put("billId", billIdStr);

                    getTempFileAndReqMservice(getView(), map, resultList, interfaceMethod);
                    break;
                }
                case VALUE_TIE_CREATE_TASK_WITH_PLANINFO: {   //同套文档创建任务
                    String pageListStr = entity.getString(KEY_PAGE_LIST_STR);
                    DynamicObjectCollection planObjCol = entity.getDynamicObjectCollection(KEY_TIE_PLAN);
                    String planNumber = planObjCol.stream().map(e -> ((DynamicObject) e.get("fbasedataid")).getString(NUMBER)).collect(Collectors.joining(","));
                    // Plan info and callback stay raw strings in the map.
                    // getTempFileAndReqMservice parses both as JSON just before the call.
                    String planInfoStr = entity.getString("planinfo_tag");
                    String callback = entity.getString(KEY_CALLBACK);
                    map.put("planNumber", planNumber);
                    map.put("pageListStr", pageListStr);
                    map.put("planInfo", planInfoStr);
                    map.put("callBackInfo", callback);
                    getTempFileAndReqMservice(getView(), map, resultList, interfaceMethod);
                    break;
                }
                case VALUE_TDA_CREATE_TASK: {   //差异比对文档创建任务
                    String tdaplannumber = entity.getString(KEY_TDA_PLAN);
                    String billIdStr = entity.getString(KEY_BILL_ID);
                    // The bill id uses the BILLID key, which matches the "billId" name
                    // getTempFileAndReqMservice reads back.
                    map.put(BILLID, billIdStr);
                    map.put("tdaPlanNumber", tdaplannumber);
                    getTempFileAndReqMservice(getView(), map, resultList, interfaceMethod);
                    break;
                }
                case VALUE_QUICK_TDA_TASK: {//快速合同比对
                    // The flag decides whether both compared files are first copied into
                    // attachment storage or sent as temporary URLs.
                    boolean useAttachPath = entity.getBoolean(KEY_USEATTACHPATH);
                    map.put(KEY_USEATTACHPATH, useAttachPath);
                    String qignorelist = entity.getString("qignorelist");
                    map.put("ignoreList", qignorelist);
                    getTempFileAndReqMservice(getView(), map, resultList, interfaceMethod);
                    break;
                }
                case VALUE_COMPLEX_EXTRACT_CREATE_TASK: {//复杂文档创建任务
                    // The biz task id is stored under "taskId", which getTempFileAndReqMservice
                    // turns into the bizTaskId request value.
                    long bizTaskId = entity.getLong(KEY_BIZTASKID);
                    String callbackStr = entity.getString(KEY_CALLBACK);
                    boolean useAttachPath = entity.getBoolean(KEY_USEATTACHPATH);
                    boolean extracttable = entity.getBoolean(KEY_EXTRACTTABLE);
                    boolean extractimageindoc = entity.getBoolean(KEY_EXTRACTIMAGEINDOC);
                    String tableouttype = entity.getString(KEY_TABLEOUTTYPE);
                    boolean docwithsiteandpage = entity.getBoolean(KEY_DOCWITHSITEANDPAGE);
                    // The version text is passed through. When the map holds no version, the
                    // file-based path falls back to "v1".
                    String version = entity.getString("version");
                    map.put("taskId", bizTaskId);
                    map.put("callBackInfo", callbackStr);
                    map.put(KEY_USEATTACHPATH, useAttachPath);
                    map.put("tableOutType", tableouttype);
                    map.put(KEY_EXTRACTTABLE, extracttable);
                    map.put(KEY_EXTRACTIMAGEINDOC, extractimageindoc);
                    map.put(KEY_DOCWITHSITEANDPAGE, docwithsiteandpage);
                    map.put("version", version);
                    getTempFileAndReqMservice(getView(), map, resultList, interfaceMethod);
                    break;
                }
                case VALUE_CREATE_COMPLEX_SIMPLE_EXTRACT: {
                    map.put(KEY_USEATTACHPATH, entity.getBoolean(KEY_USEATTACHPATH));
                    getTempFileAndReqMservice(getView(), map, resultList, interfaceMethod);
                    break;
                }
                case VALUE_CREATE_OR_UPDATE_COMBINED_CLASSIFIER:
                case VALUE_UPDATE_COMBINED_CLASSIFIER_LLM:
                case VALUE_DELETE_COMBINED_CLASSIFIER: {
                    // Create-or-update, LLM update and delete of combined classifiers differ only
                    // in method name. All three send the same JSON text.
                    String jsonParam = (String) model.getValue(LARGETEXT_JSON_INPUTPARAM);
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName, new Object[]{jsonParam});
                    resultList.add(resultObj);
                    break;
                }
                default:
                    // A service without a case here shows a tip and returns before the result
                    // field is written.
                    view.showTipNotification(ResManager.loadKDString("未知处理，请联系管理员处理。", "CvpMserviceTestPlugin_6",
                            "ai-cvp-common", new Object[]{}));
                    return;
            }
            //更新结果UI 多行文本框
            model.setValue(KEY_RESULTAP, String.join("\n", SerializationUtils.toJsonString(resultList)));
        } catch (Exception e) {
            // Every exception from the branches above, including business exceptions thrown on
            // purpose, ends here, so the user sees the generic tip.
            logger.error("调用mservice失败...", e);
            view.showTipNotification(ResManager.loadKDString("请求失败，系统异常，请查看日志。", "CvpMserviceTestPlugin_7",
                    "ai-cvp-common", new Object[]{}));
        }
    }

    /**
     * Second stage for services that need uploaded files. It reads attachment descriptors from the
     * page cache, unpacks the request map into typed values with defaults, moves files into
     * attachment storage where the service expects it, dispatches the call, and appends the
     * response to the caller's result list.
     */
    private void getTempFileAndReqMservice(IFormView view, Map<String, Object> map, List<Object> resultList,
                                           String interfaceMethod) throws IOException {
        if (map.isEmpty()) {
            logger.error("必要入参为空，结束。。。");
        }
        String storageType = "tmp";
        // The page cache entry "TampAttCache" plus the page id holds a JSON object keyed by panel
        // key, each value an array of uploaded file descriptors. It must already be filled when
        // this runs.
        IPageCache cache = view.getService(IPageCache.class);
        String tmpAttInfo = cache.get("TampAttCache" + getView().getPageId());
        JSONObject attMap = (JSONObject) JSON.parse(tmpAttInfo);
        JSONArray atts = (JSONArray) attMap.get(KEY_ATTACHMENTFIELD);
        JSONArray atts2 = null;
        List<Map<String, Object>> attaList2 = new ArrayList<>();
        // Only TDA and quick comparison read the second panel. For every other service attaList2
        // stays an empty list.
        List<String> strings = Arrays.asList(VALUE_TDA_CREATE_TASK, VALUE_QUICK_TDA_TASK);
        if (strings.contains(interfaceMethod)) {
            // 比对类服务需要第二个附件面板中的比对文件
            atts2 = (JSONArray) attMap.get(KEY_ATTACHMENTFIELD_2);
            attaList2 = getAttaList(atts2);
        }
        List<Map<String, Object>> attaList = getAttaList(atts);
        Object cloudidObj = map.get("cloudid");
        Object appidObj = map.get("appid");
        Object interfaceNameObj = map.get("interfaceName");
        Object methodNameObj = map.get("methodName");
        Object businessobjectObj = map.get("businessobject");
        Object classifyIdObj = map.get("classifyId");
        Object templatenumberObj = map.get("templatenumber");
        Object planNumberObj = map.get("planNumber");
        Object redStrObj = map.get("redStr");
        Object pageListObj = map.get("pageListStr");
        Object billId = map.get("billId");
        Object tdaPlanNumberObj = map.get("tdaPlanNumber");
        Object taskIdObj = map.get("taskId");
        Object callBackInfoObj = map.get("callBackInfo");
        // "useattachpath", "extracttable", "docwithsiteandpage", "bankaccounts" and "accountnames"
        // equal the KEY_ constants the caller used as map keys.
        Object useAttachPath = map.get("useattachpath");
        Object extracttableObj = map.get("extracttable");
        Object docwithsiteandpageObj = map.get("docwithsiteandpage");
        Object bankAccountObj = map.get("bankaccounts");
        Object accountNamesObj = map.get("accountnames");
        Object planInfoObj = map.get("planInfo");
        String planInfoStr = "";
        String bankAccStr = "";
        if (bankAccountObj != null) {
            // Full-width commas are turned into ASCII commas, so "A，B" is sent as "A,B".
            bankAccStr = bankAccountObj.toString().replace("，", ",");
        }
        if(planInfoObj != null){
            planInfoStr = planInfoObj.toString();
        }
        String accountNameStr = "";
        if (accountNamesObj != null) {
            accountNameStr = accountNamesObj.toString().replace("，", ",");
        }
        // When the caller gives no flags, table and image extraction default to on, and site and
        // page output defaults to off.
        boolean extractTable = true;
        if(extracttableObj != null) {
            extractTable = Boolean.parseBoolean(extracttableObj.toString());
        }
        Object extractimageindocObj = map.get("extractimageindoc");
        boolean extractimageindoc = true;
        if(null != extractimageindocObj){
            extractimageindoc = Boolean.parseBoolean(extractimageindocObj.toString());
        }
        boolean docWithSiteAndPage = false;
        if (docwithsiteandpageObj != null) {
            docWithSiteAndPage = Boolean.parseBoolean(docwithsiteandpageObj.toString());
        }
        Object tableOutTypeObj = map.get("tableOutType");
        String tableOutType = "";
        if (tableOutTypeObj != null) {
            tableOutType = tableOutTypeObj.toString();
        }
        String bizTaskId = null;
        if (taskIdObj != null) {
            bizTaskId = taskIdObj.toString();
        }
        JSONObject callBackInfo = null;
        if (callBackInfoObj != null) {
            // The callback text must be JSON. When the caller supplies none, callBackInfo stays
            // null and is passed as null.
            callBackInfo = JSON.parseObject(callBackInfoObj.toString());
        }
        Object versionObj = map.get("version");
        // Default version sent to complex extraction when the caller supplied none.
        String version = "v1";
        if(versionObj != null){
            version = versionObj.toString();
        }
        Object ignoreListObj = map.get("ignoreList");
        String ignoreListStr = "";
        if(ignoreListObj != null){
            ignoreListStr = ignoreListObj.toString();
        }
        boolean useAttachPathBool = false;
        String cloudid = "";
        String appid = "";
        String interfaceName = "";
        String methodName = "";
        String businessobject = "";
        // Zero stays the classifier id when no classifier key was supplied. Only the two
        // classifier branches read it.
        long classifyId = 0;
        String templatenumber = "";
        String redStr = "";
        String pageListStr = "";
        String billIdStr = "";
        String planNumber = "";
        String tdaPlanNumber = "";
        if (cloudidObj != null) {
            cloudid = cloudidObj.toString();
        }
        if (appidObj != null) {
            appid = appidObj.toString();
        }
        if (interfaceNameObj != null) {
            interfaceName = interfaceNameObj.toString();
        }
        if (methodNameObj != null) {
            methodName = methodNameObj.toString();
        }
        if (businessobjectObj != null) {
            businessobject = businessobjectObj.toString();
        }
        if (classifyIdObj != null) {
            // The classifier primary key is converted through its text form, so a non-numeric key
            // would throw NumberFormatException.
            classifyId = Long.parseLong(classifyIdObj.toString());
        }
        if (templatenumberObj != null) {
            templatenumber = templatenumberObj.toString();
        }
        if (redStrObj != null) {
            redStr = redStrObj.toString();
        }
        if (pageListObj != null) {
            pageListStr = pageListObj.toString();
        }
        if (billId != null) {
            billIdStr = billId.toString();
        }
        if (planNumberObj != null) {
            planNumber = planNumberObj.toString();
        }
        if (tdaPlanNumberObj != null) {
            tdaPlanNumber = tdaPlanNumberObj.toString();
        }
        if (useAttachPath != null) {
            useAttachPathBool = Boolean.parseBoolean(useAttachPath.toString());
        }
        Object resultObj = null;
        // The first file of the main panel is read before the switch for every service. An empty
        // panel throws here, and the caller's catch turns that into the generic tip.
        Map<String, Object> attaMap = attaList.get(0);
        Map<String, Object> attMap2 = null;
        List<String> fileUrls = null;
        switch (interfaceMethod) {
            case VALUE_CREATE_CLASSIFIER_TASK: //2、创建分类识别任务
                // The classifier record is loaded by id from "cvp_cls_info". If none is found, the
                // number sent is null.
                DynamicObject clsInfo = BusinessDataServiceHelper.loadSingle(classifyId, "cvp_cls_info");
                String clsNumber = null;
                if (clsInfo != null) {
                    clsNumber = clsInfo.getString(NUMBER);
                }
                // With true, every uploaded file is copied into attachment storage, and the
                // resulting paths are sent in upload order.
                fileUrls = getAttaUrl(attaList, true);
                resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName,
                        new Object[]{clsNumber, businessobject, billIdStr, fileUrls});
                // The response is parsed as AlgoResultData. Only an error code of 0 with data
                // present stores that data as the task id for the later classifier query.
                if (resultObj != null) {
                    AlgoResultData algoResultData = JSON.parseObject(resultObj.toString(), AlgoResultData.class);
                    if (null != algoResultData && 0 == algoResultData.getErrorCode() && null != algoResultData.getData()) {
                        Object data = algoResultData.getData();
                        getModel().setValue(TASKID, data);
                    }
                }
                resultList.add(resultObj);
                break;
            case VALUE_CLASSIFY: //单个分类
                Object filePathObj = attaMap.get("filePath");
                Object fileNameObj = attaMap.get("fileName");
                Object fileTypeObj = attaMap.get("fileType");
                Object fileSizeObj = attaMap.get("fileSize");
                String filePath = filePathObj != null ? filePathObj.toString() : "";
                String fileName = fileNameObj != null ? fileNameObj.toString() : "";
                String fileType = fileTypeObj != null ? fileTypeObj.toString() : "";
                long fileSize = fileSizeObj != null ? Long.parseLong(fileSizeObj.toString()) : 0;
                // The storage type is resolved from "tmp" to read the upload. It is then switched
                // to "att" because the copy sent below lives in attachment storage.
                StorageTypeEnum temp = StorageTypeEnum.getStorageTypeEnum(storageType);
                storageType = "att";

                InputStream fileIn =
                        CvpFileServiceUtils.getFileIn(temp, filePath);
                byte[] fileBytes = IOUtils.toByteArray(fileIn);

                // The copy is always saved under the name "ces1.jpg", whatever the uploaded file's
                // real name or type. The real name, type and size travel as separate arguments.
                String file = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT,
                        "ces1.jpg", fileBytes);

                resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName,
                        new Object[]{businessobject, classifyId, fileName, fileType, fileSize, file, storageType});
                resultList.add(resultObj);
                // The attachment copy is deleted only after the synchronous call returns, so it
                // exists only while the service handles the request.
                FileServiceFactory.getAttachmentFileService().delete(file);
                break;
            case VALUE_RED_CLAUSE_CHANGE: {//根据红线条款变更
                Object filePathObj2 = attaMap.get("filePath");
                Object fileTypeObj2 = attaMap.get("fileType");
                String fileType2 = fileTypeObj2 != null ? fileTypeObj2.toString() : "";
                String filePath2 = filePathObj2 != null ? filePathObj2.toString() : "";

                InputStream docInputStream =
                        CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, filePath2);
                byte[] docBytes = IOUtils.toByteArray(docInputStream);
                // 重命名
                String fname = UUID.randomUUID().toString().replace("-", "").concat(".").concat(fileType2);
                String docAttaPath = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, fname, docBytes);

                resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName,
                        new Object[]{docAttaPath, redStr});
                resultList.add(resultObj);
                break;
            }
            case VALUE_TIE_CREATE_TASK: {//同套文档提取创建任务
                Object filePathObj2 = attaMap.get("filePath");
                Object fileTypeObj2 = attaMap.get("fileType");
                String fileType2 = fileTypeObj2 != null ? fileTypeObj2.toString() : "";
                String filePath2 = filePathObj2 != null ? filePathObj2.toString() : "";
                InputStream in = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, filePath2);
                byte[] bytes = IOUtils.toByteArray(in);
                // 重命名
                String name = UUID.randomUUID().toString().replace("-", "").concat(".").concat(fileType2);
                String attPath = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, name, bytes);

                resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName,
                        new Object[]{attPath, pageListStr, planNumber, businessobject, billIdStr});
                // Here the data is a JSON object whose "taskId" entry is stored. Complex
                // extraction, by contrast, stores the data itself as the id.
                if (resultObj != null) {
                    AlgoResultData algoResultData = JSON.parseObject(resultObj.toString(), AlgoResultData.class);
                    if (null != algoResultData && 0 == algoResultData.getErrorCode() && null != algoResultData.getData()) {
                        Object data = algoResultData.getData();
                        if (null != data) {
                            JSONObject jsonObject = JSON.parseObject(data.toString());
                            String taskId = jsonObject.getString("taskId");
                            getModel().setValue(TASKID, taskId);
                        }
                    }
                }
                resultList.add(resultObj);
                break;
            }
            case VALUE_TIE_CREATE_TASK_WITH_PLANINFO: {//同套文档提取创建任务
                Object filePathObj2 = attaMap.get("filePath");
                Object fileTypeObj2 = attaMap.get("fileType");
                String fileType2 = fileTypeObj2 != null ? fileTypeObj2.toString() : "";
                String filePath2 = filePathObj2 != null ? filePathObj2.toString() : "";
                InputStream in = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, filePath2);
                byte[] bytes = IOUtils.toByteArray(in);
                // 重命名
                String name = UUID.randomUUID().toString().replace("-", "").concat(".").concat(fileType2);
                String attPath = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, name, bytes);

                resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName,
                        new Object[]{attPath, pageListStr, planNumber, JSON.parseObject(planInfoStr), callBackInfo});
                if (resultObj != null) {
                    AlgoResultData algoResultData = JSON.parseObject(resultObj.toString(), AlgoResultData.class);
                    if (null != algoResultData && 0 == algoResultData.getErrorCode() && null != algoResultData.getData()) {
                        Object data = algoResultData.getData();
                        if (null != data) {
                            JSONObject jsonObject = JSON.parseObject(data.toString());
                            String taskId = jsonObject.getString("taskId");
                            getModel().setValue(TASKID, taskId);
                        }
                    }
                }
                resultList.add(resultObj);
                break;
            }
            case VALUE_TDA_CREATE_TASK: {//差异比对工作方案
                //获取上传中的数据  多附件上传就取第一个
                Object fileNameObj2 = attaMap.get("fileName");
                String fileName2 = fileNameObj2 != null ? fileNameObj2.toString() : "";
                Object filePathObj2 = attaMap.get("filePath");
                String filePath2 = filePathObj2 != null ? filePathObj2.toString() : "";

                // The compare file is required. Its absence throws a business exception, which the
                // caller reports with its generic tip.
                if (attaList2.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("比对文件为空，请上传。", "CvpMserviceTestPlugin_8",
                            "ai-cvp-common", new Object[]{}));
                }
                //获取上传文件中的数据
                attMap2 = attaList2.get(0);
                String compareUrl = String.valueOf(attMap2.get("filePath"));
                String compareName = String.valueOf(attMap2.get("fileName"));

                InputStream baseIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, filePath2);
                byte[] baseBytes = IOUtils.toByteArray(baseIn);
                // Unlike the tie branches, both files keep their uploaded names in attachment
                // storage.
                String baseAttPath = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, fileName2, baseBytes);


                InputStream compareIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, compareUrl);
                byte[] compareBytes = IOUtils.toByteArray(compareIn);
                String compareAttPath = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, compareName, compareBytes);
                resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName,
                        new Object[]{baseAttPath, compareAttPath, tdaPlanNumber, billIdStr});
                if (resultObj != null) {
                    AlgoResultData algoResultData = JSON.parseObject(resultObj.toString(), AlgoResultData.class);
                    if (null != algoResultData && 0 == algoResultData.getErrorCode() && null != algoResultData.getData()) {
                        Object data = algoResultData.getData();
                        if (null != data) {
                            JSONObject jsonObject = JSON.parseObject(data.toString());
                            String taskId = jsonObject.getString("taskId");
                            getModel().setValue(TASKID, taskId);
                        }
                    }
                }
                resultList.add(resultObj);
                break;
            }
            case VALUE_QUICK_TDA_TASK: { //快速文档比对
                Object filePathObj2 = attaMap.get("filePath");
                Object fileNameObj2 = attaMap.get("fileName");
                String filePath2 = filePathObj2 != null ? filePathObj2.toString() : "";
                String fileName2 = fileNameObj2 != null ? fileNameObj2.toString() : "";
                // With the flag off, the temporary URLs are sent directly. With it on, each file
                // is copied into attachment storage and the copy's path replaces the URL. The base
                // file is copied before the compare file is checked.
                if(useAttachPathBool) {
                    InputStream quickBaseIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, filePath2);
                    byte[] quickaseBytes = IOUtils.toByteArray(quickBaseIn);
                    filePath2 = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, fileName2, quickaseBytes);
                }
                if (attaList2.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("比对文件为空，请上传。", "CvpMserviceTestPlugin_8",
                            "ai-cvp-common", new Object[]{}));
                }
                //获取上传文件中的数据
                attMap2 = attaList2.get(0);
                String quickCompareUrl = String.valueOf(attMap2.get("filePath"));
                if(useAttachPathBool) {
                    String quickCompareName = String.valueOf(attMap2.get("fileName"));
                    InputStream quickCompareIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, quickCompareUrl);
                    byte[] quickCompareBytes = IOUtils.toByteArray(quickCompareIn);
                    quickCompareUrl = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, quickCompareName, quickCompareBytes);
                }

                // The quick comparison takes a single map argument with base URL, compare URL and
                // the ignore list text.
                Map<String, String> map1 = new HashMap<>();
                map1.put("baseUrl",filePath2);
                map1.put("compareUrl",quickCompareUrl);
                map1.put("ignoreList",ignoreListStr);

                resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName, new Object[]{map1});
                resultList.add(resultObj);
                break;
            }
            case VALUE_COMPLEX_EXTRACT_CREATE_TASK: {//复杂文档创建任务

                Object filePathObj2 = attaMap.get("filePath");
                Object fileTypeObj2 = attaMap.get("fileType");
                String fileType2 = fileTypeObj2 != null ? fileTypeObj2.toString() : "";
                String filePath2 = filePathObj2 != null ? filePathObj2.toString() : "";
                logger.info("fileType:{}",fileType2);
                if(useAttachPathBool) {
                    InputStream in = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, filePath2);
                    byte[] bytes = IOUtils.toByteArray(in);
                    // 重命名
                    String name = UUID.randomUUID().toString().replace("-", "").concat(".").concat(fileType2.toUpperCase());
                    filePath2 = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, name, bytes);
                }
                // All extraction options travel in one map. The callback object, or null, is
                // passed as a second argument.
                Map<String,Object> bizParamMap = new HashMap<>(10);

                bizParamMap.put("bizTaskId",bizTaskId);
                bizParamMap.put("fileUrl",filePath2);
                bizParamMap.put("extractTable",extractTable);
                bizParamMap.put("extractImageInDoc",extractimageindoc);
                bizParamMap.put("docWithSiteAndPage",docWithSiteAndPage);
                bizParamMap.put("tableOutType",tableOutType);
                bizParamMap.put("version",version);


                Object result =
                        DispatchServiceHelper.invokeBizService(cloudid,appid,interfaceName,methodName,
                                new Object[]{
                                        bizParamMap
                                        ,callBackInfo
                                });
                if (result != null){
                    logger.info("result:{}",result);
                    AlgoResultData algoResultData = JSON.parseObject(result.toString(), AlgoResultData.class);
                    // Complex extraction stores the returned data directly as text in taskid,
                    // which the complex query then sends unchanged.
                    if (0 == algoResultData.getErrorCode() && null != algoResultData.getData()) {
                        Object data = algoResultData.getData();
                        if (null != data) {
                            getModel().setValue(TASKID, data.toString());
                        }
                    }
                }
                resultList.add(result);
                break;
            }
            case VALUE_CREATE_COMPLEX_SIMPLE_EXTRACT: {//简单文档抽取创建任务

                // The simple extraction accepts a list of file URLs. Each is either the temporary
                // URL or a fresh attachment copy, depending on the flag.
                fileUrls = getAttaUrl(attaList, useAttachPathBool);
                Object result =
                        DispatchServiceHelper.invokeBizService(cloudid,appid,interfaceName,methodName,
                                new Object[]{
                                        fileUrls
                                });
                if (result != null){
                    logger.info("result:{}",result);
                    AlgoResultData algoResultData = JSON.parseObject(result.toString(), AlgoResultData.class);
                    if (0 == algoResultData.getErrorCode() && null != algoResultData.getData()) {
                        Object data = algoResultData.getData();
                        if (null != data) {
                            // The returned data is stored as JSON text, for example "[101,102]",
                            // which is the format the simple-extract query branch parses back into
                            // task ids.
                            getModel().setValue(TASKID, JSON.toJSONString(data));
                        }
                    }
                }
                resultList.add(result);
                break;
            }
            case VALUE_OCRIMAGE: {
                Object filePathObj2 = attaMap.get("filePath");
                Object fileNameObj2 = attaMap.get("fileName");
                String filePath2 = filePathObj2 != null ? filePathObj2.toString() : "";
                String fileName2 = fileNameObj2 != null ? fileNameObj2.toString() : "";
                // Bank account and account name filters are added only when non-empty, so the
                // service can tell "no filter" from an empty filter.
                Map<String, String> bizParam = new HashMap<>(16);
                if (StringUtils.isNotEmpty(bankAccStr)) {
                    bizParam.put("bankAccounts", bankAccStr);
                }
                if (StringUtils.isNotEmpty(accountNameStr)) {
                    bizParam.put("accountNames", accountNameStr);
                }
                resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName,
                        new Object[]{businessobject, templatenumber, getBase64StrByUrl(filePath2, fileName2), bizParam});
                resultList.add(resultObj);
                break;
            }
            case VALUE_OCR_WITH_URL: {  //调用新动态模板接口，将文件URL发送到CVP
                Object fileTypeObj2 = attaMap.get("fileType");
                Object filePathObj2 = attaMap.get("filePath");
                String filePath2 = filePathObj2 != null ? filePathObj2.toString() : "";
                String fileType2 = fileTypeObj2 != null ? fileTypeObj2.toString() : "";
                // The caller never sets the flag for URL OCR, so this copy is skipped and the
                // temporary URL is sent.
                if(useAttachPathBool) {
                    InputStream in = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, filePath2);
                    byte[] bytes = IOUtils.toByteArray(in);
                    // 重命名
                    String name = UUID.randomUUID().toString().replace("-", "").concat(".").concat(fileType2);
                    filePath2 = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, name, bytes);
                }
                resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName,
                        new Object[]{businessobject, templatenumber, filePath2});
                resultList.add(resultObj);
                break;
            }
            default:
                // Every service the caller sends here has a case above, so this tip is only
                // reached if a new routing is added without a matching case.
                view.showTipNotification(ResManager.loadKDString("未知错误，请联系管理员处理。",
                        "CvpMserviceTestPlugin_9",
                        "ai-cvp-common", new Object[]{}));
                break;
        }
    }

    /**
     * Maps each attachment descriptor to the URL sent to the service, keeping upload order. With
     * copying on, each temporary file is stored in attachment storage under its uploaded name, and
     * that path is used.
     */
    private List<String> getAttaUrl(List<Map<String, Object>> attList, boolean useAttachPathBool) throws IOException {
        List<String> list = new ArrayList<>(16);

        for (Map<String, Object> map : attList) {
            Object filePathObj = map.get("filePath");
            Object fileNameObj = map.get("fileName");
            if(useAttachPathBool) {
                InputStream fileIn =
                        CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, filePathObj.toString());
                byte[] fileBytes = IOUtils.toByteArray(fileIn);
                String fileAttPath = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT,
                        fileNameObj.toString(), fileBytes);
                list.add(fileAttPath);
            }else {
                // Without copying, the temporary URL from the descriptor is passed through
                // unchanged.
                list.add((String) filePathObj);
            }
        }

        return list;
    }

    /**
     * Turns the cached upload descriptors, each with "url", "name" and "size", into maps keyed
     * filePath, fileName, fileType and fileSize, in the same order.
     */
    private List<Map<String, Object>> getAttaList(JSONArray atts) {
        List<Map<String, Object>> pathList = new ArrayList<>(16);
        for (int i = 0; i < atts.size(); i++) {
            Map<String, Object> fileMap = new HashMap<>(16);
            String filePath = String.valueOf(((JSONObject) atts.get(i)).get("url"));
            String fileName = String.valueOf(((JSONObject) atts.get(i)).get("name"));
            // Guava returns the text after the last dot with its case kept, so "scan.final.PDF"
            // gives "PDF", and a name without a dot gives "".
            String fileType = Files.getFileExtension(fileName);
            // The size must be numeric text. A descriptor without a size gives the string "null"
            // and a NumberFormatException.
            long fileSize = Long.parseLong(String.valueOf(((JSONObject) atts.get(i)).get("size")));
            fileMap.put("filePath", filePath);
            fileMap.put("fileName", fileName);
            fileMap.put("fileType", fileType);
            fileMap.put("fileSize", fileSize);
            pathList.add(fileMap);
        }
        return pathList;
    }

    /**
     * 根据临时文件URL读取文件并转成带数据类型前缀的base64字符串
     */
    private String getBase64StrByUrl(String tempUrl, String fileName) {
        // The suffix is the text after the last dot, so "a.b.JPG" gives "JPG". A name without a
        // dot, or a blank suffix, is rejected before any file is read.
        String suffixStr = fileName != null && fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1) : "";
        if (StringUtils.isEmpty(suffixStr) || StringUtils.isEmpty(suffixStr.trim())) {
            throw new KDBizException(ResManager.loadKDString("文件格式识别失败，请稍后再试。", "CvpMserviceTestPlugin_10",
                    "ai-cvp-common", new Object[]{}));
        }
        // The temporary file is read through the shared temp file cache, which resolves the upload
        // URL stored in the attachment descriptor.
        TempFileCache downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Try-with-resources closes the stream on every path, including the unsupported-suffix
        // throw.
        try(InputStream inputStream = downLoad.getInputStream(tempUrl)) {
            String fileBase64Str = OcrControlUtils.getFileBase64ByIO(inputStream);

            // The suffix is lowercased with the English locale, so "JPG" and "JpEg" both match.
            // Only jpg, jpeg, png and pdf get a data-URI prefix.
            switch (suffixStr.toLowerCase(Locale.ENGLISH)) {
                case "jpg":
                case "jpeg":
                    fileBase64Str = "data:image/jpeg;base64,".concat(fileBase64Str);
                    break;
                case "png":
                    fileBase64Str = "data:image/png;base64,".concat(fileBase64Str);
                    break;
                case "pdf":
                    fileBase64Str = "data:application/pdf;base64,".concat(fileBase64Str);
                    break;
                default:
                    // This exception is thrown inside the try block and caught below, so the
                    // caller receives the generic upload-failure message instead of the
                    // unknown-format one.
                    throw new KDBizException(ResManager.loadKDString("未知文件格式，请稍后再试。", "CvpMserviceTestPlugin_11",
                            "ai-cvp-common", new Object[]{}));
            }
            return fileBase64Str;
        } catch (Exception e) {
            logger.error("上传过程处理失败", e);
            // Every failure, including the format check above, is logged and rethrown as one
            // business exception. callCVPmservice then shows its own generic tip.
            throw new KDBizException(ResManager.loadKDString("上传处理失败，请联系管理员处理。", "CvpMserviceTestPlugin_12",
                    "ai-cvp-common", new Object[]{}));
        }
    }

}
