/*
 * Stand-in for the AICC app's microservice "AiccService" (cloud ai, app aicc), which serves the
 * configured large models. It knows the models the app names (getLlmList, getService), answers a
 * chat request synchronously (syncService) or asynchronously (asyncService: it returns a task id,
 * then reports the answer to the notify service named in the callback map through the host's
 * dispatcher, on its own thread). The answers are computed by the algorithm server stand-in's chat
 * (stubs.algo.Chat), from the request's prompt.
 */
package stubs.aicc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.DispatchServiceHelper;
import stubs.algo.Chat;

public class AiccService {
    /**
     * number, name, context tokens, service tag ("D" = multimodal), model tags (JSON). The default
     * model DOUBAO_PRO is not listed: the app adds it itself and sends its calls to the 32k/128k services.
     */
    private static final String[][] MODELS = {
            {"DOUBAO_PRO_32K", "豆包Pro-32k", "32768", "T", "null"},
            {"DOUBAO_PRO_128K", "豆包Pro-128k", "131072", "T", "null"},
            {"DOUBAO_VISION_PRO", "豆包视觉Pro", "32768", "D", "[{\"tagKey\":\"image_captioning\"}]"},
    };

    private static final AtomicLong TASK_IDS = new AtomicLong(System.currentTimeMillis() * 1000);

    public List<Map<String, Object>> getLlmList() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String[] m : MODELS) {
            Map<String, Object> model = new LinkedHashMap<>();
            model.put("number", m[0]);
            model.put("name", m[1]);
            model.put("active", true);
            model.put("modelTags", m[4]);
            list.add(model);
        }
        return list;
    }

    /** The model's settings, or null when no such model is configured. */
    public Map<String, Object> getService(String number) {
        for (String[] m : MODELS) {
            if (m[0].equals(number)) {
                Map<String, Object> service = new HashMap<>();
                service.put("number", m[0]);
                service.put("name", m[1]);
                service.put("contexttoken", m[2]);
                service.put("customtoken", "0");
                service.put("servicetag", m[3]);
                return service;
            }
        }
        return null;
    }

    /** Answers at once: {errorCode "0", result: the chat completion JSON}. */
    public Map<String, String> syncService(Map<String, String> context, String serviceNumber, String params) {
        Map<String, String> reply = new HashMap<>();
        if (getService(serviceNumber) == null) {
            reply.put("errorCode", "aicc.100001");
            reply.put("message", "模型不存在：" + serviceNumber);
            return reply;
        }
        reply.put("errorCode", "0");
        reply.put("message", "success");
        reply.put("result", JSON.toJSONString(Chat.complete(JSON.parseObject(params))));
        return reply;
    }

    /**
     * Starts a task and returns {errorCode "0", id}; a moment later the answer goes to
     * notify_ms_cloudid/appid/service_name/method_name as one list argument of
     * {id, status, result, errorCode, stream, message, streamSeqNo} maps (a streamed call ends with a
     * "[DONE]" entry).
     */
    public Map<String, String> asyncService(Map<String, String> callback, String serviceNumber, String params) {
        Map<String, String> reply = new HashMap<>();
        if (getService(serviceNumber) == null) {
            reply.put("errorCode", "aicc.100001");
            reply.put("message", "模型不存在：" + serviceNumber);
            return reply;
        }
        String id = String.valueOf(TASK_IDS.incrementAndGet());
        RequestContext rc = RequestContext.get();
        Thread worker = new Thread(() -> notifyAnswer(rc, callback, id, params), "aicc-async-" + id);
        worker.setDaemon(true);
        worker.start();
        reply.put("errorCode", "0");
        reply.put("message", "success");
        reply.put("id", id);
        return reply;
    }

    private static void notifyAnswer(RequestContext rc, Map<String, String> callback, String id, String params) {
        RequestContext.set(rc);
        List<Map<String, String>> messages = new ArrayList<>();
        String stream = String.valueOf(Boolean.parseBoolean(callback.get("stream")));
        try {
            // The caller stores the returned id before the answer can be matched to it.
            Thread.sleep(1000);
            JSONObject completion = Chat.complete(JSON.parseObject(params));
            completion.put("id", id);
            messages.add(message(id, "success", completion.toJSONString(), "0", stream, "success", 0));
        } catch (Exception e) {
            messages.add(message(id, "error", "", "aicc.100002", stream, String.valueOf(e.getMessage()), 0));
        }
        if ("true".equals(stream)) {
            messages.add(message(id, "success", "[DONE]", "0", stream, "success", 1));
        }
        DispatchServiceHelper.invokeBizService(callback.get("notify_ms_cloudid"), callback.get("notify_ms_appid"),
                callback.get("notify_ms_service_name"), callback.get("notify_ms_method_name"), new Object[]{messages});
    }

    private static Map<String, String> message(String id, String status, String result, String errorCode,
                                               String stream, String text, int seq) {
        Map<String, String> m = new HashMap<>();
        m.put("id", id);
        m.put("status", status);
        m.put("result", result);
        m.put("errorCode", errorCode);
        m.put("stream", stream);
        m.put("message", text);
        m.put("streamSeqNo", String.valueOf(seq));
        return m;
    }
}
