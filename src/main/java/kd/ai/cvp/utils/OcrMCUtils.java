package kd.ai.cvp.utils;

import kd.ai.cvp.common.OcrCommon;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

/**
 * 多中心参数：算法服务地址
 */
public class OcrMCUtils {

    private OcrMCUtils() {
    }

    /**
     * 算法服务的基础地址，接口路径直接拼在后面（接口路径自带开头的 "/"）。
     * 取配置项 cvp.ocr.service.host，为空时兼容旧配置 algo.ocr.service.ip（与 OcrHttpClientUtils.getUri 相同）。
     * 旧配置只写 ip 时补上 "http://"，配置了 algo.ocr.service.port 时再补上端口。末尾的 "/" 去掉。
     */
    public static String getOcrServiceIp() {
        String host = System.getProperty(OcrCommon.MCParams.KEY_OCR_SERVICE_IP);
        if (StringUtils.isEmpty(host)) {
            host = System.getProperty(OcrCommon.MCParams.KEY_OCR_SERVICE_IP_OLD);
        }
        if (StringUtils.isBlank(host)) {
            throw new KDBizException(ResManager.loadKDString("未配置算法服务地址，请检查MC配置项cvp.ocr.service.host。",
                    "OcrMCUtils_0", "ai-cvp-common"));
        }
        host = host.trim();
        if (!host.contains("http")) {
            String port = System.getProperty(OcrCommon.MCParams.KEY_OCR_SERVICE_PORT);
            host = "http://" + host + (StringUtils.isNotBlank(port) ? ":" + port.trim() : "");
        }
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }
}
