/*
 * Runs image tamper detection as two calls that return JSON-serialized AlgoResultData. createTask
 * checks an image loaded through CommonUtil.validFileUrl, reserves one license unit under a random
 * countKey, and posts the image as multipart to the create-task endpoint. On success it caches the
 * returned taskId against countKey in the "ai-cvp" app cache. queryResult then posts that taskId
 * as JSON to the query endpoint and settles the license by taskId once the reported status is
 * FINISHED or FAILED. Errors in the main bodies are caught and turned into error responses, so
 * queryResult depends on an earlier successful createTask.
 */
package kd.ai.cvp.core.tamper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.tamper.TamperDetectResultVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * 图片篡改检测服务类
 */
public class TamperDetectService {

    private static final Log logger = LogFactory.getLog(TamperDetectService.class);
    /** 国际化-语言包 */
    private static final String APPID = "ai-cvp-common";

    /** API路径 */
    private static final String API_CREATE_TASK = "/vrsp/tamperDetect/createTask";
    /**
     * Both paths are relative and go to OcrHttpClientUtils.kdCloudHttpClientPost, which sends the
     * request.
     */
    private static final String API_QUERY_RESULT = "/vrsp/tamperDetect/queryResult";

    /** 支持的文件类型 */
    private static final List<String> SUPPORT_FILE_TYPES = Arrays.asList("jpg", "jpeg", "png", "bmp", "webp");

    /** 文件大小限制：20MB */
    private static final int MAX_FILE_SIZE = 20 * 1024 * 1024;

    /** 授权服务名称 */
    private static final String LICENSE_SERVICE_NAME = "tamperDetect";

    /** 调用来源状态 */
    private static final String CALL_FROM_STATUS = "Q";

