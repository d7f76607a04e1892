/*
 * Turns the algorithm gateway's JSON reply into an AlgoResultData and logs each outcome with the
 * template number, the request kind and the request id, so that a failure can be traced to its
 * gateway request.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 识别算法返回结果解析
 */
public class OcrDistinguisUtils {

    private static final Log logger = LogFactory.getLog(OcrDistinguisUtils.class);

    private OcrDistinguisUtils() {
    }

    /**
     * 把算法网关的返回（errorCode、requestId、description、data）转为 AlgoResultData。
     * 成功时 data 原样带回（调用方按模板自行解析），失败时 data 为空。
     *
     * @param templateNumber 模板编码
     * @param requestType    请求类型：1 自定义模板，2 预置模板
     * @param respStr        算法返回
     * @return 算法结果
     */
    public static AlgoResultData getAlgoResultData(String templateNumber, int requestType, String respStr) {
        // Any exception from parsing reaches the caller.
        JSONObject resp = JSON.parseObject(respStr);
        // A missing errorCode reads as 0 and so counts as success.
        int errorCode = resp.getIntValue("errorCode");
        String requestId = resp.getString("requestId");
        String description = resp.getString("description");
        // Any request type other than the custom constant is labelled "preset" in the log.
        String type = requestType == OcrCommon.AlgoParam.REQUEST_TYPE_CUSTOM ? "custom" : "preset";
        if (errorCode != 0) {
            logger.error(String.format("视觉识别-算法识别失败，templateNumber:%s,type:%s,requestId:%s,errorCode:%s,description:%s",
                    templateNumber, type, requestId, errorCode, description));
            // A failure keeps the requestId, code and description but leaves data null.
            return new AlgoResultData(requestId, errorCode, description, null);
        }
        logger.info(String.format("视觉识别-算法识别成功，templateNumber:%s,type:%s,requestId:%s", templateNumber, type, requestId));
        // data is passed on as fastjson parsed it: object, array or plain value.
        return new AlgoResultData(requestId, errorCode, description, resp.get("data"));
    }
}
