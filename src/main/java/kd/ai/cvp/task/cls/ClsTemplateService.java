/*
 * Extracts the text of one file in a classification history task and, when text is found, starts
 * classifying that file. getService wraps the request in a ClsTemplateExtract runnable. Its run
 * loads the cvp_cls_history record and picks the entry row whose clsfileid equals the file id. It
 * cuts the file into sub-images, sends each one to the OPM-GeneralSpotting algorithm and joins the
 * returned text. The row's status, progress and content are written, the whole history is saved,
 * and only after that save does a successful extraction start the asynchronous LLM classification.
 */
package kd.ai.cvp.task.cls;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.classifier.ClsFileTaskStatusEnum;
import kd.ai.cvp.utils.ClsUtils;
import kd.ai.cvp.utils.CommonUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;

public class ClsTemplateService implements ExtractService{
    private static Log logger = LogFactory.getLog(ClsTemplateService.class);


    @Override
    public Runnable getService(String taskId, long clsId, String fileId, String realPath, String pageNum, String fileType) {
        return  new ClsTemplateExtract(taskId,clsId,fileId,realPath,pageNum,fileType);
    }



    public static class ClsTemplateExtract implements Runnable {
        private static Log logger = LogFactory.getLog(ClsTemplateExtract.class);
        private long clsId;
        private String taskId;
        private String fileId;
        private String realPath;
        private String pageNum;
        private String fileType;
        /**
         * The context is taken when the runnable is built, not when it runs; its trace id goes
         * with every algorithm request.
         */
        private RequestContext rc = RequestContext.get();

        private ClsTemplateExtract(String taskId, long clsId, String fileId, String realPath, String pageNum, String fileType){
            this.taskId = taskId;
            this.clsId = clsId;
            this.fileId = fileId;
            this.realPath = realPath;
            this.pageNum = pageNum;
            this.fileType = fileType;
        }

        @Override
        public void run() {
            logger.info("开始进行通用文字提取，任务id：{}，组合识别器：{}，文件路径：{}，文件页数：{}，文件类型：{}", taskId, clsId, realPath, pageNum, fileType);
            ORM orm = ORM.create();
            // taskId must parse as a long; otherwise the NumberFormatException leaves run before
            // anything is saved.
            QFilter pkFilter = new QFilter("id", "=", Long.parseLong(taskId));
            DynamicObject history = orm.queryOne("cvp_cls_history", new QFilter[] {pkFilter});
            if (history != null) {
                boolean isTest = history.getBoolean("istest");
                DynamicObject clsinfo = history.getDynamicObject("clsinfo");
                DynamicObjectCollection entryentity = history.getDynamicObjectCollection("entryentity");
                if (entryentity != null && !entryentity.isEmpty()) {
                    // Stays 0 when no entry row matches the file id; extracted then stays false,
                    // so no classification starts.
                    long clsFileId = 0L;
                    boolean extracted = false;
                    // When several rows share the file id, only the first is processed and the
                    // others are left as they are.
                    List<DynamicObject> fileTaskObjList = entryentity.stream().filter(entry -> entry.getLong("clsfileid") == Long.parseLong(fileId)).collect(Collectors.toList());
                    if (!fileTaskObjList.isEmpty()) {
                        DynamicObject fileTaskObj = fileTaskObjList.get(0);
                        try {
                            String filename = fileTaskObj.getString("filename");
                            clsFileId = fileTaskObj.getLong("clsfileid");

                            String fileText = null;
                            List<HttpEntity> entitys  = CommonUtil.saveSubPicsRetEntities(fileTaskObj, realPath, clsFileId, fileType, filename,true);
                            if(!entitys.isEmpty()){
                                fileText = getFileText(entitys,filename);
                            }

                            // Blank text, from getting no sub-images or from every result being
                            // empty, marks the row ERROR without throwing, so ensureLic is not
                            // called on this path.
                            if (StringUtils.isNotEmpty(fileText)) {
                                fileTaskObj.set("status", ClsFileTaskStatusEnum.EXTRACT_SUC.getFileStatus());
                                fileTaskObj.set("progress", ResManager.loadKDString(String.format("文档%s内容提取完成", filename), "ClsTemplateService_0", "ai-cvp-common", new Object[0]));
                                // The short column keeps at most the first 255 characters, and
                                // filecontent_tag keeps the full text; for example, 1000
                                // characters store 255 here.
                                fileTaskObj.set("filecontent", fileText != null && fileText.length() > 255 ? fileText.substring(0,255) : fileText);
                                fileTaskObj.set("filecontent_tag", fileText);
                                //完成当前任务的提取并保存后，再异步开启当前任务的分类任务
                                extracted = true;

                            } else {
                                fileTaskObj.set("status", ClsFileTaskStatusEnum.ERROR.getFileStatus());
                                fileTaskObj.set("progress", ResManager.loadKDString("文档内容提取失败", "ClsTemplateService_1", "ai-cvp-common", new Object[0]));
                            }
                        }catch (Exception e){
                            logger.error("处理异常", e);
                            // Any failure, whether splitting, a request or a bad result, calls
                            // ensureLic with false and the history, classifier and file ids. It
                            // then marks the row ERROR and uses the exception message as progress,
                            // or a generic message when the exception has none.
                            ClsUtils.ensureLic(false, isTest, history.getPkValue(), clsinfo.getPkValue(), String.valueOf(clsFileId));
                            fileTaskObj.set("status", ClsFileTaskStatusEnum.ERROR.getFileStatus());
                            fileTaskObj.set("progress", StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() : ResManager.loadKDString("模板内容提取异常。", "ClsTemplateService_2", "ai-cvp-common", new Object[0]));
                        }

                    }
                    // The history is saved even when no row matched. Saving comes before
                    // classification so that the classify task reads the stored status and
                    // content.
                    SaveServiceHelper.update(history);
                    if (extracted) {
                        ClsLLMTaskService.asyncStartClassifyLLMTask(taskId, clsFileId);
                    }
                }
            } else {
                logger.error("任务id:{}的任务不存在，请管理员检查该问题。", taskId);
            }
        }

