/*
 * Algorithm server stand-in: a document read from the bytes a request hands over (a PDF with PDFBox,
 * .docx/.doc with POI, OFD, an image, or plain text) as pages of positioned text lines and tables,
 * with its pages rendered as PNG images that carry the page's text in a text chunk. There is no OCR
 * engine here: the text of an image is the text the image file itself carries (PNG text chunks,
 * JPEG comments, WebP XMP).
 */
package stubs.algo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class Doc {
    /** Rendered pixels per PDF point; all coordinates are in pixels of the rendered page. */
    static final float SCALE = 1.5f;
    private static final int A4_W = (int) (595 * SCALE);
    private static final int A4_H = (int) (842 * SCALE);
    private static final int LINE_H = 24;
    private static final Object PAGE_BREAK = new Object();

    final String name;
    final String type;
    final List<Page> pages = new ArrayList<>();
    private final byte[] bytes;

    static final class Line {
        String text;
        int x;
        int y;
        int w;
        int h;
        /** Cell texts, row by row, when this block is a table. */
        List<List<String>> table;
    }

    static final class Page {
        final int num;
        final int width;
        final int height;
        final List<Line> lines = new ArrayList<>();

        Page(int num, int width, int height) {
            this.num = num;
            this.width = width;
            this.height = height;
        }
    }

    private Doc(byte[] bytes, String name, String type) {
        this.bytes = bytes;
        this.name = name;
        this.type = type;
    }

    static Doc read(byte[] bytes, String name) throws IOException {
        if (startsWith(bytes, "%PDF")) {
            return readPdf(bytes, name);
        }
        if (startsWith(bytes, "PK")) {
            return zipEntryNames(bytes).contains("OFD.xml") ? readOfd(bytes, name) : readDocx(bytes, name);
        }
        if (bytes.length > 8 && (bytes[0] & 0xFF) == 0xD0 && (bytes[1] & 0xFF) == 0xCF) {
            return readDoc(bytes, name);
        }
        if (startsWith(bytes, "RIFF") && bytes.length > 12 && "WEBP".equals(new String(bytes, 8, 4, StandardCharsets.ISO_8859_1))) {
            return readWebp(bytes, name);
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image != null) {
            Doc doc = new Doc(bytes, name, "image");
            Page page = new Page(1, image.getWidth(), image.getHeight());
            doc.pages.add(page);
            List<String> lines = new ArrayList<>();
            for (String t : imageText(bytes)) {
                for (String l : t.split("\\r?\\n")) {
                    lines.add(l);
                }
            }
            doc.flow(lines, page);
            return doc;
        }
        try {
            String text = StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes)).toString();
            Doc doc = new Doc(bytes, name, "txt");
            doc.layout(java.util.Arrays.asList(text.split("\\r?\\n")), null);
            return doc;
        } catch (CharacterCodingException e) {
            throw new IOException("Unreadable document: " + name);
        }
    }

    /** Bytes named by a request: a data/base64 string, an http(s) URL or a local file path. */
    static byte[] load(String ref) throws IOException {
        if (ref == null || ref.isEmpty()) {
            return null;
        }
        if (ref.startsWith("http://") || ref.startsWith("https://")) {
            HttpURLConnection c = (HttpURLConnection) new URL(ref).openConnection();
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes();
            }
        }
        if (!ref.startsWith("data:") && ref.length() < 1024 && Files.isRegularFile(Paths.get(ref))) {
            return Files.readAllBytes(Paths.get(ref));
        }
        String data = ref.substring(ref.indexOf(',') + 1);
        return data.matches("[A-Za-z0-9+/=\\s]+") ? Base64.getMimeDecoder().decode(data) : null;
    }

    String text() {
        StringBuilder sb = new StringBuilder();
        for (Page p : pages) {
            sb.append(pageText(p));
        }
        return sb.toString();
    }

    static String pageText(Page p) {
        StringBuilder sb = new StringBuilder();
        for (Line l : p.lines) {
            sb.append(l.text).append('\n');
        }
        return sb.toString();
    }

    /** The page as a PNG image, with the page's text in an iTXt chunk. */
    byte[] render(int index) throws IOException {
        BufferedImage image;
        if ("pdf".equals(type)) {
            try (PDDocument pdf = PDDocument.load(bytes)) {
                image = new PDFRenderer(pdf).renderImage(index, SCALE);
            }
        } else if ("image".equals(type)) {
            image = ImageIO.read(new ByteArrayInputStream(bytes));
        } else {
            Page page = pages.get(index);
            image = new BufferedImage(page.width, page.height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, page.width, page.height);
            g.setColor(Color.BLACK);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
            for (Line l : page.lines) {
                String[] rows = l.text.split("\n");
                for (int i = 0; i < rows.length; i++) {
                    g.drawString(rows[i], l.x, l.y + 18 + i * LINE_H);
                }
            }
            g.dispose();
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
        IIOMetadataNode entry = new IIOMetadataNode("iTXtEntry");
        entry.setAttribute("keyword", "Description");
        entry.setAttribute("compressionFlag", "FALSE");
        entry.setAttribute("compressionMethod", "0");
        entry.setAttribute("languageTag", "");
        entry.setAttribute("translatedKeyword", "");
        entry.setAttribute("text", pageText(pages.get(index)));
        IIOMetadataNode itxt = new IIOMetadataNode("iTXt");
        itxt.appendChild(entry);
        IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
        root.appendChild(itxt);
        meta.mergeTree("javax_imageio_png_1.0", root);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(new IIOImage(image, null, meta));
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    private static Doc readPdf(byte[] bytes, String name) throws IOException {
        Doc doc = new Doc(bytes, name, "pdf");
        try (PDDocument pdf = PDDocument.load(bytes)) {
            for (int i = 1; i <= pdf.getNumberOfPages(); i++) {
                PDRectangle box = pdf.getPage(i - 1).getCropBox();
                Page page = new Page(i, (int) (box.getWidth() * SCALE), (int) (box.getHeight() * SCALE));
                PDFTextStripper stripper = new PDFTextStripper() {
                    private boolean newLine = true;

                    @Override
                    protected void writeString(String text, List<TextPosition> positions) {
                        if (positions.isEmpty()) {
                            return;
                        }
                        TextPosition a = positions.get(0);
                        TextPosition b = positions.get(positions.size() - 1);
                        Line line = newLine || page.lines.isEmpty() ? null : page.lines.get(page.lines.size() - 1);
                        if (line == null) {
                            line = new Line();
                            line.text = "";
                            line.x = (int) (a.getXDirAdj() * SCALE);
                            line.y = (int) ((a.getYDirAdj() - a.getHeightDir()) * SCALE);
                            line.h = (int) Math.max(a.getHeightDir() * SCALE, 1);
                            page.lines.add(line);
                        }
                        line.text += text;
                        line.w = (int) ((b.getXDirAdj() + b.getWidthDirAdj()) * SCALE) - line.x;
                        newLine = false;
                    }

                    @Override
                    protected void writeWordSeparator() {
                        if (!newLine && !page.lines.isEmpty()) {
                            page.lines.get(page.lines.size() - 1).text += " ";
                        }
                    }

                    @Override
                    protected void writeLineSeparator() {
                        newLine = true;
                    }
                };
                stripper.setSortByPosition(true);
                stripper.setStartPage(i);
                stripper.setEndPage(i);
                stripper.getText(pdf);
                page.lines.removeIf(l -> l.text.trim().isEmpty());
                page.lines.forEach(l -> l.text = l.text.trim());
                doc.pages.add(page);
            }
        }
        return doc;
    }

    private static Doc readDocx(byte[] bytes, String name) throws IOException {
        Doc doc = new Doc(bytes, name, "docx");
        List<Object> blocks = new ArrayList<>();
        try (XWPFDocument docx = new XWPFDocument(new ByteArrayInputStream(bytes))) {
            for (IBodyElement element : docx.getBodyElements()) {
                if (element instanceof XWPFParagraph) {
                    XWPFParagraph p = (XWPFParagraph) element;
                    if (p.isPageBreak() || p.getCTP().xmlText().contains("w:type=\"page\"")) {
                        blocks.add(PAGE_BREAK);
                    }
                    blocks.add(p.getText());
                } else if (element instanceof XWPFTable) {
                    List<List<String>> table = new ArrayList<>();
                    for (XWPFTableRow row : ((XWPFTable) element).getRows()) {
                        List<String> cells = new ArrayList<>();
                        row.getTableCells().forEach(c -> cells.add(c.getText().trim()));
                        table.add(cells);
                    }
                    blocks.add(table);
                }
            }
        }
        doc.layout(blocks, PAGE_BREAK);
        return doc;
    }

    private static Doc readDoc(byte[] bytes, String name) throws IOException {
        Doc doc = new Doc(bytes, name, "doc");
        List<Object> blocks = new ArrayList<>();
        try (HWPFDocument hwpf = new HWPFDocument(new ByteArrayInputStream(bytes))) {
            Range range = hwpf.getRange();
            for (int i = 0; i < range.numParagraphs(); i++) {
                String text = range.getParagraph(i).text();
                if (text.contains("\f")) {
                    blocks.add(PAGE_BREAK);
                }
                blocks.add(text.replaceAll("[\\r\\f]", "").replace("\u0007", " | ").trim());
            }
        }
        doc.layout(blocks, PAGE_BREAK);
        return doc;
    }

    private static Doc readOfd(byte[] bytes, String name) throws IOException {
        Doc doc = new Doc(bytes, name, "ofd");
        TreeMap<Integer, List<String>> pages = new TreeMap<>();
        Pattern pagePath = Pattern.compile("Pages/Page_(\\d+)/Content\\.xml$");
        Pattern textCode = Pattern.compile("<(?:ofd:)?TextCode[^>]*>([^<]*)</(?:ofd:)?TextCode>");
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                Matcher m = pagePath.matcher(e.getName());
                if (m.find()) {
                    List<String> lines = new ArrayList<>();
                    Matcher t = textCode.matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    while (t.find()) {
                        lines.add(t.group(1));
                    }
                    pages.put(Integer.parseInt(m.group(1)), lines);
                }
            }
        }
        for (List<String> lines : pages.values()) {
            Page page = new Page(doc.pages.size() + 1, A4_W, A4_H);
            doc.pages.add(page);
            doc.flow(lines, page);
        }
        return doc;
    }

    /** Lays text blocks (strings or tables) out top-down on A4 pages, breaking where asked or when full. */
    private void layout(List<?> blocks, Object pageBreak) {
        Page page = null;
        int y = 0;
        for (Object block : blocks) {
            if (block == pageBreak) {
                page = null;
                continue;
            }
            Line line = new Line();
            if (block instanceof List) {
                @SuppressWarnings("unchecked")
                List<List<String>> table = (List<List<String>>) block;
                line.table = table;
                StringBuilder sb = new StringBuilder();
                table.forEach(r -> sb.append("| ").append(String.join(" | ", r)).append(" |\n"));
                line.text = sb.toString().trim();
            } else {
                line.text = String.valueOf(block).trim();
                if (line.text.isEmpty()) {
                    continue;
                }
            }
            line.h = LINE_H * line.text.split("\n").length;
            // 1-inch top and bottom margins, as Word's default, so body lines lie outside the header and footer bands
            if (page == null || y + line.h > A4_H - 108) {
                page = new Page(pages.size() + 1, A4_W, A4_H);
                pages.add(page);
                y = 108;
            }
            line.x = 60;
            line.y = y;
            line.w = Math.min(A4_W - 120, 16 * line.text.length());
            page.lines.add(line);
            y += line.h;
        }
        if (pages.isEmpty()) {
            pages.add(new Page(1, A4_W, A4_H));
        }
    }

    private void flow(List<String> texts, Page page) {
        int y = 10;
        for (String t : texts) {
            if (t.trim().isEmpty()) {
                continue;
            }
            Line line = new Line();
            line.text = t.trim();
            line.x = 10;
            line.y = y;
            line.h = LINE_H;
            line.w = Math.min(page.width - 20, 16 * line.text.length());
            page.lines.add(line);
            y += LINE_H;
        }
    }

    /** A WebP image (passed on uncompressed by the app): canvas size from VP8X, text from its XMP chunk. */
    private static Doc readWebp(byte[] bytes, String name) {
        Doc doc = new Doc(bytes, name, "webp");
        int width = 1;
        int height = 1;
        List<String> lines = new ArrayList<>();
        for (int at = 12; at + 8 <= bytes.length; ) {
            String fourcc = new String(bytes, at, 4, StandardCharsets.ISO_8859_1);
            int size = (bytes[at + 4] & 0xFF) | (bytes[at + 5] & 0xFF) << 8 | (bytes[at + 6] & 0xFF) << 16 | (bytes[at + 7] & 0xFF) << 24;
            int data = at + 8;
            if ("VP8X".equals(fourcc) && size >= 10) {
                width = 1 + ((bytes[data + 4] & 0xFF) | (bytes[data + 5] & 0xFF) << 8 | (bytes[data + 6] & 0xFF) << 16);
                height = 1 + ((bytes[data + 7] & 0xFF) | (bytes[data + 8] & 0xFF) << 8 | (bytes[data + 9] & 0xFF) << 16);
            } else if ("XMP ".equals(fourcc)) {
                String xmp = new String(bytes, data, Math.min(size, bytes.length - data), StandardCharsets.UTF_8);
                for (String l : xmp.replaceAll("<[^>]*>", "\n").split("\\r?\\n")) {
                    lines.add(l);
                }
            }
            at = data + size + (size & 1);
        }
        Page page = new Page(1, width, height);
        doc.pages.add(page);
        doc.flow(lines, page);
        return doc;
    }

    /** Text entries of the image's metadata (PNG tEXt/iTXt/zTXt, JPEG comments). */
    private static List<String> imageText(byte[] bytes) throws IOException {
        List<String> texts = new ArrayList<>();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return texts;
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            IIOMetadata meta = reader.getImageMetadata(0);
            if (meta != null && meta.isStandardMetadataFormatSupported()) {
                collectText(meta.getAsTree("javax_imageio_1.0"), texts);
            }
            reader.dispose();
        }
        return texts;
    }

    private static void collectText(Node node, List<String> texts) {
        if ("TextEntry".equals(node.getNodeName())) {
            NamedNodeMap attrs = node.getAttributes();
            Node value = attrs.getNamedItem("value");
            if (value != null && !value.getNodeValue().isEmpty()) {
                texts.add(value.getNodeValue());
            }
        }
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            collectText(c, texts);
        }
    }

    private static List<String> zipEntryNames(byte[] bytes) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }

    private static boolean startsWith(byte[] bytes, String magic) {
        if (bytes.length < magic.length()) {
            return false;
        }
        for (int i = 0; i < magic.length(); i++) {
            if (bytes[i] != magic.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
