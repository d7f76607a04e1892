/*
 * Runs one spreadsheet extraction task in the background for a temporary file. run copies the file
 * bytes, then initialises and runs IeExcelExtractService. It waits briefly for the task's history
 * row to appear, and then has the service mark that row. The layout result and the row go to
 * IeCommonUtils to create the model task. The file, task id and trace id are fixed at construction
 * and used by every step.
 */
package kd.ai.cvp.core.ie;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.ie.ExtractFileInfoVO;
import kd.ai.cvp.entity.ie.ExtractResultVO;
import kd.ai.cvp.entity.ie.TieExtractData;
import kd.ai.cvp.entity.tda.StartComparisonFile;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.IeCommonUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 提取ie智能审阅的任务
 *
 */
public class IeExtractWrapRunnable implements Runnable {

    private static final Log logger = LogFactory.getLog(IeExtractWrapRunnable.class);
    /**
     * Only the temp file id and file name are read from this descriptor.
     */
    private StartComparisonFile file;
    private long taskId;
    /**
     * Ends up in the stored extract summary; init takes its trace id from the request context
     * instead.
     */
    private String traceId;

    public IeExtractWrapRunnable(StartComparisonFile file, long taskId , String traceId) {
        this.file = file;
        this.taskId = taskId;
        this.traceId = traceId;
    }

    /**
     * No exception leaves run(). Every failure is logged, and if the task row exists, the failure
     * is also written to it.
     */
    @Override
    public void run() {
        String tempFileId = file.getTempFileId(); // 文件id
        String fileName = file.getFileName(); // 文件名称

        // Both flags go to init, and extractTable also to extract.
        boolean extractTable = true;
        boolean extractImageInDoc = true;

        // This stays null until updateDBAndReturn succeeds. For failures before that point, such as
        // reading or extracting, the task row is looked up by task id; a missing row is only logged.
        DynamicObject ieHistory = null;
        IeExcelExtractService ieExcelExtractService = new IeExcelExtractService();
        ExtractFileInfoVO fileInfoVO = new ExtractFileInfoVO();

        // The stream is closed by try-with-resources on success and on failure; later steps work
        // on the copied bytes.
        try (InputStream inputStream = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, tempFileId)){
            // 数据拷贝
            fileInfoVO.setBytes(StreamHandleUtils.copyStream(inputStream));
            fileInfoVO.setFileName(fileName);

            // init must run before extract. The trace id here comes from the current thread's
            // request context, not from the traceId field.
            ieExcelExtractService.init(RequestContext.get().getTraceId() , taskId, fileInfoVO, extractTable, extractImageInDoc);

            // Extraction runs before the row check, so if the row never appears the work is done
            // but nothing is saved.
            ExtractResultVO extractResultVO = ieExcelExtractService.extract(fileInfoVO.getBytes(), extractTable, taskId, "v2");
            // 等待任务记录入库，仍不存在则报错
            if (!waitForTask(taskId)) {
                // 返回错误
                logger.error("任务不存在。");
                // Caught by the generic Exception branch below, which still tries to mark the row
                // by task id in case it appeared meanwhile.
                throw new KDBizException(new ErrorCode("42000", ResManager.loadKDString("系统异常，请联系管理员检查。", 
                        "IeExtractWrapRunnable_0", "ai-cvp-common")));
            }
            // 更新数据库
            ieHistory = ieExcelExtractService.updateDBAndReturn(extractResultVO, taskId, traceId);

            // 保存llm任务
            TieExtractData tieExtractData = new TieExtractData();
            // Only the layout list and an empty page list are passed on; the row supplies the task
            // identity.
            tieExtractData.setLayoutData(extractResultVO.getLayoutList());
            tieExtractData.setPageInfo(new ArrayList<>(16));

            IeCommonUtils.saveAndCreateLLMTask(tieExtractData, ieHistory);

            ieExcelExtractService.release();
        } catch (IOException | InterruptedException e) {
            // 捕捉所有提取过程中的异常并更新到任务上
            logger.error("异常", e);
            updateTaskError(ieHistory,  ResManager.loadKDString("文件处理异常", "IeExtractWrapRunnable_1",
                    "ai-cvp-common"));
        } catch (Exception e) {
            logger.error("异常", e);
            updateTaskError(ieHistory, 
                    ResManager.loadKDString("未知异常，请联系管理员检查。", "IeExtractWrapRunnable_2", "ai-cvp-common"));
        }
    }

    /**
     * With a null row the row is loaded by task id; if none exists this only logs. An empty message
     * falls back to a generic text.
     */
    private void updateTaskError(DynamicObject taskObj, String errorMsg) {
        logger.error("异常更新任务失败。");
        if (taskObj == null) {
            // Loads only the three fields written below.
            taskObj = BusinessDataServiceHelper.loadSingle("cvp_ie_history", "extractstatus,billenddate,progressinfo",
                    new QFilter[]{new QFilter("taskid", "=", String.valueOf(taskId))});
        }
        if (taskObj != null) {
            taskObj.set("extractstatus", "error");
            taskObj.set("billenddate", new Date());
            taskObj.set("progressinfo", StringUtils.isNotEmpty(errorMsg) ? errorMsg : ResManager.loadKDString("任务异常，请联系管理员检查。",
                            "IeExtractWrapRunnable_3", "ai-cvp-common"));
            SaveServiceHelper.update(taskObj);
        }
    }

    /**
     * Polls for the task row up to three times, sleeping 200 ms after each miss. Three misses take
     * about 600 ms and return false; a hit on the second check returns true after one 200 ms
     * sleep.
     */
    private boolean waitForTask(long taskId) throws InterruptedException{
        // 查询数据库中是否已经存在该任务
        int times = 0;
        boolean exists = false;
        do {
            // 构建查询条件
            QFilter taskIdFilter = new QFilter("taskid", "=", String.valueOf(taskId));
            // 检查是否存在
            exists = QueryServiceHelper.exists("cvp_ie_history", new QFilter[]{taskIdFilter});
            if (!exists) {
                // 如果不存在，等待200毫秒
                times++;
                // An interrupt during this sleep reaches run's first catch branch and is reported
                // as a file-processing error.
                Thread.sleep(200);
            }
        } while(times<3 && !exists);
        return exists;
    }
}
