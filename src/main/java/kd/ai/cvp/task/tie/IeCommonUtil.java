/*
 * Wraps any OcrMserviceHandler query in a uniform response. It carries the request trace id, a
 * numeric error code and a description, with the handler's result as data. Business exceptions
 * keep their own code and message where present, and other failures map to code 40000. The
 * response is returned as JSON text.
 */
package kd.ai.cvp.task.tie;

import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.task.mserviceQuery.OcrMserviceHandler;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class IeCommonUtil {

    private static Log logger = LogFactory.getLog(IeCommonUtil.class);

    /**
     * 查询任务结果
     * @param handler 业务处理器
     * @param taskId taskid
     */
    public static String queryTask(OcrMserviceHandler handler, String taskId){
        String handlerName = handler.getHandlerName();
        String traceId = RequestContext.get().getTraceId();
        AlgoResultData algoResultData = new AlgoResultData();
        algoResultData.setRequestId(traceId);
        // The response starts as a success with code 0. Only the catch blocks overwrite the code
        // and description, and on failure data stays unset.
        algoResultData.setErrorCode(0);
        algoResultData.setDescription(ResManager.loadKDString("请求成功。","IeCommonUtil_0", "ai-cvp-common"));
        try{
            Object resultObj = handler.queryTaskResult(taskId);
            algoResultData.setData(resultObj);
        }
        catch(KDBizException kde){
            logger.error("请求{}业务异常", handlerName, kde);
            // Both start empty and are filled only when the exception carries an error code
            // object.
            final String[] code = {""};
            final String[] message = {""};
            if (kde.getErrorCode() != null) {
                message[0] = kde.getErrorCode().getMessage();
                code[0] = kde.getErrorCode().getCode();
            }
            // A code of "40013" becomes 40013, and a missing or empty code falls back to 40000.
            algoResultData.setErrorCode(StringUtils.isEmpty(code[0]) ? 40000 : Integer.parseInt(code[0]));
            algoResultData.setDescription(StringUtils.isEmpty(message[0]) ? ResManager.loadKDString(String.format("%s结果查询异常，请联系管理员处理。", handlerName),"IeCommonUtil_1", "ai-cvp-common") : message[0]);
        }
        catch (Exception e) {
            logger.error("{}查询未知异常", handlerName, e);
            String message = e.getMessage();
            algoResultData.setErrorCode(40000);
            algoResultData.setDescription(StringUtils.isEmpty(message) ? ResManager.loadKDString("查询失败，请联系管理员处理。","IeCommonUtil_2", "ai-cvp-common") : message);
        }
        // Serialization happens on every path that returns, so failures come back as JSON with an
        // error code instead of an exception.
        return SerializationUtils.toJsonString(algoResultData);
    }

}
