/*
 * Finishes a spreadsheet extraction task by writing its outcome onto the task row and reporting it
 * to the task's callback. updateDB picks a status from the extraction result, reports license use,
 * stores the layout as JSON, builds a callback payload with buildResult, sends it, and saves the
 * row together with the callback outcome.
 */
package kd.ai.cvp.core.ie;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.ie.ComplexPageInfo;
import kd.ai.cvp.entity.ie.CtieResultVO;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.ExtractResultVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ComplexExcelExtractService extends ExcelExtractServiceAbstract {

    private final static Log logger = LogFactory.getLog(ComplexExcelExtractService.class);

    @Override
    public boolean updateDB(ExtractResultVO resultVO, long taskId) {
        DynamicObject taskObj = CommonUtil.queryDBForUpdate(String.valueOf(taskId));
        String callback = taskObj.getString("callback");
        String status = "";
        List<DocTotalRecLayoutDataVO> layoutList = new ArrayList<>();
        // A null result or a task id of 0 gives status "error" and an empty layout list; otherwise
        // the result's layout list is kept.
        if (resultVO == null || taskId == 0) {
            status = "error";
            taskObj.set("progressinfo", ResManager.loadKDString("提取失败，请联系管理员处理。", "ComplexExcelExtractService_1", "ai-cvp-common"));
        } else {
            status = "success";
            taskObj.set("progressinfo", ResManager.loadKDString("复杂文档提取完成。", "ComplexExcelExtractService_0", "ai-cvp-common"));
            layoutList = resultVO.getLayoutList();
        }
        //核销许可
        logger.info("核销许可：taskId:{}", taskId);
        LicenseUtils.ensureCallNumToAlgoAsync("success".equals(status), "AI_CVP_EXT", String.valueOf(taskId),
                SourceTypeEnum.COMPLEX_DOC_EXTRACT);
        logger.info("核销完毕。。。taskId:{}", taskId);
        taskObj.set("extractstatus", status);
        List<ComplexPageInfo> pageInfo = new ArrayList<>(1);
        // Page info is always stored as an empty JSON array for spreadsheets.
        taskObj.set("pageinfo_tag", JSON.toJSON(pageInfo));

        taskObj.set("layoutdata_tag", JSON.toJSONString(layoutList));

        CtieResultVO result = buildResult(layoutList, taskId);
        // buildResult always fills a success payload, so on error its status and progress text are
        // replaced with "error" and the message just set on the row.
        if (!"success".equals(status)) {
            result.setStatus(status);
            result.setProgress(taskObj.getString("progressinfo"));
        }
        boolean recallResult = CommonUtil.ctieDoRecall(result, callback, String.valueOf(taskId), taskObj);
        // The callback outcome is stored as the text "true" or "false"; the method returns true
        // whatever that outcome is.
        taskObj.set("callbackresult", String.valueOf(recallResult));
        taskObj.set("modifytime", System.currentTimeMillis());
        SaveServiceHelper.update(taskObj);

        return true;
    }

    /**
     * Builds the callback payload with type "3" and an empty page list; the status and progress it
     * sets are the success defaults.
     */
    private CtieResultVO buildResult(List<DocTotalRecLayoutDataVO> layoutList, long taskId) {
        CtieResultVO ctieResultVO = new CtieResultVO();
        ctieResultVO.setTaskId(String.valueOf(taskId));
        ctieResultVO.setLayoutData(layoutList);
        ctieResultVO.setStatus("success");
        ctieResultVO.setProgress(ResManager.loadKDString("提取完成", "ComplexExcelExtractService_2", "ai-cvp-common"));
        ctieResultVO.setType("3");
        ctieResultVO.setPageInfo(new ArrayList<>(1));
        return ctieResultVO;
    }
}
