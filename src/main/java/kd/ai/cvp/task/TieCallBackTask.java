/*
 * Runnable that notifies the business side after an information extraction task ends. It loads the
 * extraction history row by key and reads the saved callback JSON. It then builds the same result
 * text the microservice query returns, sends it through CommonUtil.recallService, and stores
 * whether the call succeeded. Every failure is logged and swallowed, so the thread pool never sees
 * an exception.
 */
package kd.ai.cvp.task;

import com.alibaba.fastjson.JSON;

import kd.ai.cvp.entity.CallBackVO;
import kd.ai.cvp.task.mserviceQuery.TieMserviceQuery;
import kd.ai.cvp.task.tie.IeCommonUtil;
import kd.ai.cvp.utils.CommonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 信息提取任务结束后回调业务方：读取提取历史上保存的回调信息（callback），
 * 把与结果查询接口相同的结果（queryTieTaskResult 的返回）发给业务方的微服务。
 */
public class TieCallBackTask implements Runnable {

    private static final Log logger = LogFactory.getLog(TieCallBackTask.class);

    /**
     * 信息提取历史（cvp_ie_history）主键
     */
    private final Object pkId;

    public TieCallBackTask(Object pkId) {
        this.pkId = pkId;
    }

    @Override
    public void run() {
        try {
            // Only the four fields used here are loaded, and the row is later written back through
            // SaveServiceHelper.update.
            DynamicObject taskObj = BusinessDataServiceHelper.loadSingle(pkId, "cvp_ie_history", "id,taskid,callback,callresult");
            if (taskObj == null) {
                logger.error("信息提取回调，任务不存在，pkId:{}", pkId);
                return;
            }
            String taskId = taskObj.getString("taskid");
            String callback = taskObj.getString("callback");
            // A task created without a callback stops here, and its callresult stays unchanged.
            if (StringUtils.isEmpty(callback)) {
                return;
            }
            CallBackVO callBackVO = JSON.parseObject(callback, CallBackVO.class);
            // The result is queried at callback time, so the business side receives the task as it
            // is stored now.
            String result = IeCommonUtil.queryTask(new TieMserviceQuery(), taskId);
            boolean recallResult = CommonUtil.recallService(callBackVO, result, false);
            // 回调结果记为文本 "true" 或 "false"
            taskObj.set("callresult", String.valueOf(recallResult));
            // The row is saved even when delivery failed, so a stored "false" marks a failed
            // delivery.
            SaveServiceHelper.update(taskObj);
            logger.info("信息提取回调结束，任务：{}，回调结果：{}", taskId, recallResult);
        } catch (Exception e) {
            logger.error("信息提取回调异常，pkId:{}", pkId, e);
        }
    }
}
