/*
 * Runs one complex document extraction job on a worker thread. run waits briefly for the task row;
 * then doExecuteExtract marks the task as running and picks a spreadsheet or Word service from the
 * file suffix. It drives that service through init, extract, updateDB and release, then writes
 * "100%" to the shared progress cache. Any throwable, including an unsupported file type, is
 * caught in run and recorded on the task row as an error.
 */
package kd.ai.cvp.core.ie;

import kd.ai.cvp.entity.ie.ExtractFileInfoVO;
import kd.ai.cvp.entity.ie.ExtractResultVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class DocExtractService implements Runnable {

    private Log logger = LogFactory.getLog(DocExtractService.class);
    /**
     * Shared by all instances; progress entries are keyed by a fixed prefix plus the task id.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai-cvp");

    private long taskId;
    private byte[] bytes;
    private String fileName;
    private boolean extractTable;
    private boolean extractImageInDoc;
    private String version;

    public DocExtractService() {
    }

    public DocExtractService(long taskId, byte[] bytes, String fileName, boolean extractTable, boolean extractImageInDoc, String version) {
        this.taskId = taskId;
        this.bytes = bytes;
        this.fileName = fileName;
        this.extractTable = extractTable;
        this.extractImageInDoc = extractImageInDoc;
        this.version = version;
    }

    @Override
    public void run() {
        logger.info("开始苍穹提取文档信息，参数：taskId:{},fileName:{},extractTable:{},extractImageInDoc:{}",
                taskId, fileName, extractTable, extractImageInDoc);
        try {
            // The task row is recorded after this runs on the pool: wait for it, as IeExtractWrapRunnable does.
            for (int i = 0; i < 3 && CommonUtil.queryDBForUpdate(String.valueOf(taskId)) == null; i++) {
                // At most three checks with 200 ms pauses, about 600 ms in all; if the row is
                // still missing, extraction goes ahead anyway.
                Thread.sleep(200);
            }
            doExecuteExtract(taskId, bytes, fileName, extractTable, extractImageInDoc);
        } catch (Throwable e) {
            // Because Throwable is caught, errors from the services, the unsupported-type
            // exception and an interrupted wait all end here and do not propagate out of run.
            logger.error("创建复杂提取任务异常", e);
            QFilter qFilter = new QFilter("taskid", "=", String.valueOf(taskId));
            DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("cvp_ctie_history", new QFilter[]{qFilter});
            // The row is looked up by its taskid field; if it does not exist nothing is recorded
            // and only the log holds the error. The stored message has the exception text appended
            // after a colon.
            if (taskObj != null) {
                taskObj.set("extractstatus", "error");
                taskObj.set("progressinfo", ResManager.loadKDString("创建任务失败", "DocExtractService_2", "ai-cvp-common") + ":" + e.getMessage());
                SaveServiceHelper.update(new DynamicObject[]{taskObj});
            }
        }

        logger.info("苍穹提取文档结束，任务id:{}", taskId);
    }


    private void doExecuteExtract(long taskId, byte[] bytes, String fileName, boolean extractTable, boolean extractImageInDoc) {
        // Without a name the suffix cannot be chosen; this returns before the row is marked
        // running and without setting an error status.
        if (StringUtils.isEmpty(fileName)) {
            logger.error("系统异常，文件名称为空，无法判断提取方式");
            return;
        }
        updateRunningStatus(taskId);

        // The suffix is the text after the last dot, e.g. "report.XLSX" gives "xlsx". With no dot,
        // lastIndexOf gives -1 and the whole name is used. Excel is checked before Word.
        String suffix = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        // The suffix is matched as a substring of the comma list, so "xls" and "xlsx" both pick
        // the spreadsheet branch.
        if ("xls,xlsx".contains(suffix)) {
            //excel类
            ComplexExcelExtractService excelExtractService = new ComplexExcelExtractService();
            ExtractFileInfoVO fileInfoVO = new ExtractFileInfoVO();
            fileInfoVO.setBytes(bytes);
            fileInfoVO.setFileName(fileName);
            // Order matters: init hands over the trace id, task id, file and flags; extract does
            // the work; updateDB writes and reports the result; release drops the file bytes. If
            // extract or updateDB throws, release and the cache write are skipped and the
            // exception reaches run.
            excelExtractService.init(RequestContext.get().getTraceId(), taskId, fileInfoVO, extractTable, extractImageInDoc);
            ExtractResultVO extract = excelExtractService.extract(bytes, extractTable, taskId, version);
            excelExtractService.updateDB(extract, taskId);
            excelExtractService.release();
            // Marks the task as fully done for progress readers of the shared cache.
            cache.put("COMPLEX_DOC_PROGRESS_PECENTAGE" + taskId, "100%");
        } else if ("doc,docx".contains(suffix)) {
            //word类
            WordExtractService wordExtractService = new WordExtractService();

            ExtractFileInfoVO fileInfoVO = new ExtractFileInfoVO();
            fileInfoVO.setBytes(bytes);
            fileInfoVO.setFileName(fileName);

            // Same sequence as the spreadsheet branch, using the Word service.
            wordExtractService.init(RequestContext.get().getTraceId(), taskId, fileInfoVO, extractTable, extractImageInDoc);
            ExtractResultVO extract = wordExtractService.extract(bytes, extractTable, taskId, version);
            wordExtractService.updateDB(extract, taskId);
            wordExtractService.release();
            cache.put("COMPLEX_DOC_PROGRESS_PECENTAGE" + taskId, "100%");
        } else {
            logger.warn("暂不支持的苍穹信息抽取文件类型，请联系管理员检查。");
            throw new IllegalArgumentException("暂不支持的苍穹信息抽取文件类型，请联系管理员检查。");
        }
    }

    private void updateRunningStatus(long taskId) {
        // The cache for this task id is refreshed before the row is read and the running message
        // is written.
        TdaUtils.refreshCache(String.valueOf(taskId));
        DynamicObject taskObj = CommonUtil.queryDBForUpdate(String.valueOf(taskId));
        if (taskObj != null) {
            // Anything not matching the Word list gets the Excel parsing message.
            String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);
            String progressMsg = "";
            if ("doc,docx".contains(suffix)) {
                //word类
                progressMsg = ResManager.loadKDString("word解析中，请稍候...", "DocExtractService_3", "ai-cvp-common");
            } else {
                //excel类
                progressMsg = ResManager.loadKDString("excel解析中，请稍候...", "DocExtractService_1", "ai-cvp-common");
            }
            taskObj.set("progressinfo", progressMsg);
            SaveServiceHelper.update(new DynamicObject[]{taskObj});
        }
    }

}
