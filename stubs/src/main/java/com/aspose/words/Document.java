/*
 * Stand-in for Aspose.Words' document, read with Apache POI: a .docx (XWPF) gives one section whose
 * body holds its paragraphs (with picture shapes) and tables; a .doc (HWPF) gives its paragraphs.
 * Pages are counted from the page breaks in the file (or its stored page count); saving as PDF
 * (format 40) writes the paragraph text, one line each, with PDFBox.
 */
package com.aspose.words;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;

public class Document extends Node {
    private final List<Section> sections = new ArrayList<>();
    private int pageCount;
    private IWarningCallback warningCallback;
    private FontSettings fontSettings;

    public Document(String fileName) throws Exception {
        this(new FileInputStream(fileName));
    }

    public Document(InputStream stream) throws Exception {
        super(0);
        Section section = new Section();
        sections.add(section);
        children.add(section);
        InputStream in = new BufferedInputStream(stream);
        if (FileMagic.valueOf(in) == FileMagic.OLE2) {
            readDoc(in, section.body);
        } else {
            readDocx(in, section.body);
        }
    }

    private void readDocx(InputStream in, Body body) throws IOException {
        try (XWPFDocument docx = new XWPFDocument(in)) {
            int page = 1;
            for (IBodyElement element : docx.getBodyElements()) {
                if (element instanceof XWPFParagraph) {
                    XWPFParagraph p = (XWPFParagraph) element;
                    if (p.isPageBreak() && !body.children.isEmpty()) {
                        page++;
                    }
                    Paragraph paragraph = new Paragraph(p.getText(), outlineLevel(p), styleName(docx, p));
                    paragraph.page = page;
                    for (XWPFRun run : p.getRuns()) {
                        for (int i = 0; i < run.getEmbeddedPictures().size(); i++) {
                            paragraph.children.add(new Shape());
                        }
                        for (CTBr br : run.getCTR().getBrList()) {
                            if (br.getType() == STBrType.PAGE) {
                                page++;
                            }
                        }
                        page += run.getCTR().getLastRenderedPageBreakList().size();
                    }
                    body.children.add(paragraph);
                } else if (element instanceof XWPFTable) {
                    Table table = new Table();
                    table.page = page;
                    for (XWPFTableRow r : ((XWPFTable) element).getRows()) {
                        Row row = new Row();
                        for (XWPFTableCell c : r.getTableCells()) {
                            row.children.add(new Cell(c.getText(), CellMerge.NONE, verticalMerge(c)));
                        }
                        table.children.add(row);
                    }
                    body.children.add(table);
                }
            }
            int stored = docx.getProperties().getExtendedProperties().getPages();
            pageCount = Math.max(stored, page);
        }
    }

    private void readDoc(InputStream in, Body body) throws IOException {
        try (HWPFDocument doc = new HWPFDocument(in)) {
            Range range = doc.getRange();
            int page = 1;
            for (int i = 0; i < range.numParagraphs(); i++) {
                String text = range.getParagraph(i).text();
                if (text.contains("\f")) {
                    page++;
                }
                Paragraph paragraph = new Paragraph(text.replace("\r", "").replace("\f", ""), 9, "");
                paragraph.page = page;
                body.children.add(paragraph);
            }
            pageCount = Math.max(doc.getSummaryInformation().getPageCount(), page);
        }
    }

    private static int outlineLevel(XWPFParagraph p) {
        if (p.getCTP().getPPr() != null && p.getCTP().getPPr().getOutlineLvl() != null) {
            return ((BigInteger) p.getCTP().getPPr().getOutlineLvl().getVal()).intValue();
        }
        return 9;
    }

    private static String styleName(XWPFDocument docx, XWPFParagraph p) {
        String id = p.getStyleID();
        XWPFStyle style = id == null || docx.getStyles() == null ? null : docx.getStyles().getStyle(id);
        return style != null ? style.getName() : (id != null ? id : "");
    }

    private static int verticalMerge(XWPFTableCell c) {
        CTTcPr pr = c.getCTTc().getTcPr();
        if (pr == null || pr.getVMerge() == null) {
            return CellMerge.NONE;
        }
        return pr.getVMerge().getVal() == STMerge.RESTART ? CellMerge.FIRST : CellMerge.PREVIOUS;
    }

    public NodeCollection<Section> getSections() {
        return new NodeCollection<>(sections);
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setWarningCallback(IWarningCallback callback) {
        this.warningCallback = callback;
    }

    public void setFontSettings(FontSettings fontSettings) {
        this.fontSettings = fontSettings;
    }

    public void save(String fileName, int saveFormat) throws Exception {
        try (OutputStream out = new FileOutputStream(fileName)) {
            save(out, saveFormat);
        }
    }

    /** Only format 40 (PDF) is written. */
    public void save(OutputStream out, int saveFormat) throws Exception {
        if (saveFormat != 40) {
            throw new IllegalArgumentException("Unsupported save format: " + saveFormat);
        }
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = null;
            PDPageContentStream cs = null;
            float y = 0;
            for (Node node : sections.get(0).body.children) {
                for (String line : node.getText().split("[\r\u0007\n]")) {
                    if (cs == null || y < 50) {
                        if (cs != null) {
                            cs.close();
                        }
                        page = new PDPage();
                        pdf.addPage(page);
                        cs = new PDPageContentStream(pdf, page);
                        y = page.getMediaBox().getHeight() - 50;
                    }
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 11);
                    cs.newLineAtOffset(50, y);
                    cs.showText(line.replaceAll("[^\\x20-\\x7E]", "?"));
                    cs.endText();
                    y -= 15;
                }
            }
            if (cs != null) {
                cs.close();
            }
            pdf.save(out);
        }
    }

    public void cleanup() {
        sections.clear();
        children.clear();
    }
}
