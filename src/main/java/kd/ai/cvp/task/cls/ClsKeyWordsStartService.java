/*
 * Runs keyword classification for a batch of target files on a pool thread and writes the outcome
 * back onto a classification history record. asyncStartTask submits a ClsKeywordsTask; run loads
 * the history record by task id, calls the classifier, consumes a license per successful page for
 * non-test tasks, then hands the result to updateDB. updateDB uses the lookup maps built by
 * prepareDataMap to join file infos with recognition results per entry, adds one sub-entry per
 * image and saves the record. Empty results, a null result and any exception inside the try block
 * go to updateError, which marks every entry as failed.
 */
package kd.ai.cvp.task.cls;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.cvp.core.op.ClassifierOperateTest;
import kd.ai.cvp.entity.classifier.ClsFileInfo;
import kd.ai.cvp.entity.classifier.ClsFileTaskStatusEnum;
import kd.ai.cvp.entity.classifier.ClsRecoginzeData;
import kd.ai.cvp.entity.classifier.ClsResultFieldTypeEnum;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.ai.cvp.entity.classifier.ClsTaskDataVO;
import kd.ai.cvp.entity.classifier.TemplateClsResult;
import kd.ai.cvp.entity.distinguish.OcrResult;
import kd.ai.cvp.entity.template.Table;
import kd.ai.cvp.utils.ClsUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.util.StringUtils;

public class ClsKeyWordsStartService {

    /**
     * Hands the caller's request context to the pool along with the task. taskId must be a numeric
     * string, because run parses it as a long.
     */
    public static void asyncStartTask(String taskId, long clsId, List<ClsTargetFile> list, RequestContext context) {
        ThreadPool pool = ThreadUtils.get();

        pool.execute(new ClsKeywordsTask(taskId, list, clsId), context);
    }

    /**
     * 调用关键字分类识别，并将识别结果回写到任务历史记录
     */
    public static class ClsKeywordsTask implements Runnable {
        private Log logger = LogFactory.getLog(ClsKeywordsTask.class);
        private List<ClsTargetFile> list;
        private long clsId;
        private String taskId;

        /**
         * Private, so within this file instances come only from asyncStartTask.
         */
        private ClsKeywordsTask(String taskId, List<ClsTargetFile> list, long clsId) {
            this.list = list;
            this.clsId = clsId;
            this.taskId = taskId;
        }

        public long getClsId() {
            return clsId;
        }

        public void setClsId(long clsId) {
            this.clsId = clsId;
        }

        public List<ClsTargetFile> getList() {
            return list;
        }

        public void setList(List<ClsTargetFile> list) {
            this.list = list;
        }

        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        @Override
        public void run() {
            logger.info("开始发起组合识别器关键字分类识别任务,任务id:{},组合识别器id:{}", taskId, clsId);

            // This parse sits outside the try block, so a non-numeric taskId throws out of run and
            // no error status is written to the record.
            QFilter qFilter = new QFilter("id", "=", Long.parseLong(taskId));
            // 历史记录单据
            DynamicObject historyObj = getHistoryObj(qFilter);
            // Without a record there is nothing to mark as failed, so the task just logs and
            // stops.
            if (historyObj == null) {
                logger.error("任务id为{}的任务不存在，停止任务执行。", taskId);
                return;
            }
            try {
                boolean isTest = historyObj.getBoolean("isTest");
                ClsTaskDataVO claData = null;
                // The classifier call runs inside the try, so its exceptions end up in updateError
                // with their message.
                claData = ClassifierOperateTest.instance.operate(list, clsId);
                // Licenses are consumed only for real tasks that produced a result; test tasks
                // skip this block entirely.
                if (!isTest && claData != null) {
                    // 授权许可控制
                    List<ClsRecoginzeData> claRecoginzeDatas = claData.getClaRecoginzeDatas();
                    if (claRecoginzeDatas != null && !claRecoginzeDatas.isEmpty()) {
                        for (ClsRecoginzeData claRecoginzeData : claRecoginzeDatas) {
                            Integer pageNum = claRecoginzeData.getPageNum();

                            // Consumes one unit per recognition record whose status is "success".
                            // For example, three pages with two successes gives two ensureLic
                            // calls. The outcome is only logged, so a failed license check does
                            // not stop the write-back.
                            if (claRecoginzeData.getStatus() != null
                                    && "success".equals(claRecoginzeData.getStatus())) {
                                // 发送授权事件，返回授权结果
                                boolean licEnsured = ClsUtils.ensureLic(true, isTest, clsId, taskId, 1);
                                logger.info("组合识别器关键字许可消费结果：{},组合识别器任务id:{}，组合识别器id:{},在源文件中的pageNum:{}", licEnsured, taskId,
                                        clsId, pageNum);
                            }
                        }
                    }
                }
                logger.info("输出:{}", JSON.toJSONString(claData));
                // A null claData makes updateDB throw KDBizException, which the catch below turns
                // into an error status on every entry.
                updateDB(claData, historyObj);
            } catch (Exception e) {
                logger.error("关键字分类识别异常", e);
                updateError(historyObj, e.getMessage());
            }
        }

