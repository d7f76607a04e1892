/*
 * Extracts plain text from an uploaded Excel workbook. It picks Apache POI's HSSF or XSSF text
 * extractor by the file suffix, ignoring case, and passes the text through
 * DocFormatUtils.documentClear.
 */
package kd.ai.cvp.core.ie;

import java.io.IOException;

import kd.ai.cvp.utils.DocFormatUtils;

import org.apache.poi.extractor.POITextExtractor;
import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelSimpleExtract extends SimpleAbstractExtract {


    /**
     * 解析excel输出文本：按工作表逐行输出，单元格之间以制表符分隔
     */
    @Override
    public String parseText() throws IOException {
        // The parent call comes first; taskId, suffix and inputStream used below are fields
        // inherited from SimpleAbstractExtract.
        super.parseText();
        logger.info("任务id:{},开始执行excel解析", taskId);
        // Binary .xls files use the HSSF extractor, .xlsx the XSSF one.
        if ("xls".equalsIgnoreCase(this.suffix)) {
            // Each branch reads the whole inputStream into a workbook. try-with-resources closes
            // the extractor even when extraction throws, and an IOException from an unreadable
            // file propagates to the caller.
            try (POITextExtractor extractor = new ExcelExtractor(new HSSFWorkbook(inputStream))) {
                return DocFormatUtils.documentClear(extractor.getText());
            }
        } else if ("xlsx".equalsIgnoreCase(this.suffix)) {
            try (POITextExtractor extractor = new XSSFExcelExtractor(new XSSFWorkbook(inputStream))) {
                return DocFormatUtils.documentClear(extractor.getText());
            }
        }
        // Any other suffix returns an empty string, as for Word.
        return "";
    }
}
