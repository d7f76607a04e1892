/*
 * Routes a single-page recognition request to preset or custom-template recognition, depending on
 * whether AlgoMapClassEnum has a field-mapping class for the template code. Preset requests carry
 * the endpoint from AlgoApiEnum and the mapping class, and PresetTemplateUtils converts their raw
 * result. Custom requests carry the template's ocrId, and their JSON is parsed in this class.
 * dispatcherByMService takes the same path and only repackages the result.
 */
package kd.ai.cvp.core.ocr.rec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.common.Enum.AlgoApiEnum;
import kd.ai.cvp.common.Enum.AlgoMapClassEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;
import kd.ai.cvp.core.ocr.IRecognize;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.classifier.param.ClsRecOcrParams;
import kd.ai.cvp.entity.classifier.param.ClsRecPreParams;
import kd.ai.cvp.entity.distinguish.AlgoData;
import kd.ai.cvp.entity.distinguish.OcrAlgoDistingshInfo;
import kd.ai.cvp.entity.distinguish.OcrResult;
import kd.ai.cvp.utils.PresetTemplateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 组合识别-单页识别分发：预置模板（模板编码在 AlgoMapClassEnum 中有字段映射）走 PerRecImpl，
 * 其余为自定义模板，按模板的算法id（ocrId）走 OcrRecImpl
 */
public class RecDispatcherService {

    private static final Log LOGGER = LogFactory.getLog(RecDispatcherService.class);

    /**
     * Single recognizer instances, shared by every call to this class.
     */
    private static final IRecognize PRESET_REC = new PerRecImpl();

    private static final IRecognize CUSTOM_REC = new OcrRecImpl();

    private RecDispatcherService() {
    }

    /**
     * 单据与测试识别：返回按模板解析后的识别结果
     *
     * @param storageType    文件存储类型
     * @param templateNumber 模板编码
     * @param ocrId          模板算法id（自定义模板用）
     * @param path           图片地址
     * @return 识别结果，errorCode 为 0 时 data 中为字段识别结果
     */
    public static OcrAlgoDistingshInfo dispatcherByBill(StorageTypeEnum storageType, String templateNumber,
                                                        String ocrId, String path) {
        // A non-null mapping class is the only test for a preset template. A code listed in
        // AlgoApiEnum but missing from AlgoMapClassEnum takes the custom path.
        Class<? extends PersetEnum> clazz = AlgoMapClassEnum.getValue(templateNumber);
        if (clazz != null) {
            ClsRecPreParams params = new ClsRecPreParams();
            params.setStorageType(storageType);
            params.setFilePath(path);
            params.setTemplateNumber(templateNumber);
            // A preset code without its own endpoint still gets the general recognition path from
            // AlgoApiEnum.
            params.setApi(AlgoApiEnum.getValue(templateNumber));
            params.setClazz(clazz);
            LOGGER.info(String.format("组合识别-预置模板识别，模板编号：%s，接口：%s", templateNumber, params.getApi()));
            String result = PRESET_REC.recognize(params);
            return PresetTemplateUtils.algoInfoConvert(clazz, result);
        }
        ClsRecOcrParams params = new ClsRecOcrParams();
        params.setStorageType(storageType);
        params.setFilePath(path);
        params.setTemplateNumber(templateNumber);
        params.setOcrId(ocrId);
        LOGGER.info(String.format("组合识别-自定义模板识别，模板编号：%s，ocrId：%s", templateNumber, ocrId));
        String result = CUSTOM_REC.recognize(params);
        // Unlike the preset branch, the raw string is parsed in this class rather than by
        // PresetTemplateUtils.
        return customInfoConvert(result);
    }

    /**
     * 微服务识别：识别结果按微服务统一的返回结构给出
     */
    public static AlgoResultData dispatcherByMService(StorageTypeEnum storageType, String templateNumber,
                                                      String ocrId, String path) {
        OcrAlgoDistingshInfo info = dispatcherByBill(storageType, templateNumber, ocrId, path);
        // Only requestId, errorCode, description and data are carried over. info is dereferenced
        // directly, so dispatcherByBill must return a non-null result on both paths.
        return new AlgoResultData(info.getRequestId(), info.getErrorCode(), info.getDescription(), info.getData());
    }

    /**
     * 自定义模板识别返回：errorCode、requestId、description，成功时 data 为 字段名 -> 识别值
     */
    private static OcrAlgoDistingshInfo customInfoConvert(String result) {
        // resp is used without a null check, so a response that is not a JSON object makes this
        // method throw instead of returning an error result.
        JSONObject resp = JSON.parseObject(result);
        // getIntValue yields 0 when errorCode is absent, so a response without that key is treated
        // as success.
        int errorCode = resp.getIntValue("errorCode");
        AlgoData algoData = null;
        if (errorCode == 0) {
            JSONObject data = resp.getJSONObject("data");
            // The whole data object becomes the OcrResult. If errorCode is 0 but the data key is
            // missing, null is wrapped.
            algoData = new AlgoData(new OcrResult(data));
        } else {
            LOGGER.error(String.format("组合识别-自定义模板识别失败：%s", result));
        }
        // On failure algoData stays null, so callers must check errorCode before reading data.
        return new OcrAlgoDistingshInfo(resp.getString("requestId"), resp.getString("description"), algoData, errorCode);
    }
}