        /**
         * Loads the cvp_cls_history record with the entry and sub-entry fields that updateDB and
         * updateError read or set. run treats a null return as a missing task.
         */
        public static DynamicObject getHistoryObj(QFilter qFilter) {
            String properties = "id,clsinfo,istest,entryentity,entryentity.seq,entryentity.filename,entryentity.extractid,entryentity.clsfileid,entryentity.status,entryentity.id,entryentity.progress,"
                    + "entryentity.filecontent,entryentity.filecontent_tag,entryentity.llmclsid,entryentity.doctypename,entryentity.templateftype,entryentity.tempformid,entryentity.templateid,"
                    + "entryentity.isrec,entryentity.subentryentity,subentryentity.id,subentryentity.seq,subentryentity.pagenum,subentryentity.targetfileid,subentryentity.targeturl,subentryentity.targetstatus,subentryentity.targetprogres,subentryentity.rectaskid,subentryentity.recresult,subentryentity.recresult_tag";
            return BusinessDataServiceHelper.loadSingle("cvp_cls_history", properties, new QFilter[] { qFilter });
        }

        private void updateDB(final ClsTaskDataVO claData, DynamicObject historyObj) {
            if (claData == null) {
                throw new KDBizException(
                        ResManager.loadKDString("分类识别异常。", "ClsKeyWordsStartService_0", "ai-cvp-common"));
            }
            List<ClsFileInfo> claFileInfos = claData.getClaFileInfos();
            List<ClsRecoginzeData> claRecoginzeDatas = claData.getClaRecoginzeDatas();

            // If either list is null or empty, no entry can be matched to a result, so every entry
            // is marked failed.
            if (claFileInfos == null || claFileInfos.isEmpty() || claRecoginzeDatas == null
                    || claRecoginzeDatas.isEmpty()) {
                logger.error("无任务结果，更新任务结果为完成,子任务状态为失败。");
                updateError(historyObj,
                        ResManager.loadKDString("分类识别失败，请联系管理员处理。", "ClsKeyWordsStartService_1", "ai-cvp-common"));
                return;
            }

            // 过滤无原始文件任务
            List<Long> nonOriginalFileIds = claFileInfos.stream().map(ClsFileInfo::getOriginalfileid)
                    .filter(fileId -> fileId != 0L).collect(Collectors.toList());
            if (nonOriginalFileIds.isEmpty()) {
                return;
            }

            // The maps come back in a String-keyed map and are cast back to their concrete types
            // here.
            Map<String, Object> maps = prepareDataMap(claFileInfos, claRecoginzeDatas);
            Map<Long, List<ClsFileInfo>> map = (Map<Long, List<ClsFileInfo>>)maps.get("originalFileMap");
            Map<String, String> fileMap = (Map<String, String>)maps.get("fileMap");
            Map<String, ClsRecoginzeData> resultMap = (Map<String, ClsRecoginzeData>)maps.get("recResultMap");
            Map<String, Integer> imagePageNumMap = (Map<String, Integer>)maps.get("imagePageNumMap");
            // prepareDataMap puts all four maps on every call, so this guard only trips if that
            // method changes. imagePageNumMap is not checked.
            if (map == null || fileMap == null || resultMap == null) {
                logger.error("结果异常，必要数据为空");
                updateError(historyObj,
                        ResManager.loadKDString("分类识别失败，请联系管理员处理。", "ClsKeyWordsStartService_1", "ai-cvp-common"));
                return;
            }

            DynamicObjectCollection entryentity = historyObj.getDynamicObjectCollection("entryentity");
            // seq is shared across entries, so sub-entry numbers keep counting across entries. For
            // example, entry one gets 1 and 2, and entry two starts at 3.
            int seq = 1;
            for (DynamicObject entry : entryentity) {
                long clsFileId = entry.getLong("clsfileid");
                List<ClsFileInfo> clsFileInfos = new ArrayList<>();
                // An entry with clsfileid 0 or no matching original file keeps an empty list. It
                // gets no sub-entries, yet below it is still marked finished and successful.
                if (clsFileId != 0L && map.containsKey(clsFileId)) {
                    clsFileInfos = map.get(clsFileId);
                }
                // 识别结果
                List<ClsRecoginzeData> resultList =
                    clsFileInfos.stream().map(ClsFileInfo::getImageId).map(resultMap::get).collect(Collectors.toList());
                boolean isFileTaskError = false;
                DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
                for (ClsRecoginzeData imageRecResult : resultList) {
                    DynamicObject subObj = subentryentity.addNew();
                    String imageId = imageRecResult.getImageId();
                    OcrResult result = imageRecResult.getResult();
                    String templateName = imageRecResult.getTemplateName();
                    templateName = StringUtils.isEmpty(templateName) ? "not found" : templateName;

                    imageRecResult.getTemplateNumber();
                    String templateId = imageRecResult.getTemplateId();
                    List<Table> tableField = imageRecResult.getTableField();

                    logger.info("tableField:{}", JSON.toJSONString(tableField));
                    // Header fields are filled only while empty, so the first image of an entry
                    // sets doctypename, templateid and tempformid, and later images leave them
                    // alone.
                    if (StringUtils.isEmpty(entry.getString("doctypename"))) {
                        entry.set("doctypename", templateName);
                    }
                    if (entry.getLong("templateid") == 0L) {
                        entry.set("templateid", templateId);
                    }
                    if (StringUtils.isEmpty(entry.getString("tempformid"))) {
                        entry.set("tempformid", "cvp_template");
                    }
                    String imagePath = fileMap.get(imageId);
                    Integer pageNum = imagePageNumMap.get(imageId);
                    String status = imageRecResult.getStatus();
                    String progress = imageRecResult.getProgress();

                    // A single errored image is enough to mark the whole entry as an error.
                    if (ClsFileTaskStatusEnum.ERROR.getFileStatus().equalsIgnoreCase(status)) {
                        isFileTaskError = true;
                    }
                    subObj.set("seq", seq++);
                    // Image ids are stored as long file ids, so they must be numeric strings.
                    subObj.set("targetfileid", Long.parseLong(imageId));
                    subObj.set("targeturl", imagePath);
                    subObj.set("pagenum", pageNum);
                    subObj.set("targetstatus", status);
                    subObj.set("targetprogres", progress);
                    TemplateClsResult templateClsResult = new TemplateClsResult();
                    templateClsResult.setTableField(tableField);
                    templateClsResult.setOcrResult(result);
                    String resultStr = JSON.toJSONString(templateClsResult);

                    // recresult keeps at most the first 255 characters, while recresult_tag holds
                    // the full JSON. For example, a 1000-character result stores characters 0 to
                    // 254 in recresult.
                    String resultShort = "";
                    if (StringUtils.isNotEmpty(resultStr)) {
                        resultShort = resultStr.length() > 255 ? resultStr.substring(0, 255) : resultStr;
                    }
                    subObj.set("recresult", resultShort);
                    subObj.set("recresult_tag", resultStr);
                }
                // Every entry reached by the loop is marked finished and recognized, whatever its
                // status.
                entry.set("progress", ResManager.loadKDString("完成", "ClsKeyWordsStartService_4", "ai-cvp-common"));
                entry.set("isrec", true);
                entry.set("status", isFileTaskError ? ClsFileTaskStatusEnum.ERROR.getFileStatus()
                    : ClsFileTaskStatusEnum.SUCCESS.getFileStatus());
                entry.set("templateftype", ClsResultFieldTypeEnum.COMMON_FIELD.getResultFieldType());
            }
            // One save persists the whole record, including the sub-entries added above.
            SaveServiceHelper.save(new DynamicObject[] {historyObj});
        }

