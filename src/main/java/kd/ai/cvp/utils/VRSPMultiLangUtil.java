/*
 * Replaces known Chinese progress and status texts inside a result string with their ResManager
 * translations, keeping the page counts captured from the two progress patterns. Any exception is
 * logged, and the string as changed so far is returned.
 */
package kd.ai.cvp.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class VRSPMultiLangUtil {
    private static Log logger = LogFactory.getLog(VRSPMultiLangUtil.class);
    // 动态文本的正则模式
    private static final Pattern PATTERN_COMMON =
            Pattern.compile("已转换\\s*(\\d+)\\s*页（共(\\d+)页）\\\\n已识别/解析\\s*(\\d+)\\s*页（共(\\d+)页）");
    /**
     * Captures the extracted and total page counts of the complex-document message.
     */
    private static final Pattern PATTERN_COMPLEX = Pattern.compile("复杂文档已提取\\s*(\\d+)\\s*页（共(\\d+)页）");

    // 需要替换为多语言的静态文本
    private static final String VRSPMultiLangUtil_TEXT1 = "比对分析中，请稍后...";
    private static final String VRSPMultiLangUtil_TEXT2 = "处理异常，请稍后重试。";
    private static final String VRSPMultiLangUtil_TEXT3 = "完成文档差异分析";

    public static String replaceMultiLangText(String result) {
        try {
            // Null or empty input is returned unchanged.
            if(StringUtils.isEmpty(result)){
                return result;
            }
            // 动态文本多语言替换
            Matcher matcherCommon = PATTERN_COMMON.matcher(result);
            // Only the first match is localized; its four groups fill the %s slots in order, e.g.
            // converted 3 of 10 and parsed 2 of 10 keep 3, 10, 2, 10. The regex matches a literal
            // backslash followed by n, and the format string keeps those same two characters.
            if (matcherCommon.find()) {
                // replace swaps every occurrence of the matched text, not only the one found.
                result = result.replace(matcherCommon.group(),
                        ResManager.loadKDString("已转换 %s 页（共%s页）\\n已识别/解析 %s 页（共%s页）",
                            "VRSPMultiLangUtil_1", "ai-cvp-common",
                            matcherCommon.group(1),  // 第一个数字
                            matcherCommon.group(2),  // 第二个数字
                            matcherCommon.group(3),  // 第三个数字
                            matcherCommon.group(4)   // 第四个数字
                        ));
            }

            Matcher matcherComplex = PATTERN_COMPLEX.matcher(result);
            if (matcherComplex.find()) {
                result = result.replace(matcherComplex.group(),
                        ResManager.loadKDString("复杂文档已提取 %s 页（共%s页）",
                        "VRSPMultiLangUtil_2", "ai-cvp-common",
                        matcherComplex.group(1),
                        matcherComplex.group(2)
                    ));
            }
            // 静态文本多语言替换
            if (result.contains(VRSPMultiLangUtil_TEXT1)) {
                // Each static text is replaced wherever it occurs; the contains check only skips
                // the lookup when the text is absent.
                result = result.replace(VRSPMultiLangUtil_TEXT1,
                        ResManager.loadKDString("比对分析中，请稍后...",
                                "VRSPMultiLangUtil_3", "ai-cvp-common"));
            }
            if (result.contains(VRSPMultiLangUtil_TEXT2)) {
                result = result.replace(VRSPMultiLangUtil_TEXT2,
                        ResManager.loadKDString("处理异常，请稍后重试。",
                                "VRSPMultiLangUtil_4", "ai-cvp-common"));
            }
            if (result.contains(VRSPMultiLangUtil_TEXT3)) {
                result = result.replace(VRSPMultiLangUtil_TEXT3,
                        ResManager.loadKDString("完成文档差异分析",
                                "VRSPMultiLangUtil_5", "ai-cvp-common"));
            }
        }catch (Exception ex){
            // Failures are logged, not thrown; result keeps any replacements made before the
            // failure.
            logger.error("替换多语言内容异常",ex);
        }
        return result;
    }
}
