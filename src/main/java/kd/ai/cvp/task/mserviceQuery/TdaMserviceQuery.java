/*
 * Answers document difference analysis result queries by reading the stored task data for a task
 * id, and gives a localized handler name for messages.
 */
package kd.ai.cvp.task.mserviceQuery;

import kd.ai.cvp.utils.TdaUtils;
import kd.bos.dataentity.resource.ResManager;

/**
 * 文档差异分析查询
 */
public class TdaMserviceQuery implements OcrMserviceHandler {

    @Override
    public Object queryTaskResult(String taskId) {
        return TdaUtils.tdaQueryDataByDb(taskId, 0L);
    }

    @Override
    public String getHandlerName() {
        return ResManager.loadKDString("文档差异分析", "TdaMserviceQuery_0", "ai-cvp-common");
    }
}
