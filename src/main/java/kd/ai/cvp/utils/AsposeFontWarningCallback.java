/*
 * Aspose Words warning callback that logs only font-substitution warnings, whose description names
 * the replaced font; all other warning types are dropped silently.
 */
package kd.ai.cvp.utils;

import com.aspose.words.IWarningCallback;
import com.aspose.words.WarningInfo;
import com.aspose.words.WarningType;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 文档排版时缺少字体的告警：只记录字体替换，便于排查页码数不准的问题
 */
class AsposeFontWarningCallback implements IWarningCallback {

    private static final Log logger = LogFactory.getLog(AsposeFontWarningCallback.class);

    @Override
    public void warning(WarningInfo info) {
        if (info.getWarningType() == WarningType.FONT_SUBSTITUTION) {
            logger.warn("文档字体替换：{}", info.getDescription());
        }
    }
}
