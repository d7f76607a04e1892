/*
 * Runs one stored multimodal-model extraction task on a worker thread: run reloads the task record
 * by id, posts its saved JSON request body to the chat-completions endpoint, reduces the first
 * choice's content to its fenced JSON block through handleResult, and writes status and result
 * back to the record. Whatever happens, run then builds a result object, either the parsed
 * response or an empty placeholder on failure. doCallBack routes that object by task type to the
 * information-extraction or combined-recognizer callback, after which the callback flag is saved.
 * The constructor reads the request context on whichever thread creates the instance, which can
 * differ from the pool thread that later calls run.
 */
package kd.ai.cvp.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.entity.Choice;
import kd.ai.cvp.entity.KDLLMMessage;
import kd.ai.cvp.entity.KDLLMProjectResp;
import kd.ai.cvp.entity.KDLLMResultVO;
import kd.ai.cvp.entity.KDLLMTask;
import kd.ai.cvp.task.tie.ComplexCallBackService;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * 自研多模态大模型任务调用，提供任务多线程执行调用并更新状态
 *
 */
public class KDLLMService implements Runnable {

    private static final Log log = LogFactory.getLog(KDLLMService.class);

    private static final String JSON_BEGIN_STR = "```json";

    private static final String JSON_END_STR = "```";

    /**
     * Only its id is read, in run, to reload the full record from the database.
     */
    private final KDLLMTask task;

    private RequestContext rc;

    public KDLLMService(KDLLMTask task) {
        // Captured when the object is built, so it holds the creating thread's context, not that
        // of the thread that executes run.
        this.rc = RequestContext.get();
        this.task = task;
    }

