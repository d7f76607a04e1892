/*
 * Sends a base64 image to a preset OCR algorithm endpoint and turns the JSON reply into field data
 * keyed by the values of a PersetEnum. presetDistinguishTestNew builds a request body shaped for
 * the api path. persetDataChangeByBase64 posts it and parses the reply twice: once to keep the raw
 * data, and once through algoInfoConvert. algoInfoConvert picks a table parser or the default
 * parser by enum class name and lets handleAlgoResultFunc dispatch on errorCode. The default
 * parser calls getOneData, which maps each key through the enum's getValue by reflection and
 * replaces the response's data with an AlgoData; persetDistinguish is a separate form-view path
 * that maps fields the same way.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.ai.cvp.common.Enum.perset.IDCBEnum;
import kd.ai.cvp.common.Enum.perset.IDCFEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;
import kd.ai.cvp.entity.KdResultVO;
import kd.ai.cvp.entity.OcrPersetAlgoResponseVO;
import kd.ai.cvp.entity.OcrRecResponseVO;
import kd.ai.cvp.entity.distinguish.AlgoData;
import kd.ai.cvp.entity.distinguish.OcrAlgoDistingshInfo;
import kd.ai.cvp.entity.distinguish.OcrResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class PresetTemplateUtils {

    private static Log log = LogFactory.getLog(PresetTemplateUtils.class);

    /**
     * Compared as a string against clazz.getTypeName() in algoInfoConvert, so a renamed or moved
     * table enum would fall through to the default parser.
     */
    private static final String ENUM_NAME_GENERALTABLEPRESETENUM = "kd.ai.cvp.common.Enum.perset.GeneralTablePresetEnum";

    /* 预置模板使用的工具类静态方法 无需创建对象 */
    private PresetTemplateUtils() {

    }

    /**
     * On success, jsonData carries the raw algorithm data and ocrData the mapped AlgoData, with
     * originalData cleared first so the raw payload is not sent twice. Any non-zero errorCode is
     * logged with the trace id and turned into a KDBizException. The stream is opened only on the
     * invoice path and is closed in finally whether or not the call succeeds.
     */
    public static OcrRecResponseVO presetDistinguishTestNew(String api, Class<? extends PersetEnum> clazz, String base64Str,
                                                            Map<String, String> bizParam) throws Exception {

        OcrRecResponseVO ocrRecResponseVO = new OcrRecResponseVO();
        InputStream in = null;
        try {
            HttpEntity httpEntity;
            // The invoice endpoint takes a multipart file upload; every other api gets a
            // URL-encoded form.
            if ("/vatinvoice/recognition/five".equals(api)) {
                // The file part needs the bare base64: a data-URI header ("data:image/png;base64,") is dropped.
                in = OcrControlUtils.getByteArrayInputStreamByBase64(base64Str.substring(base64Str.indexOf(',') + 1));
                httpEntity = OcrHttpClientUtils.getHttpFileEntity(in, "file");
            } else {
                List<NameValuePair> list = new ArrayList<>(2);
                /* /presetocr/idcard/recognize 需要特殊处理*/
                if ("/presetocr/idcard/recognize".equals(api)) {
                    list.add(new BasicNameValuePair("imageData", base64Str));
                    String cardSide = null;
                    if (IDCBEnum.class.equals(clazz)) {
                        cardSide = "FRONT";
                    } else if (IDCFEnum.class.equals(clazz)) {
                        cardSide = "BACK";
                    }
                    list.add(new BasicNameValuePair("cardSide", cardSide));
                } else if ("/template/bankTicket".equals(api)) { //银行回单新增额外字段
                    // Business parameters go into the form before the image. The log line runs
                    // before imageBase64 is added, so the large base64 string stays out of the
                    // log.
                    if (bizParam != null && !bizParam.isEmpty()) {
                        List<NameValuePair> bizList = CommonUtil.addBizParam(bizParam);
                        if (!bizList.isEmpty()) {
                            list.addAll(bizList);
                        }
                    }
                    log.info("list额外入参：{}", JSON.toJSONString(list));
                    list.add(new BasicNameValuePair("imageBase64", base64Str));
                } else if ("/presetocr/general/spotting".equals(api)) {
                    list.add(new BasicNameValuePair("imageBase64", base64Str));
                } else {
                    list.add(new BasicNameValuePair("imageData", base64Str));
                }
                httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
            }
            OcrAlgoDistingshInfo reps = persetDataChangeByBase64(httpEntity, api, clazz);
            int errorCode = reps.getErrorCode();
            if (0 == errorCode) {
                ocrRecResponseVO.setJsonData(reps.getData().getOriginalData());
                // Cleared after being copied to jsonData so the same payload does not appear again
                // inside ocrData.
                reps.getData().setOriginalData("");
                ocrRecResponseVO.setOcrData(reps.getData());
            } else {
                log.error(String.format("OCR 预置模版测试功能，算法返回异常,traceId:%s ,信息：%s", RequestContext.get().getTraceId(),
                        SerializationUtils.toJsonString(reps)));
                throw new KDBizException(
                        ResManager.loadKDString("预置模板测试异常，算法接口异常。", "PresetTemplateUtils_0", "ai-cvp-common", new Object[0]));
            }
        } finally {
            StreamHandleUtils.closeResource(in);
        }
        return ocrRecResponseVO;
    }

    /**
     * 发送请求体并解析算法返回结果，成功时附带原始数据
     */
    public static OcrAlgoDistingshInfo persetDataChangeByBase64(HttpEntity httpEntity, String api,
                                                                Class<? extends PersetEnum> clazz) throws Exception {
        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost(api, httpEntity);
        // Parsed on its own because the default converter replaces the response's data with an
        // AlgoData through getOneData, which would lose the raw JSON.
        Object originData = preHandleJsonData(resultStr);
        OcrAlgoDistingshInfo algoInfo = algoInfoConvert(clazz, resultStr); //解析响应数据
        // The raw data is attached only on success with non-null data; the error branches of
        // handleAlgoResultFunc build their result with null data.
        if (algoInfo.getErrorCode() == 0 && algoInfo.getData() != null){
        algoInfo.getData().setOriginalData(originData);
		}
        return algoInfo;
    }
    
    /**
     * Returns the untouched data object for errorCode 0 and null for any other code.
     */
    private static Object preHandleJsonData(String resultStr) {
        OcrPersetAlgoResponseVO algoVO = JSON.parseObject(resultStr, OcrPersetAlgoResponseVO.class);
        int errorCode = algoVO.getErrorCode();
        if (0 == errorCode) {
            return algoVO.getData();
        } else {
            return null;
        }
    }

    /**
     * 算法返回结果 回调方法
     *
     * @param clazz
     * @param resultStr
     */
    public static OcrAlgoDistingshInfo algoInfoConvert(Class<? extends PersetEnum> clazz, String resultStr) {
        BiFunction<Object, Class<? extends PersetEnum>, OcrAlgoDistingshInfo> gtpFunc;
        // The dispatch goes by the fully qualified type name. Every enum except the general table
        // one uses algoInfoConvertDefault.
        switch(clazz.getTypeName()) {
        case ENUM_NAME_GENERALTABLEPRESETENUM:
            gtpFunc = PresetTemplateUtils::algoInfoConvertForGTPFunc;
            break;
        default:
            gtpFunc = PresetTemplateUtils::algoInfoConvertDefault;
            break;
        }
        return handleAlgoResultFunc(gtpFunc, resultStr, clazz);

    }

    /**
     * 解析表格识别返回数据
     * 
     * @param algoVOObj
     * @param clazz
     * @return
     */
    private static OcrAlgoDistingshInfo algoInfoConvertForGTPFunc(Object algoVOObj, Class<? extends PersetEnum> clazz) {

        AlgoData algoData = null;
        OcrPersetAlgoResponseVO algoVO = (OcrPersetAlgoResponseVO)algoVOObj;
        try {
            Object data = algoVO.getData();
            OcrResult ocrResult= new OcrResult();
            ocrResult.setOcrGeneralTableResultList((List) data);
            algoData = new AlgoData();
            algoData.setOcrResult(ocrResult);
        } catch (Exception e) {
            throw new KDBizException(
                    ResManager.loadKDString("服务器异常，请稍后再试。", "PresetTemplateUtils_1", "ai-cvp-common", new Object[0]));
        }

        return new OcrAlgoDistingshInfo(algoVO.getRequestId(), algoVO.getDescription(), algoData, algoVO.getErrorCode());
    }

    /**
     * 默认解析返回数据
     * 
     * @param algoVOObj
     * @param clazz
     * @return
     */
    private static OcrAlgoDistingshInfo algoInfoConvertDefault(Object algoVOObj, Class<? extends PersetEnum> clazz) {

        AlgoData algoData = null;
        OcrPersetAlgoResponseVO algoVO = (OcrPersetAlgoResponseVO)algoVOObj;
        try {
            Object data = algoVO.getData();
            if(data instanceof JSONObject) {
                JSONObject dataMap = (JSONObject)data;
                boolean flag = dataMap.containsKey("resource");
                if(flag) {
                    JSONObject resource = (JSONObject)dataMap.get("resource");
                    getOneData(algoVO,clazz,resource);
                }else {
                    getOneData(algoVO,clazz,dataMap);
                }
            }else if(data instanceof JSONArray) {
                JSONArray dataArray = (JSONArray)data;
                for(int i=0;i<dataArray.size();i++) {
                    JSONObject obj = (JSONObject) dataArray.get(i);
                    getOneData(algoVO,clazz,obj);
                }   
            }
            // Relies on getOneData having swapped data for an AlgoData; a null data value passes
            // through as a null algoData.
            algoData = (AlgoData)algoVO.getData();
        }catch(Exception e) {
            throw new KDBizException(
                    ResManager.loadKDString("服务器异常，请稍后再试。", "PresetTemplateUtils_1", "ai-cvp-common", new Object[0]));
        }
        return new OcrAlgoDistingshInfo(algoVO.getRequestId(), algoVO.getDescription(), algoData, algoVO.getErrorCode());
    }
    
    /**
     * errorCode 0 hands the parsed response to func. -1 marks a gateway-level failure: the reply
     * is parsed again as KdResultVO and uses its errcode and the current trace id. Any other code
     * keeps the algorithm's own request id, description and code. Both error branches return null
     * data.
     */
    private static OcrAlgoDistingshInfo handleAlgoResultFunc(BiFunction<Object, Class<? extends PersetEnum>, OcrAlgoDistingshInfo> func, String resultStr, Class<? extends PersetEnum> clazz) {
        
        OcrPersetAlgoResponseVO algoVO = JSON.parseObject(resultStr, OcrPersetAlgoResponseVO.class);

        int errorCode = algoVO.getErrorCode();
        if (0 == errorCode) {
            log.info(String.format("OCR 云平台调用算法识别服务成功: serverName：%s,traceId:%s , errorCode:%s : message:%s",
                    clazz != null ? clazz.getName() : "GTPEnum", algoVO.getRequestId(), algoVO.getErrorCode(),
                    algoVO.getDescription()));
            return func.apply(algoVO, clazz);
        } else if (-1 == errorCode) {
            log.error(String.format("OCR 云平台调用算法识别服务异常-KDCloud：traceId:%s , %s : %s",
                    RequestContext.get().getTraceId(), clazz.getName(), resultStr));
            KdResultVO kd = JSON.parseObject(resultStr, KdResultVO.class);
            return new OcrAlgoDistingshInfo(RequestContext.get().getTraceId(),
                    "KDCloud info:" + kd.getDescription(), null, kd.getErrcode());
        } else {
            log.error(String.format("OCR 算法识别服务异常：traceId:%s, %s : %s", RequestContext.get().getTraceId(),
                    clazz.getName(), resultStr));
            return new OcrAlgoDistingshInfo(algoVO.getRequestId(), algoVO.getDescription(), null, algoVO.getErrorCode());
        }
    }

    /**
     * 按枚举将单条识别结果映射为字段数据，并写入响应对象
     */
    public static OcrPersetAlgoResponseVO getOneData(OcrPersetAlgoResponseVO responseVO, Class<? extends PersetEnum> clazz,
                                               JSONObject oneObj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        // When the key (spelled as it stands) is present, its nested object is mapped instead of
        // the outer one.
        if(oneObj.containsKey("recongnizeDetail")) {
            oneObj = (JSONObject)oneObj.get("recongnizeDetail");
        }
        // These two keys are removed from the passed object itself, so they are never mapped and
        // are also gone from the response's data.
        oneObj.remove("invoiceType");
        oneObj.remove("sealFlag");
        Set<String> keys = oneObj.keySet();
        Map<String, Object> ocrData = new HashMap<String, Object>(keys.size());
        // A null clazz skips mapping and yields an AlgoData around an empty map.
        if (clazz != null) {
            // getValue(String) is called reflectively on the first enum constant as a lookup. For
            // example, if getValue("k") returns "f", the map gets f -> oneObj.get("k"); keys whose
            // lookup returns null are dropped. An enum with no constants would fail at index 0.
            Method method = clazz.getDeclaredMethod("getValue", new Class[] {String.class});
            Object enumConstants = clazz.getEnumConstants()[0];
            for (String key : keys) {      
                Object value = method.invoke(enumConstants, key);
                if (value != null) {
					ocrData.put(String.valueOf(value), oneObj.get(key));
				}
            }
            // 处理底表未返回的字段, 无识别结果
            if (ocrData.size() <= 0) {
                for (PersetEnum e1 : clazz.getEnumConstants()) {
                    ocrData.put(e1.getValue(), null);
                }
            }
        }
        OcrResult ocrResult = new OcrResult(ocrData);
        AlgoData algoData = new AlgoData(ocrResult);
        // Overwrites the caller's response data; algoInfoConvertDefault reads it back from here.
        responseVO.setData(algoData);
        return responseVO;
    }

    /**
     * 功能：预置模板测试功能
     */
    public static void persetDistinguish(IFormView view, String rImageBase64, String api,
                                         Class<? extends PersetEnum> clazz) throws Exception {
        /* OCR预置模板 构建请求参数 */
        List<NameValuePair> list = new ArrayList<>(2);
        // Always sends imageData, whatever the api, unlike presetDistinguishTestNew.
        list.add(new BasicNameValuePair("imageData", rImageBase64));
        HttpEntity httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);

        /* 获取HttpResponse 第三方请求结果的字符串 */
        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost(api, httpEntity);
        /* 对于 unicode编码字符串 转为中文 */
        String unicodeDecode = OcrControlUtils.unicodeDecode(resultStr);
        /* json转换为Map vo对象 */
        OcrPersetAlgoResponseVO reps = JSON.parseObject(unicodeDecode, OcrPersetAlgoResponseVO.class);

        int errorCode = reps.getErrorCode();
        if (0 == errorCode) {
            Object data = reps.getData();
            // Stays empty when data is not a JSONObject, and the empty map is still written as
            // modelTest.
            HashMap<String, Object> toWeb = new HashMap<>(2);
            if(data instanceof JSONObject) {
                //解析json至map集合
                JSONObject dataMap = (JSONObject) data;
                Set<String> keys = dataMap.keySet();
                HashMap<String, Object> ocrData = new HashMap<String, Object>(keys.size());
                // JSONOBJ转为OcrResult
                Method method = clazz.getDeclaredMethod("getValue", new Class[] {String.class});
                Object enumConstants = clazz.getEnumConstants()[0];
                for (String key : keys) {
                    Object value = method.invoke(enumConstants, key);
                    if (value != null) {
                        ocrData.put(String.valueOf(value), dataMap.get(key));
                    }
                }
                OcrResult ocrResult = new OcrResult(ocrData);
                toWeb.put("ocrData", new AlgoData(ocrResult));
            }
            // 填入 预置模板列表字段里面 用于web展示
            OcrControlUtils.setCustomcontrolData(view, "customtexttable", "modelTest", toWeb);
        } else {
            String description = reps.getDescription();
            // On failure the algorithm's description is shown under errorMessage and no exception
            // is thrown.
            OcrControlUtils.setCustomcontrolData(view, "customtexttable", "errorMessage",description);
        }
    }
	
}
