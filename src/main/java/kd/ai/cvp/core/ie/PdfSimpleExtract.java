package kd.ai.cvp.core.ie;

import java.io.IOException;

import kd.ai.cvp.utils.DocFormatUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public class PdfSimpleExtract extends SimpleAbstractExtract {

    private Log logger = LogFactory.getLog(PdfSimpleExtract.class);

    @Override
    public String parseText() throws IOException {
        super.parseText();
        logger.info("任务id:{},开始执行pdf解析", taskId);
        try (PDDocument document = PDDocument.load(inputStream)) {
            StringBuilder sb = new StringBuilder(16);
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void processTextPosition(TextPosition text)
                {
                    // 判断是否倾斜文本（两个切变值都为0即为非倾斜文本）
                    if (text.getTextMatrix().getShearX() == 0 && text.getTextMatrix().getShearY() == 0) {
                        super.processTextPosition(text);
                    } else {
                        // 倾斜文本视为水印，记录后忽略
                        sb.append(text);
                    }
                }
            };
            stripper.setSortByPosition(true);
            String content = stripper.getText(document);
            // 清除pdf中嵌入的空字符
            content = content.replace("\u0000", "");

            if(sb.length() > 0){
                logger.warn("存在水印内容,已忽略：{}", sb.toString());
            }
            return DocFormatUtils.documentClear(content);
        }
    }
}
