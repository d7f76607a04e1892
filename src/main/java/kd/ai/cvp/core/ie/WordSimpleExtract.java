/*
 * Extracts plain text from a Word file with Apache POI: a "doc" suffix goes to the binary-format
 * reader, a "docx" suffix to the XML-format reader, and both results are cleaned by
 * DocFormatUtils.documentClear.
 */
package kd.ai.cvp.core.ie;

import java.io.IOException;

import kd.ai.cvp.utils.DocFormatUtils;

import org.apache.poi.extractor.POITextExtractor;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class WordSimpleExtract extends SimpleAbstractExtract{


    /**
     * 解析word输出文本
     */
    @Override
    public String parseText() throws IOException {
        super.parseText();
        logger.info("任务id:{},开始执行word解析", taskId);
        if ("doc".equalsIgnoreCase(this.suffix)) {
            WordExtractor extractor = new WordExtractor(inputStream);
            return DocFormatUtils.documentClear(extractor.getText());
        } else if ("docx".equalsIgnoreCase(this.suffix)) {
            XWPFDocument document = new XWPFDocument(inputStream);
            POITextExtractor extractor = new XWPFWordExtractor(document);
            return DocFormatUtils.documentClear(extractor.getText());
        }
        // Any other suffix, or a null one, falls through to an empty string instead of an error.
        return "";
    }
}