        /**
         * Sends each sub-image entity, in order, to the algorithm and keeps only the non-blank
         * combined_result values, each followed by a newline. For example, "A", "" and "B" give
         * "A\nB\n". A null result or a nonzero error code on any entity aborts the whole file.
         */
        private String getFileText(List<HttpEntity> entitys,String filename) throws Exception {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < entitys.size(); i++) {
                AlgoResultData algoResultData = CommonUtil.requestAlgo("OPM-GeneralSpotting", rc.getTraceId(), entitys.get(i), 2);
                if(algoResultData==null){
                    // The number in the message is the entity's 1-based position (i + 1), not a
                    // stored file id.
                    throw new KDBizException(ResManager.loadKDString(String.format("文件id:%d，文件名为：%s的文件获取文档内容失败", (i + 1),filename),
                            "ClsTemplateService_3", "ai-cvp-common", new Object[0]));
                }
                logger.info("通用文字结果：{}", JSON.toJSONString(algoResultData));
                Object data = algoResultData.getData();
                int errorCode = algoResultData.getErrorCode();
                if (errorCode != 0) {
                    throw new KDBizException(ResManager.loadKDString(String.format("文件id:%d，文件名为：%s的文件获取文档内容失败", (i + 1),filename),
                            "ClsTemplateService_3", "ai-cvp-common", new Object[0]));
                }
                // The algorithm's data must be JSON object text; a string that is not JSON makes
                // the parse throw, which run records as an extraction error.
                JSONObject jsonObject = JSON.parseObject(data.toString());
                // 返回格式：{"combined_result": "识别出的文本"}
                String combined_result = jsonObject.getString("combined_result");
                if (StringUtils.isNotEmpty(combined_result)) {
                    sb.append(combined_result).append("\n");
                }
            }
            return sb.toString();
        }

        /**
         * run reads the fields directly, so these setters only change a task if called before it
         * executes.
         */
        public String getRealPath() {
            return realPath;
        }

        public void setRealPath(String realPath) {
            this.realPath = realPath;
        }

        public String getPageNum() {
            return pageNum;
        }

        public void setPageNum(String pageNum) {
            this.pageNum = pageNum;
        }

        public String getFileType() {
            return fileType;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public long getClsId() {
            return clsId;
        }

        public void setClsId(long clsId) {
            this.clsId = clsId;
        }

        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public String getFileId() {
            return fileId;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }
    }
}