    /**
     * Works in two phases. The first try only checks input and touches no license, so its catch
     * blocks record the call and return. The second try reserves a license unit first, so each of
     * its catch blocks releases that unit before returning an error.
     */
    public String createTask(String fileUrl, String scene) {
        long st = System.currentTimeMillis();
        byte[] bytes;
        String fileName;
        // Sent to the algorithm as request_id and used in the error responses from the first
        // phase, so both sides share one identifier.
        String requestId = RequestContext.get().getRequestId();
        // 使用uuid 生成请求id标识本次消耗资源请求
        String countKey = UUID.randomUUID().toString();
        try {
            // 必填参数校验
            if (StringUtils.isEmpty(fileUrl)) {
                throw new KDBizException(new ErrorCode("40002",
                        ResManager.loadKDString("文件路径不能为空，请检查后再试。", "TamperDetectService_0",
                                APPID)));
            }
            //文件解析
            Map<String, Object> map = CommonUtil.validFileUrl(fileUrl);
            // The casts rely on the map keys from validFileUrl. A null bytes array would fail at
            // the log line below and end in the generic 40000 branch.
            bytes = (byte[]) map.get("bytes");
            fileName = (String) map.get("fileName");
            String fileType = (String) map.get("fileType");
            logger.info("图片篡改检测-文件名称:{}, 文件大小:{}", fileName, bytes.length);

            // 文件格式校验
            if (fileType == null || !SUPPORT_FILE_TYPES.contains(fileType.toLowerCase())) {
                throw new KDBizException(new ErrorCode("40002",
                        ResManager.loadKDString("文件格式不支持，仅支持jpg/jpeg/png/bmp/webp格式。", "TamperDetectService_1",
                                APPID)));
            }

            // 文件大小校验
            if (bytes.length > MAX_FILE_SIZE) {
                throw new KDBizException(new ErrorCode("40002",
                        ResManager.loadKDString("文件大小超过20MB限制，请压缩后再试。", "TamperDetectService_2",
                                APPID)));
            }
        } catch (KDBizException e) {
            logger.error("图片篡改检测-参数校验异常", e);
            ErrorCode errorCode = e.getErrorCode();
            // An empty code falls back to "40002" and is parsed to an int for the call record
            // only; the response below always carries 40002.
            String code = StringUtils.isEmpty(errorCode.getCode()) ? "40002" : errorCode.getCode();
            String message = StringUtils.isEmpty(errorCode.getMessage())
                    ? ResManager.loadKDString("发生未知异常，请联系管理员处理。", "TamperDetectService_3", APPID)
                    : errorCode.getMessage();
            OcrControlUtils.saveApiInfo(CALL_FROM_STATUS, Integer.parseInt(code), 0, LICENSE_SERVICE_NAME,
                    System.currentTimeMillis() - st, RequestContext.get(), "cvp_template", message);
            // The response shows the exception message, while saveApiInfo above recorded the
            // ErrorCode message.
            AlgoResultData resultData = new AlgoResultData(requestId, 40002,
                    StringUtils.isEmpty(e.getMessage())
                            ? ResManager.loadKDString("请求失败", "TamperDetectService_4", APPID)
                            : e.getMessage());
            return JSON.toJSONString(resultData);
        } catch (Exception e) {
            logger.error("图片篡改检测-未知异常", e);
            OcrControlUtils.saveApiInfo(CALL_FROM_STATUS, 40000, 0, LICENSE_SERVICE_NAME, System.currentTimeMillis() - st,
                    RequestContext.get(), "cvp_template", e.getMessage());
            AlgoResultData resultData = new AlgoResultData(requestId, 40000,
                    ResManager.loadKDString("请求失败", "TamperDetectService_4", APPID));
            return JSON.toJSONString(resultData);
        }
        // This point is reached only when every check passed, so bytes and fileName are set.
        try {
            // 消费授权
            boolean checkLicense = LicenseUtils.checkLicenseForceFlow(1, LICENSE_SERVICE_NAME, countKey);
            if (!checkLicense) {
                throw new KDBizException(
                        ResManager.loadKDString("您没有相关视觉识别服务许可，无法使用本功能。", "TamperDetectService_5", APPID));
            }
            String resultStr;
            try {
                // 创建HTTP请求
                try (ByteArrayInputStream in = new ByteArrayInputStream(bytes)) {
                    MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                    multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
                    multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                    // The image part keeps the original file name; scene is passed through
                    // unchecked.
                    multipartEntityBuilder.addBinaryBody("image", in, ContentType.MULTIPART_FORM_DATA, fileName);
                    multipartEntityBuilder.addTextBody("scene", scene);
                    // 算法端请求ID
                    multipartEntityBuilder.addTextBody("request_id", requestId);
                    HttpEntity httpEntity = multipartEntityBuilder.build();
                    logger.info("图片篡改检测-开始创建任务");
                    resultStr = OcrHttpClientUtils.kdCloudHttpClientPost(API_CREATE_TASK, httpEntity);
                }
            } catch (Exception e) {
                logger.error("图片篡改检测-请求算法调度异常", e);
                throw new KDBizException(
                        ResManager.loadKDString("请求算法异常，请联系管理员处理。", "TamperDetectService_6", APPID));
            }
            logger.info("图片篡改检测-创建任务返回结果：{}", resultStr);
            AlgoResultData algoResult = JSON.parseObject(resultStr, AlgoResultData.class);
            // Error code 0 means success. If the response cannot be parsed or reports a non-zero
            // code, the else branch throws so the reservation is released.
            if (algoResult != null && algoResult.getErrorCode() == 0) {
                JSONObject dataObj = JSON.parseObject(algoResult.getData().toString());
                // getLong returns a boxed value. A missing taskId makes the unboxing throw, and
                // the generic catch then releases the reservation.
                long taskId = dataObj.getLong("taskId");
                // 将countKey和taskId存入缓存供后续计数
                final IAppCache appCache = AppCache.get("ai-cvp");
                // Links the task to its reservation so that a later settlement can find it; the
                // key is the decimal string of taskId.
                appCache.put(String.valueOf(taskId), countKey);
                logger.info("图片篡改检测-存储任务id:{},countKey:{}", taskId, countKey);
                OcrControlUtils.saveApiInfo(CALL_FROM_STATUS, 0, 0, LICENSE_SERVICE_NAME,
                        System.currentTimeMillis() - st, RequestContext.get(), "cvp_template", taskId);
                // Returns the algorithm's whole data object, not just taskId.
                AlgoResultData resultData = AlgoResultData.success(dataObj);
                return JSON.toJSONString(resultData);
            } else {
                String errMsg;
                if (algoResult != null) {
                    errMsg = algoResult.getDescription();
                } else {
                    errMsg = ResManager.loadKDString("创建任务失败", "TamperDetectService_7", APPID);
                }
                // The algorithm's description is carried as the ErrorCode message, which
                // saveApiInfo records in the catch below.
                throw new KDBizException(new ErrorCode("40000", errMsg));
            }
        } catch (KDBizException e) {
            logger.error("图片篡改检测-业务异常", e);
            ErrorCode errorCode = e.getErrorCode();
            String code = StringUtils.isEmpty(errorCode.getCode()) ? "40002" : errorCode.getCode();
            String message = StringUtils.isEmpty(errorCode.getMessage())
                    ? ResManager.loadKDString("发生未知异常，请联系管理员处理。", "TamperDetectService_3", APPID)
                    : errorCode.getMessage();
            // Gives back the unit reserved under countKey, because no task exists that could later
            // be settled.
            LicenseUtils.ensureCallNumForceFlow(false, countKey, true);
            OcrControlUtils.saveApiInfo(CALL_FROM_STATUS, Integer.parseInt(code), 0, LICENSE_SERVICE_NAME,
                    System.currentTimeMillis() - st, RequestContext.get(), "cvp_template", message);
            String errorMsg = StringUtils.isEmpty(e.getMessage())
                    ? ResManager.loadKDString("请求失败", "TamperDetectService_4", APPID)
                    : e.getMessage();
            // The response code is always 40000 here, even when the recorded code above was
            // different, for example 40002.
            AlgoResultData resultData = AlgoResultData.error(40000, errorMsg);
            return JSON.toJSONString(resultData);
        } catch (Exception ex) {
            logger.error("图片篡改检测-未知异常", ex);
            LicenseUtils.ensureCallNumForceFlow(false, countKey, true);
            OcrControlUtils.saveApiInfo(CALL_FROM_STATUS, 40000, 0, LICENSE_SERVICE_NAME, System.currentTimeMillis() - st,
                    RequestContext.get(), "cvp_template", ex.getMessage());
            AlgoResultData resultData = AlgoResultData.error(40000,
                    ResManager.loadKDString("请求失败", "TamperDetectService_4", APPID));
            return JSON.toJSONString(resultData);
        }
    }