        /**
         * 更新失败状态。
         */
        private void updateError(DynamicObject historyObj, String errorMsg) {
            // A message longer than 200 characters is cut to its first 200. A null or empty
            // message, such as from an exception without one, is replaced by the localized default
            // text.
            if (StringUtils.isNotEmpty(errorMsg)) {
                errorMsg = errorMsg.length() > 200 ? errorMsg.substring(0, 200) : errorMsg;
            } else {
                errorMsg =
                    ResManager.loadKDString("关键字提取失败，请稍后再试。", "ClsKeyWordsStartService_3", "ai-cvp-common");
            }

            // Every entry is marked failed, whichever file caused the error.
            for (DynamicObject entryentity : historyObj.getDynamicObjectCollection("entryentity")) {
                entryentity.set("status", ClsFileTaskStatusEnum.ERROR.getFileStatus());
                entryentity.set("progress", errorMsg);
                entryentity.set("templateftype", ClsResultFieldTypeEnum.COMMON_FIELD.getResultFieldType());
            }
            SaveServiceHelper.update(historyObj);
        }

        /**
         * Builds the lookup tables that updateDB joins on. fileMap and imagePageMap keep the first
         * path and page seen for each imageId, including infos with original id 0. The
         * original-file map groups infos by original id, skips id 0 and drops equal duplicates.
         * For example, A(orig 5), B(orig 5) and C(orig 0) give {5:[A,B]}, while fileMap holds A, B
         * and C.
         */
        private Map<String, Object> prepareDataMap(List<ClsFileInfo> claFileInfos,
            List<ClsRecoginzeData> claRecoginzeDatas) {
            Map<String, Object> resultMap = new HashMap<>(16);
            Map<Long, List<ClsFileInfo>> map = new HashMap<>(16);
            Map<String, String> fileMap = new HashMap<>(16);
            Map<String, Integer> imagePageMap = new HashMap<>(16);
            for (ClsFileInfo claFileInfo : claFileInfos) {
                long originalFileId = claFileInfo.getOriginalfileid();
                String imageId = claFileInfo.getImageId();
                Integer pageNum = claFileInfo.getPageNum();
                if (!fileMap.containsKey(imageId)) {
                    fileMap.put(imageId, claFileInfo.getImagePath());
                }
                if (!imagePageMap.containsKey(imageId)) {
                    imagePageMap.put(imageId, pageNum);
                }
                if (originalFileId == 0L) {
                    logger.error("未找到源文件的id。");
                    continue;
                }
                if (!map.containsKey(originalFileId)) {
                    List<ClsFileInfo> clsFileInfos = new ArrayList<>();
                    clsFileInfos.add(claFileInfo);
                    map.put(originalFileId, clsFileInfos);
                } else {
                    List<ClsFileInfo> clsFileInfos = map.get(originalFileId);
                    if (!clsFileInfos.contains(claFileInfo)) {
                        clsFileInfos.add(claFileInfo);
                        map.put(originalFileId, clsFileInfos);
                    }
                }
            }

            Map<String, ClsRecoginzeData> resultRecMap = new HashMap<>();
            // When several recognition records share an imageId, only the first one is used.
            for (ClsRecoginzeData claRecoginzeData : claRecoginzeDatas) {
                String imageId = claRecoginzeData.getImageId();
                if (!resultRecMap.containsKey(imageId)) {
                    resultRecMap.put(imageId, claRecoginzeData);
                }
            }

            resultMap.put("fileMap", fileMap);
            resultMap.put("originalFileMap", map);
            resultMap.put("recResultMap", resultRecMap);
            resultMap.put("imagePageNumMap", imagePageMap);
            return resultMap;
        }

    }
}
