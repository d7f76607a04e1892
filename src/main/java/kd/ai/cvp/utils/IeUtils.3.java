package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.ai.cvp.common.Enum.IeExtractTypeEnum;
import kd.ai.cvp.common.IeRecognizeVO;
import kd.ai.cvp.entity.ie.ExtractSeq;
import kd.ai.cvp.entity.ie.IeLLMExtractResultVO;
import kd.ai.cvp.entity.ie.TieCustomOpResult;
import kd.ai.cvp.entity.ie.TieExtractData;
import kd.ai.cvp.entity.ie.TieHistory;
import kd.ai.cvp.entity.ie.TieSaveExtractResultVO;
import kd.ai.cvp.entity.ie.TieViewResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class IeUtils {

    private static boolean saveExtractUpdateData(IFormView view, String args) {
        if (StringUtils.isEmpty(args)) {
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
            return false;
        }
        //{"taskId":"提取任务ID","updateData":"需要更新的数据"}
        TieSaveExtractResultVO saveResultVO = JSON.parseObject(args, TieSaveExtractResultVO.class);
        if (saveResultVO == null || StringUtils.isEmpty(saveResultVO.getTaskId())) {
            logger.info("待保存的对象为空，保存失败。");
        } else {
            String taskId = saveResultVO.getTaskId();
            Object updateData = saveResultVO.getUpdateData();
            QFilter taskFilter = new QFilter("taskid", "=", taskId);
            DynamicObject extractObj = BusinessDataServiceHelper.loadSingle("cvp_ie_history", "id,taskid,isupdate,updatedata", new QFilter[]{taskFilter});
            if (extractObj != null) {
                extractObj.set("isupdate", Boolean.TRUE);
                // String.valueOf turns a null updateData into the text "null", which is then
                // encrypted and stored like any other value.
                extractObj.set("updatedata", CommonUtil.encryptString(String.valueOf(updateData)));
                //保存数据
                SaveServiceHelper.save(new DynamicObject[]{extractObj});
                view.showSuccessNotification(ResManager.loadKDString("保存成功", "IeUtils_77", "ai-cvp-common"));
                return true;
            } else {
                logger.info("不存在该历史记录，请核实后重试。");
            }
        }
        // Every failure path ends here. It shows the tip and sets ieBreakOff, the same flag the
        // empty-args branch sets.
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
        // Only the PNG data-URL prefix is stripped. A bare base64 string passes through unchanged.
        String requestData = ieRecognizeVO.getRequestData().replaceAll("data:image/png;base64,", "");
        // If nothing is left after stripping, the method returns silently: no request, no
        // notification and no ieBreakOff.
        if (StringUtils.isNotEmpty(requestData)) {
            List<NameValuePair> list = new ArrayList<>(4);
            list.add(new BasicNameValuePair("imageBase64", requestData));
            HttpEntity httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/template/textRecognize", httpEntity);
            logger.info("TIE 信息提取 - 接口:/template/textRecognize - traceId: " + RequestContext.get().getTraceId());
            Map<String, Object> obj = JSON.parseObject(resultStr);
            // A non-zero errorCode shows the service's description text instead of a result.
            int errorCode = (int) obj.get("errorCode");
            if (0 == errorCode) {
                String data = obj.get("data").toString();
                // The request image is sent back as an empty string. The response keeps only
                // shapeId, pageNum and the recognized data, so the front end can place the text on
                // the matching box.
                IeRecognizeVO recognizeVO = new IeRecognizeVO(ieRecognizeVO.getShapeId(), ieRecognizeVO.getPageNum(), "", data);
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "recognize", recognizeVO);
            } else {
                String description = (String) obj.get("description");
                view.showTipNotification(description);
            }
        }
    }

    private static void delHistory(IFormView view, long delFid) {
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ie_delhistory_task", doDelHistory(delFid));
    }

    /**
     * 删除提取历史数据
     *
     * @param delFid
     */
    public static TieCustomOpResult doDelHistory(long delFid) {
        TieCustomOpResult tieCustomOpResult;
        QFilter historyFilter = new QFilter("id", "=", delFid);
        DynamicObject historyObj = getTaskInfoByFilters(new QFilter[]{historyFilter});
        String traceId = RequestContext.get().getTraceId();
        if (historyObj != null) {
            String status = historyObj.getString("extractstatus");
            // A running task is refused, so files still in use by extraction are not removed.
            if ("running".equalsIgnoreCase(status)) {
                String message = ResManager.loadKDString("文档信息提取任务进行中，不可删除。", "IeUtils_25", "ai-cvp-plugin");
                tieCustomOpResult = new TieCustomOpResult(false, -1, message, traceId);
            } else {
                String docPath = historyObj.getString("billdocpath");
                String taskId = historyObj.getString("taskid");
                logger.info(String.format("TIE 文档信息提取，清理附件 任务ID:%s ,文档:%s ,", taskId, docPath));
                FileService fs = FileServiceFactory.getAttachmentFileService();
                // The deletion runs in a new transaction, separate from any caller transaction.
                // The row is deleted first, then the document file, then the images.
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
                        // Any failure marks the new transaction for rollback and is rethrown, so
                        // the caller gets the exception rather than a TieCustomOpResult.
                        h.markRollback();
                        throw e;
                    }
                }
                String message = ResManager.loadKDString("任务删除成功。", "IeUtils_26", "ai-cvp-plugin");
                // Result convention: true with code 0 on success, false with -1 on refusal or when
                // nothing is found. Every result carries the current trace id.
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
        String selectFile = "imageid,taskid,imagepath";
        QFilter filter = new QFilter("taskid", "=", taskId);
        DynamicObjectCollection objCol = QueryServiceHelper.query("cvp_tda_task_image", selectFile, new QFilter[]{filter});
        FileService ifs = FileServiceFactory.getImageFileService();
        logger.info("TIE 文档信息提取，开始清理提取图片 taskId:{}", taskId);
        // Only the image files are deleted here. The cvp_tda_task_image rows stay in place.
        if (objCol != null && !objCol.isEmpty()) {
            int size = objCol.size();
            objCol.forEach(image -> {
                String imagePath = image.getString("imagepath");
                if (!StringUtils.isEmpty(imagePath)) {
                    ifs.delete(imagePath);
                }
            });
            // The logged size counts all rows, including those skipped for an empty imagepath.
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
        if (extractData != null) {
            TieViewResult viewResult = new TieViewResult(extractData.getTaskId(), extractData.getStatus(), extractData.getProgress(), extractData);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ie_show_task", viewResult);
        } else {
            String message = ResManager.loadKDString("该任务不存在或已取消，请确定该任务状态后再试。", "IeUtils_28", "ai-cvp-plugin");
            logger.info(String.format("视觉识别服务-差异分析，%s", message));
            view.showTipNotification(message);
            // ieBreakOff is set so the front end stops waiting for ie_show_task.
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
        List<TieHistory> tieHistories = getHistoryList(billid);
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ie_history_task", tieHistories);
    }

    private static List<TieHistory> getHistoryList(long billid) {
        String selectField = "billno,busbillno,busbillname,billdoc,billdocpath,billcreatedate,billenddate,extractstatus,extractpages,billieresult,taskid,billid,iemould,iemould.name,businessobj,updatedata,isupdate,\n" +
                "creator,progressinfo,totalpage";
        QFilter filter = new QFilter("billid", "=", billid);
        String orderBy = "billcreatedate desc";
        // Newest first, by billcreatedate.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("cvp_ie_history", selectField, new QFilter[]{filter}, orderBy);
        if (tasks != null && tasks.length > 0) {
            return Arrays.stream(tasks).map(t -> {
                String mouldName = "";
                // A deleted mould or creator can make the reference lookup throw. The error is
                // only logged and the name stays empty, so one broken row does not fail the whole
                // list.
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
                return new TieHistory(String.valueOf(t.getPkValue()), t.getString("billdoc"),
                        mouldName, t.getDate("billcreatedate") != null ? t.getDate("billcreatedate").getTime() : 0,
                        t.getDate("billenddate") != null ? t.getDate("billenddate").getTime() : 0, t.getString("extractpages"),
                        t.getString("extractstatus"), createName, t.getString("progressinfo"), t.getInt("totalpage"));
            }).collect(Collectors.toList());
        }
        // Callers always get a list, never null.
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
        String operateType = (String) view.getFormShowParameter().getCustomParam("ie_operate_type");
        JSONObject objMap = JSON.parseObject(args);
        String taskId = (String) objMap.get("taskId");
        logger.info(String.format("IE 查询文档信息提取任务，任务ID：%s , 业务操作类型：%s ，traceId：%s", taskId, operateType, RequestContext.get().getTraceId()));
        // queryTieBillResult never returns null, so the polling result is built without a null
        // check.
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
        QFilter historyFilter = new QFilter("taskid", "=", taskId);
        DynamicObject historyObj = getTaskInfoByFilters(new QFilter[]{historyFilter});
        TieExtractData extractData;
        if (historyObj != null) {
            extractData = queryHistoryByLocalDb(historyObj);
        } else {
            // A missing record becomes a result with status "error" and the trace id, not an
            // exception.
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
        String tieType = history.getString("tietype");
        String llmTaskId = history.getString("llmtaskid");
        String integratedLlmResult = history.getString("integratedllmresult_tag");
        // An empty tietype counts as common extraction, which falls to the default branch and
        // yields null. A non-numeric tietype makes parseInt throw.
        if (StringUtils.isEmpty(tieType)) {
            tieType = IeExtractTypeEnum.COMMON_EXTRACT.getExtractType() + "";
        }
        IeExtractTypeEnum typeEnum = IeExtractTypeEnum.getTypeEnum(Integer.parseInt(tieType));

        if (typeEnum != null) {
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
                            // An LLM task that exists but has not succeeded gives null, the same
                            // as a non-LLM task.
                            if ("success".equals(llmTaskObj.getString("extractstatus"))) {
                                String llmresultTag = llmTaskObj.getString("llmresult_tag");
                                return JSON.parseObject(llmresultTag, IeLLMExtractResultVO.class);
                            }
                        }
                    }else {
                        // With no LLM task id at all, an object with empty maps is returned
                        // instead of null, so callers see "no LLM fields" rather than "no LLM
                        // result".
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
        // With no history row, the LLM sequence is always rebuilt from the plan.
        setExtractSequence(plan, extractData, null);
    }

    /**
     * 只做已创建展示用
     *
     * @param plan
     * @param extractData
     */
    private static void setExtractSequence(DynamicObject plan, TieExtractData extractData, DynamicObject historyObj) {
        // The plan is reloaded by its primary key, so the flags come from the stored plan and not
        // from the object passed in.
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle(plan.getPkValue(), "cvp_ie_mouldplan");
        boolean commonextract = planObj.getBoolean("commonextract");
        boolean usellmextract = planObj.getBoolean("usellmextract");
        if (commonextract) {
            // Only enabled ("1") common fields with status C are listed. Ascending createtime
            // fixes the display order as creation order.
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

            // The LLM field list saved on the history row wins over the plan's current one, so a
            // finished task keeps showing the fields it was extracted with.
            String llmInfo =historyObj!=null?historyObj.getString("iemould_llm_info_tag"):null;

            if (StringUtils.isNotBlank(llmInfo)) {
                extractData.setLlmSeq(SerializationUtils.fromJsonString(llmInfo, List.class));
            } else {
                extractData.setLlmSeq(setLLSeq(planObj));
            }
        }
    }

    private static Log logger = LogFactory.getLog(IeUtils.class);

}
