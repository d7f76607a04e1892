package kd.ai.cvp.task.mserviceQuery;

/**
 * 微服务任务结果查询处理器
 */
public interface OcrMserviceHandler {

    /**
     * 按任务ID查询任务结果
     *
     * @param taskId 任务ID
     * @return 任务结果
     */
    Object queryTaskResult(String taskId);

    /**
     * 处理器名称，用于日志与提示
     */
    String getHandlerName();
}
