/*
 * Builds the algorithm service base URL from JVM system properties, preferring the newer key over
 * the older one.
 */
package kd.ai.cvp.utils;

import kd.ai.cvp.common.OcrCommon;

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
        host = StringUtils.trimToEmpty(host);
        if (!host.contains("http")) {
            String port = System.getProperty(OcrCommon.MCParams.KEY_OCR_SERVICE_PORT);
            host = "http://" + host + (StringUtils.isNotBlank(port) ? ":" + port.trim() : "");
        }
        // Only one trailing slash is removed.
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }
}
