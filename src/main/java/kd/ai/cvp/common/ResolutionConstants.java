/*
 * Turns a "width*height" resolution string into a pixel count. It falls back to 1024 * 1024 =
 * 1048576 when the text is null, empty, malformed, non-numeric or not positive, and logs a warning
 * for each fallback except the empty one.
 */
package kd.ai.cvp.common;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 分辨率相关的常量定义
 */
public class ResolutionConstants {

    private static final Log log = LogFactory.getLog(ResolutionConstants.class);

    /**
     * 默认分辨率
     */
    public static final String DEFAULT_RESOLUTION = "1024*1024";

    /**
     * 默认分辨率对应的总像素数（1024*1024 = 1048576）
     */
    public static final long DEFAULT_TOTAL_PIXELS = 1024L * 1024L;

    private ResolutionConstants() {
        // 私有构造函数，防止实例化
    }

    /**
     * 将分辨率字符串转化成总像素数
     *
     * @param resolution 分辨率字符串，格式为 "宽*高"，如 "1024*1024"
     * @return 总像素数（宽*高），如果解析失败则返回默认值
     */
    public static long parseTotalPixels(String resolution) {
        if (StringUtils.isEmpty(resolution)) {
            return DEFAULT_TOTAL_PIXELS;
        }

        try {
            // 解析分辨率字符串，支持 "宽*高" 格式
            String[] parts = resolution.split("\\*");
            // split drops trailing empty strings, so "800*" gives one part and falls back here,
            // while "*600" gives two and fails in parseInt instead.
            if (parts.length != 2) {
                log.warn("分辨率格式非法: {}, 使用默认值", resolution);
                return DEFAULT_TOTAL_PIXELS;
            }

            int w = Integer.parseInt(parts[0].trim());
            int h = Integer.parseInt(parts[1].trim());

            // Sides are ints but the product is taken as long, so "1920*1080" gives 2073600 and
            // "50000*50000" gives 2500000000 without wrapping.
            if (w <= 0 || h <= 0) {
                log.warn("分辨率值非法: {}, 使用默认值", resolution);
                return DEFAULT_TOTAL_PIXELS;
            }

            // 返回总像素数
            return (long) w * h;
        } catch (NumberFormatException e) {
            log.warn("分辨率解析失败: {}, 使用默认值", resolution);
            return DEFAULT_TOTAL_PIXELS;
        }
    }
}