    /**
     * 处理大模型任务，并根据任务结果发送回调。
     * 实现了 Runnable 接口，用于在线程池中异步执行。
     */
    @Override
    public void run() {
        log.info("线程{}开始处理任务,taskid:{}...", Thread.currentThread().getName(), task.getId());
        // 1. 加载任务数据
        long id = task.getId();
        // This same object is modified and saved at the end of run, including after failures.
        DynamicObject llmTask = BusinessDataServiceHelper.loadSingle(id, "cvp_ie_kdllm_task", "id,requestbody_tag,result_tag,isstream,taskstatus,tasktype,totaltasksize,callbackstatus");
        if (llmTask == null) {
            log.error("任务：{},查询不到数据，请核实后再试。", id);
            return;
        }
        // 2. 提取任务参数
        String requestbody = llmTask.getString("requestbody_tag");
        boolean isstream = llmTask.getBoolean("isstream");
        String tasktype = llmTask.getString("tasktype");
        KDLLMResultVO llmResult = null;
        String errorMsg = "";
        try {
            // 3. 构造请求实体
            if (StringUtils.isNotEmpty(requestbody)) {
                // When the request body is empty nothing is sent and llmResult stays null, so the
                // task goes down the error callback path with the generic failure message.
                StringEntity jsonEntity = new StringEntity(requestbody, ContentType.APPLICATION_JSON);
                jsonEntity.setContentEncoding("UTF-8");
                long startReqTime = System.currentTimeMillis();
                // 4. 发送请求并获取结果
                String resultStr = OcrHttpClientUtils.kdVLLMHttpClientPostWithAuth("/infoextract/v1/chat/completions", jsonEntity);
                long endReqTime = System.currentTimeMillis();
                // Elapsed time is end minus start in milliseconds, e.g. 1200 means the call took
                // 1.2 s; the whole raw response is logged as well.
                log.info(String.format("请求金蝶多模态大模型提取服务用时%s,结果：%s", (endReqTime - startReqTime), resultStr));
                if (StringUtils.isEmpty(resultStr)) {
                    // An empty response is turned into an exception so the catch block marks the
                    // task failed and the error callback carries this message.
                    throw new KDBizException(new ErrorCode("403002", ResManager.loadKDString("请求自研多模态大模型失败,请联系管理员检查。", "KDLLMService_0", "ai-cvp-common", new Object[0])));
                }
                // 5. 处理结果
                if (StringUtils.isNotEmpty(resultStr)) {
                    if (isstream) {
                        // Streaming tasks are rejected only after the request has already been
                        // sent and answered.
                        throw new KDBizException(ResManager.loadKDString("金蝶自研多模态模型暂不支持流式调用。", "KDLLMService_2", "ai-cvp-common", new Object[0]));
                    } else {
                        llmResult = JSON.parseObject(resultStr, KDLLMResultVO.class);
                        List<Choice> choices = llmResult.getChoices();
                        // If choices is null or empty, no exception occurs: llmResult stays
                        // non-null, the callback reports success, and taskstatus and result_tag
                        // keep their loaded values; the same holds when the message or its content
                        // is empty.
                        if (choices != null && !choices.isEmpty()) {
                            Choice choice = choices.get(0);
                            // Only the first choice is used, and only a finish reason equal to
                            // stop, ignoring case, counts as a finished answer; any other reason
                            // is thrown and becomes the error message.
                            if (choice != null && "stop".equalsIgnoreCase(choice.getFinish_reason())) {
                                KDLLMMessage message = choice.getMessage();
                                if (message != null) {
                                    String content = message.getContent();
                                    if (StringUtils.isNotEmpty(content)) {
                                        // The trimmed content goes both into the message, so the
                                        // callback carries it, and into result_tag on the record.
                                        content = handleResult(content);
                                        message.setContent(content);
                                        llmTask.set("taskstatus", "success");
                                        llmTask.set("result_tag", content);
                                    }
                                }
                            } else {
                                // With a null first choice, the localized model-error text is used
                                // as the reason.
                                String finishReason = choice != null ? choice.getFinish_reason() : ResManager.loadKDString("模型返回异常,请联系管理员。", "KDLLMService_1", "ai-cvp-common", new Object[0]);
                                log.error("finish reason :{}", finishReason);
                                throw new KDBizException(finishReason);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("创建金蝶自研多模态大模型任务异常", e);
            // The exception message becomes the callback message; updateTaskError saves the error
            // status only when this message is non-empty.
            errorMsg = e.getMessage();
            updateTaskError(errorMsg, llmTask);
            // 失败时按错误结果回调
            llmResult = null;
        }
        // 6. 更新任务状态和回调
        String status = "";
        String errorCode = "";
        String message = "";
        if (llmResult != null) {
            log.info("替换任务id。任务id:{},llmid:{}", id, llmResult.getId());
            // The model's own response id is replaced by the task id, so callers can match the
            // callback to the task they created.
            llmResult.setId(String.valueOf(id));
            status = "success";
            errorCode = "0";
            message = ResManager.loadKDString("请求成功", "KDLLMService_3", "ai-cvp-common", new Object[0]);
        } else {
            log.error("请求失败,任务id:{}", id);
            // Failure placeholder: task id, empty choices list, zero created time, empty model and
            // object, and null usage, sent with error code 42000.
            llmResult = new KDLLMResultVO();
            llmResult.setId(String.valueOf(id));
            llmResult.setChoices(new ArrayList(1));
            llmResult.setCreated(0L);
            llmResult.setModel("");
            llmResult.setUsage(null);
            llmResult.setObject("");
            status = "error";
            errorCode = "42000";
            message = StringUtils.isNotEmpty(errorMsg) ? errorMsg : ResManager.loadKDString("请求失败", "KDLLMService_4", "ai-cvp-common", new Object[0]);
        }
        // 7. 执行回调并更新任务状态
        boolean callbackResult = doCallBack(llmResult, tasktype, status, errorCode, message);
        // doCallBack returns true on every path, so this flag is set true even when the task type
        // matches neither branch and no callback is sent.
        llmTask.set("callbackstatus", callbackResult);
        // This save persists callbackstatus along with any success fields set above; on the error
        // path updateTaskError has already saved the record once.
        SaveServiceHelper.update(new DynamicObject[]{llmTask});
    }

    /**
     * 处理任务结果，根据任务类型发送回调请求，以通知调用方任务的执行结果。
     * 该方法根据任务类型和执行结果，构造回调数据，并调用相应的回调方法。
     *
     * @param llmResult 大语言模型的执行结果，包含任务的执行信息和结果内容。
     * @param taskType  任务的类型，用于决定使用哪种回调机制。
     * @param status    任务执行的状态，如"success"、"error"。
     * @param errorCode 任务执行中出现的错误代码，如果任务执行失败，则提供相应的错误信息。
     * @param message   任务执行的描述信息，用于提供任务执行结果的额外说明。
     * @return 回调是否成功。始终返回true，表示回调请求已发送。
     */
    private boolean doCallBack(KDLLMResultVO llmResult, String taskType, String status, String errorCode, String message) {
        // Type ie gets a response object that copies the result fields plus status, error code and
        // message; cls gets the same data flattened into a string map; any other type sends
        // nothing.
        if ("ie".equalsIgnoreCase(taskType)) {
            KDLLMProjectResp kdllmProjectResp = new KDLLMProjectResp();
            kdllmProjectResp.setStatus(status);
            kdllmProjectResp.setErrorCode(errorCode);
            kdllmProjectResp.setMeesage(message);
            kdllmProjectResp.setStream("false");
            kdllmProjectResp.setId(llmResult.getId());
            kdllmProjectResp.setUsage(llmResult.getUsage());
            kdllmProjectResp.setModel(llmResult.getModel());
            kdllmProjectResp.setObject(llmResult.getObject());
            kdllmProjectResp.setCreated(llmResult.getCreated());
            kdllmProjectResp.setChoices(llmResult.getChoices());
            KDLLMResultCallBack.callback(kdllmProjectResp);
            log.info("信息提取回调完成");
        } else if ("cls".equalsIgnoreCase(taskType)) {
            ComplexCallBackService.callback(transferToListMap(llmResult, status, errorCode, message));
            log.info("组合识别器回调完成");
        }

        return true;
    }

    /**
     * 将KDLLMResultVO对象转换为一个包含多个Map的列表。
     * 此方法主要用于将KDLLMResultVO对象中的信息转换为另一种数据结构，以便于后续的处理或展示。
     * 它将KDLLMResultVO中的特定属性映射到一个Map中，并将该Map添加到一个列表中返回。
     *
     * @param llmResult KDLLMResultVO对象，包含语言模型执行的结果信息。
     * @param status    执行状态的描述，如"success"、"error"。
     * @param errorCode 错误代码，用于标识执行过程中可能出现的错误类型。
     * @param message   执行过程中的消息，如错误信息或成功描述。
     * @return 返回一个列表，列表中的每个元素都是一个Map，包含KDLLMResultVO对象的部分信息和执行状态信息。
     */
    private List<Map<String, String>> transferToListMap(KDLLMResultVO llmResult, String status, String errorCode, String message) {
        // Always a list of exactly one map; the whole result object is serialized to JSON under
        // result, and stream is fixed to false with sequence number 0.
        List<Map<String, String>> list = new ArrayList<>(1);
        Map<String, String> map = new HashMap<>(16);
        map.put("id", llmResult.getId());
        map.put("status", status);
        map.put("result", JSON.toJSONString(llmResult));
        map.put("errorCode", errorCode);
        map.put("stream", "false");
        map.put("message", message);
        map.put("streamSeqNo", "0");
        list.add(map);
        return list;
    }

    /**
     * 处理金蝶自研多模态大模型返回的内容。
     * 主要用于格式化返回的内容，如果内容中包含 JSON 格式的数据，则提取并返回 JSON 字符串。
     *
     * @param content 返回的内容，可能包含 JSON 格式的数据。
     * @return 如果内容中包含 JSON 格式的数据，则返回 JSON 字符串；否则返回原始内容。
     */
    private String handleResult(String content) {
        log.info("content:{}", content);
        // Example: for content "see ```json {"a":1} ``` end", the text after the last ```json is "
        // {"a":1} ``` end", and cutting at the last ``` leaves " {"a":1} " with its surrounding
        // whitespace kept; content without a ```json fence is returned unchanged.
        if (content.contains(JSON_BEGIN_STR)) {
            content = content.substring(content.lastIndexOf(JSON_BEGIN_STR) + (JSON_BEGIN_STR).length());
            if (content.contains("```")) {
                content = content.substring(0, content.lastIndexOf("```"));
            }
        }
        return content;
    }

    /**
     * 更新任务错误信息。
     *
     * @param message 错误消息，用于记录错误信息。
     * @param llmTask 大语言模型任务的动态对象。
     */
    private void updateTaskError(String message, DynamicObject llmTask) {
        // 检查任务是否不为空，并尝试更新错误信息
        if (llmTask != null) {
            // 记录错误信息，包括任务ID和错误消息
            log.info("更新任务失败记录：任务：{}，失败提示：{}", llmTask.get("id"), message);

            // 如果错误消息不为空，则更新任务状态为错误
            if (StringUtils.isNotEmpty(message)) {
                // 设置任务状态为错误
                llmTask.set("taskstatus", "error");

                // 保存任务状态到数据库
                SaveServiceHelper.update(llmTask);
            }
        }
    }
}
