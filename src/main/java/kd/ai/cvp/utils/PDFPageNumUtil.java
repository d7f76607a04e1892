/*
 * Counts the pages of a PDF stream with PDFBox and returns 0 on any failure.
 */
package kd.ai.cvp.utils;

import java.io.InputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * pdf页码数工具类
 */
public class PDFPageNumUtil {

    private static final Log logger = LogFactory.getLog(PDFPageNumUtil.class);

    private PDFPageNumUtil() {
    }

    /**
     * 读出整个文件后用 PDFBox 解析页码数，解析时的缓冲放到临时文件里，不占用堆内存。
     * 解析失败返回 0，由调用方改用完整加载再取一次；传入的流由调用方关闭。
     *
     * @param inputStream pdf文件流
     * @return 页码数，失败时为 0
     */
    public static int getPdfPageNumByBufferedArrNew(InputStream inputStream) {
        try {
            // The whole stream is read into memory first; only the parser's scratch buffers go to
            // temporary files.
            byte[] bytes = IOUtils.toByteArray(inputStream);
            // try-with-resources closes the document, and with it the temporary buffers, even when
            // counting fails.
            try (PDDocument document = PDDocument.load(bytes, "", null, null, MemoryUsageSetting.setupTempFileOnly())) {
                return document.getNumberOfPages();
            }
        } catch (Exception e) {
            logger.error("pdf页码数解析失败", e);
            // 0 is also the failure signal, so callers treat a 0 as "count again by other means".
            return 0;
        }
    }
}