    /**
     * Reserves nothing itself; it only settles, by taskId, the unit that createTask reserved.
     */
    public String queryResult(String taskId) {
        String requestId = RequestContext.get().getRequestId();
        try {
            // 必填参数校验
            if (StringUtils.isEmpty(taskId)) {
                throw new KDBizException(new ErrorCode("40002",
                        ResManager.loadKDString("任务ID不能为空，请检查后再试。", "TamperDetectService_8", APPID)));
            }
            // 创建HTTP请求
            JSONObject paramMap = new JSONObject();
            // A non-numeric taskId throws NumberFormatException here and ends in the generic 40000
            // branch.
            paramMap.put("taskId", Long.parseLong(taskId));
            StringEntity paramEntity = new StringEntity(paramMap.toJSONString(), ContentType.APPLICATION_JSON);
            // Sets the Content-Encoding header on the JSON body.
            paramEntity.setContentEncoding("UTF-8");
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost(API_QUERY_RESULT, paramEntity);
            logger.info("图片篡改检测-查询结果返回：{}", resultStr);
            AlgoResultData algoResult = JSON.parseObject(resultStr, AlgoResultData.class);
            if (algoResult != null && algoResult.getErrorCode() == 0) {
                Object data = algoResult.getData();
                // 算法返回data为null时，返回成功但data为null
                if (data == null) {
                    AlgoResultData resultData = AlgoResultData.success(null);
                    return JSON.toJSONString(resultData);
                }
                // 反序列化为结果VO
                TamperDetectResultVO resultVO = JSON.parseObject(JSON.toJSONString(data), TamperDetectResultVO.class);
                // 仅FINISHED扣费，FAILED回退名额
                String status = resultVO != null ? resultVO.getStatus() : null;
                // Only the two final statuses settle the license: FINISHED commits the unit and
                // FAILED releases it. Any other status, such as one still in progress, leaves the
                // reservation pending for a later query.
                if ("FINISHED".equals(status)) {
                    LicenseUtils.ensureCallNumForceFlow(true, taskId);
                } else if ("FAILED".equals(status)) {
                    LicenseUtils.ensureCallNumForceFlow(false, taskId);
                }
                // 其他状态不调用ensureCallNumForceFlow
                AlgoResultData resultData = AlgoResultData.success(resultVO);
                return JSON.toJSONString(resultData);
            } else {
                String errMsg;
                if (algoResult != null) {
                    errMsg = algoResult.getDescription();
                } else {
                    errMsg = ResManager.loadKDString("查询结果失败", "TamperDetectService_9", APPID);
                }
                // An algorithm-side error is passed on with its description and leaves the license
                // unsettled.
                AlgoResultData resultData = AlgoResultData.error(40000, errMsg);
                return JSON.toJSONString(resultData);
            }
        } catch (KDBizException e) {
            logger.error("图片篡改检测-查询结果业务异常", e);
            ErrorCode errorCode = e.getErrorCode();
            // Keeps the thrown code when there is one; for example, an empty taskId returns 40002.
            // Otherwise the code is 40000.
            int code = (errorCode != null && StringUtils.isNotEmpty(errorCode.getCode()))
                    ? Integer.parseInt(errorCode.getCode()) : 40000;
            String message = StringUtils.isEmpty(e.getMessage())
                    ? ResManager.loadKDString("请求失败", "TamperDetectService_4", APPID)
                    : e.getMessage();
            AlgoResultData resultData = new AlgoResultData(requestId, code, message);
            return JSON.toJSONString(resultData);
        } catch (Exception e) {
            logger.error("图片篡改检测-查询结果未知异常", e);
            AlgoResultData resultData = new AlgoResultData(requestId, 40000,
                    ResManager.loadKDString("请求失败", "TamperDetectService_4", APPID));
            return JSON.toJSONString(resultData);
        }
    }
}
