/*
 * Answers document information extraction result queries by loading the extraction record for a
 * task id and wrapping it in a view result, with a localized handler name.
 */
package kd.ai.cvp.task.mserviceQuery;

import kd.ai.cvp.entity.ie.TieExtractData;
import kd.ai.cvp.entity.ie.TieViewResult;
import kd.ai.cvp.utils.IeUtils;
import kd.bos.dataentity.resource.ResManager;

/**
 * 文档信息提取查询
 */
public class TieMserviceQuery implements OcrMserviceHandler {

    @Override
    public Object queryTaskResult(String taskId) {
        TieExtractData extractData = IeUtils.queryTieBillResult(taskId);
        // Task id, status and progress are lifted to the top level of the view, while the whole
        // extraction record travels alongside them.
        return new TieViewResult(extractData.getTaskId(), extractData.getStatus(), extractData.getProgress(), extractData);
    }

    @Override
    public String getHandlerName() {
        return ResManager.loadKDString("文档信息提取", "TieMserviceQuery_0", "ai-cvp-common");
    }
}
