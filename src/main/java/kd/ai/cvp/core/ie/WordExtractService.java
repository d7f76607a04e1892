package kd.ai.cvp.core.ie;

import com.aspose.words.Body;
import com.aspose.words.Cell;
import com.aspose.words.CellFormat;
import com.aspose.words.CellMerge;
import com.aspose.words.Document;
import com.aspose.words.LayoutCollector;
import com.aspose.words.License;
import com.aspose.words.Node;
import com.aspose.words.NodeCollection;
import com.aspose.words.NodeType;
import com.aspose.words.Paragraph;
import com.aspose.words.Row;
import com.aspose.words.Section;
import com.aspose.words.Shape;
import com.aspose.words.Table;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.ai.cvp.common.Enum.OcrLayoutTypeEnum;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.ExtractResultVO;
import kd.ai.cvp.entity.ie.PicAndPdfCellVO;
import kd.ai.cvp.entity.ie.PicAndPdfTableVO;
import kd.ai.cvp.entity.ie.PicAndPdfTextLineVO;
import kd.ai.cvp.entity.ie.PicsInfo;
import kd.ai.cvp.utils.CvpEncryptUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * Word文档解析服务（基于Aspose.Words）
 * <p>
 * 特点：
 * - 解析段落与表格，支持表格合并
 * - 快速模式不支持提取图片，需使用普通模式
 */
public class WordExtractService extends ExtractServiceAbstract {

    private static final Log logger = LogFactory.getLog(WordExtractService.class);
    private static final DistributeSessionlessCache cache;

    // 静态初始化：加载Aspose License
    static {
        ByteArrayInputStream inputStream = null;
        try (InputStream licStream = WordExtractService.class.getResourceAsStream("/dict/aspose.lic");
             InputStreamReader isr = new InputStreamReader(licStream);
             BufferedReader br = new BufferedReader(isr)) {
            StringBuilder sb = new StringBuilder();
            String s;
            while ((s = br.readLine()) != null) {
                sb.append(s);
            }
            String licStr = CvpEncryptUtils.decrypt(sb.toString());
            if (!StringUtils.isNotEmpty(licStr)) {
                throw new KDBizException(ResManager.loadKDString("doc、docx、wps文档处理出错，请联系管理员处理。",
                        "CvpWordUtils_2", "ai-cvp-common", new Object[]{}));
            }
            inputStream = new ByteArrayInputStream(licStr.getBytes(StandardCharsets.UTF_8));
            License license = new License();
            license.setLicense(inputStream);
        } catch (Exception e) {
            logger.error("aspose 许可加载异常", e);
            throw new KDBizException(ResManager.loadKDString("doc、docx、wps文档处理出错，请联系管理员处理。",
                    "CvpWordUtils_2", "ai-cvp-common", new Object[]{}));
        } finally {
            StreamHandleUtils.closeResource(inputStream);
        }
        cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai-cvp");
    }

    // ==================== 主入口方法 ====================

    /**
     * 解析Word文档
     *
     * @param stream       文档字节流
     * @param extractTable 是否提取表格
     * @param taskId       任务ID（用于进度缓存）
     * @param version      版本号
     * @return 解析结果
     */
    @Override
    public ExtractResultVO extract(byte[] stream, boolean extractTable, long taskId, String version) {
        // 快速模式不支持图片提取，抛出异常引导使用普通模式
        if (isExtractImageInDoc()) {
            throw new KDBizException(new ErrorCode("40002",
                    ResManager.loadKDString("Word快速解析模式暂不支持图片提取，请使用quicklyParse=false走算法流程。",
                            "WordExtractService_0", "ai-cvp-common", new Object[]{})));
        }

        try {
            return parseDocument(stream, extractTable, taskId, version);
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Aspose.Words解析文档异常", e);
            return null;
        }
    }

    // ==================== 文档解析核心逻辑 ====================

    /**
     * 解析文档主逻辑
     * 遍历文档节点，识别段落和表格，构建版面列表
     */
    private ExtractResultVO parseDocument(byte[] stream, boolean extractTable, long taskId, String version) throws Exception {
        ExtractResultVO extractResultVO = new ExtractResultVO();
        List<DocTotalRecLayoutDataVO> layoutList = new ArrayList<>(16);
        List<PicsInfo> picsList = new ArrayList<>(0);

        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(stream)) {
            Document doc = new Document(byteArrayInputStream);
            int pageCount = doc.getPageCount();
            if (pageCount == 0) {
                extractResultVO.setLayoutList(layoutList);
                extractResultVO.setPicsList(picsList);
                return extractResultVO;
            }

            // 获取布局收集器，用于确定节点所在页码
            LayoutCollector layoutCollector = new LayoutCollector(doc);
            doc.updatePageLayout();
            int currentPage = -1;
            int layoutIdx = 0;
            int processedNodes = 0;
            int totalNodes = countBodyNodes(doc);

            // 遍历所有Section的Body节点
            for (int s = 0; s < doc.getSections().getCount(); s++) {
                Section section = doc.getSections().get(s);
                Body body = section.getBody();

                if (body == null) {
                    continue;
                }

                NodeCollection bodyNodes = body.getChildNodes(NodeType.ANY, false);

                for (int i = 0; i < bodyNodes.getCount(); i++) {
                    Node node = bodyNodes.get(i);
                    int nodePageNum = getNodePageNum(layoutCollector, node);

                    // 页码变化时重置版面索引
                    if (nodePageNum != currentPage) {
                        currentPage = nodePageNum;
                        layoutIdx = 0;
                    }

                    // 根据节点类型解析
                    if (node.getNodeType() == NodeType.PARAGRAPH) {
                        DocTotalRecLayoutDataVO layoutVO = parseParagraph((Paragraph) node, nodePageNum, layoutIdx, version);
                        if (layoutVO != null) {
                            layoutList.add(layoutVO);
                            layoutIdx++;
                        }
                    } else if (node.getNodeType() == NodeType.TABLE && extractTable) {
                        DocTotalRecLayoutDataVO layoutVO = parseTable((Table) node, nodePageNum, layoutIdx);
                        if (layoutVO != null) {
                            layoutList.add(layoutVO);
                            layoutIdx++;
                        }
                    }

                    processedNodes++;
                    updateProgress(taskId, processedNodes, totalNodes, pageCount);
                }
            }
        }

        extractResultVO.setLayoutList(layoutList);
        extractResultVO.setPicsList(picsList);
        return extractResultVO;
    }

    // ==================== 段落解析 ====================

    /**
     * 解析段落
     */
    private DocTotalRecLayoutDataVO parseParagraph(Paragraph paragraph, int pageNum, int layoutIdx, String version) {
        // 检查段落是否包含图片
        boolean hasImage = false;
        try {
            NodeCollection shapeNodes = paragraph.getChildNodes(NodeType.SHAPE, true);
            for (int si = 0; si < shapeNodes.getCount(); si++) {
                Shape shape = (Shape) shapeNodes.get(si);
                if (shape.hasImage()) {
                    hasImage = true;
                    break;
                }
            }
        } catch (Exception e) {
            // ignore
        }

        if (hasImage) {
            // 图片段落：表示段落中包含图片
            DocTotalRecLayoutDataVO layoutVO = new DocTotalRecLayoutDataVO();
            layoutVO.setPageNum(pageNum);
            layoutVO.setLayoutIdx(layoutIdx);
            layoutVO.setLayoutLocation(null);
            layoutVO.setTable(null);
            layoutVO.setImages(new ArrayList<>(0));
            layoutVO.setLayoutType(OcrLayoutTypeEnum.TEXT.getType());
            layoutVO.setText("[图片]");
            layoutVO.setTextLines(buildTextLines("[图片]"));
            return layoutVO;
        }

        String text = paragraph.getText();

        // 清理文本中的特殊字符
        text = text.replace("\r", "").replace("\n", "").replace("\f", "")
                .replace("\u0007", "").replace("\u000b", "").replace("\u0015", "")
                .replace("\u0013", "").replace("\u0014", "");
        text = text.trim();

        if (StringUtils.isEmpty(text)) {
            return null;
        }

        DocTotalRecLayoutDataVO layoutVO = new DocTotalRecLayoutDataVO();
        layoutVO.setPageNum(pageNum);
        layoutVO.setLayoutIdx(layoutIdx);
        layoutVO.setLayoutLocation(null);
        layoutVO.setTable(null);
        layoutVO.setImages(new ArrayList<>(0));

        String layoutType = getLayoutTypeFromParagraph(paragraph, version);
        layoutVO.setLayoutType(layoutType);
        layoutVO.setText(text);
        layoutVO.setTextLines(buildTextLines(text));

        return layoutVO;
    }

    /**
     * 根据段落的大纲级别（outline level）判断版面类型
     */
    private String getLayoutTypeFromParagraph(Paragraph paragraph, String version) {
        int outlineLevel = paragraph.getParagraphFormat().getOutlineLevel();
        if (outlineLevel >= 0 && outlineLevel <= 8) {
            return "h" + (outlineLevel + 1);
        }

        String styleName = paragraph.getParagraphFormat().getStyleName();
        return mapStyleToLayoutType(styleName, version);
    }

    // ==================== 表格解析 ====================

    /**
     * 解析表格
     * 处理合并单元格，输出Markdown格式文本
     */
    private DocTotalRecLayoutDataVO parseTable(Table table, int pageNum, int layoutIdx) {
        int rowCount = table.getRows().getCount();
        if (rowCount == 0) {
            return null;
        }

        // 计算最大列数
        int maxColCount = 0;
        for (int r = 0; r < table.getRows().getCount(); r++) {
            Row row = table.getRows().get(r);
            int colCount = row.getCells().getCount();
            if (colCount > maxColCount) {
                maxColCount = colCount;
            }
        }

        // 构建表格VO
        PicAndPdfTableVO tableVO = new PicAndPdfTableVO();
        tableVO.setRowNumber(rowCount);
        tableVO.setColNumber(maxColCount);

        List<PicAndPdfCellVO> cells = new ArrayList<>();
        StringBuilder markdownText = new StringBuilder();

        for (int rowIdx = 0; rowIdx < rowCount; rowIdx++) {
            Row row = table.getRows().get(rowIdx);
            int cellCount = row.getCells().getCount();
            StringBuilder rowMarkdown = new StringBuilder("|");

            for (int colIdx = 0; colIdx < cellCount; colIdx++) {
                Cell cell = row.getCells().get(colIdx);
                String cellText = cell.getText();

                // 清理文本
                cellText = cellText.replace("\r", "").replace("\n", "").replace("\f", "")
                        .replace("\u0007", "").replace("\u000b", "").replace("\u0015", "")
                        .replace("\u0013", "").replace("\u0014", "");
                cellText = cellText.trim();

                // 替换管道符，避免Markdown表格格式错误
                if (cellText.contains("|")) {
                    cellText = cellText.replace("|", "、");
                }

                // 构建单元格VO
                PicAndPdfCellVO cellVO = new PicAndPdfCellVO();
                int startRow = rowIdx;
                int endRow = rowIdx;
                int startCol = colIdx;
                int endCol = colIdx;

                // 处理垂直合并
                CellFormat cellFormat = cell.getCellFormat();
                if (cellFormat.getVerticalMerge() == CellMerge.FIRST) {
                    endRow = calculateVerticalMergeEnd(table, rowIdx, colIdx);
                }

                // 处理水平合并
                if (cellFormat.getHorizontalMerge() == CellMerge.FIRST) {
                    endCol = calculateHorizontalMergeEnd(row, colIdx);
                }

                cellVO.setStartRow(startRow);
                cellVO.setEndRow(endRow);
                cellVO.setStartCol(startCol);
                cellVO.setEndCol(endCol);
                cellVO.setCombinedText(cellText);
                cellVO.setTextLines(buildCellTextLines(cellText));
                if (cellFormat.getVerticalMerge() != CellMerge.PREVIOUS
                        && cellFormat.getHorizontalMerge() != CellMerge.PREVIOUS) {
                    cells.add(cellVO);
                }

                rowMarkdown.append(" ").append(cellText).append(" |");
            }

            // 补齐列数
            for (int i = cellCount; i < maxColCount; i++) {
                rowMarkdown.append("  |");
            }

            markdownText.append(rowMarkdown).append("\n");
        }

        tableVO.setCells(cells);

        // 构建版面VO
        DocTotalRecLayoutDataVO layoutVO = new DocTotalRecLayoutDataVO();
        layoutVO.setPageNum(pageNum);
        layoutVO.setLayoutIdx(layoutIdx);
        layoutVO.setLayoutType(OcrLayoutTypeEnum.TABLE.getType());
        layoutVO.setText(markdownText.toString());
        layoutVO.setTextLines(new ArrayList<>(0));
        layoutVO.setTable(tableVO);
        layoutVO.setImages(new ArrayList<>(0));
        layoutVO.setLayoutLocation(null);

        return layoutVO;
    }

    /**
     * 计算垂直合并的结束行
     * 根据CellMerge.PREVIOUS标识判断单元格是否属于同一合并组
     *
     * @param table       表格对象
     * @param startRowIdx 起始行索引
     * @param colIdx      当前列索引
     * @return 合并的结束行索引
     */
    private int calculateVerticalMergeEnd(Table table, int startRowIdx, int colIdx) {
        int endRow = startRowIdx;
        for (int i = startRowIdx + 1; i < table.getRows().getCount(); i++) {
            Row row = table.getRows().get(i);
            if (colIdx >= row.getCells().getCount()) {
                break;
            }
            Cell cell = row.getCells().get(colIdx);
            if (cell.getCellFormat().getVerticalMerge() != CellMerge.PREVIOUS) {
                break;
            }
            endRow = i;
        }
        return endRow;
    }

    /**
     * 计算水平合并的结束列
     * 根据CellMerge.PREVIOUS标识判断单元格是否属于同一合并组
     */
    private int calculateHorizontalMergeEnd(Row row, int startColIdx) {
        int endCol = startColIdx;
        for (int i = startColIdx + 1; i < row.getCells().getCount(); i++) {
            Cell cell = row.getCells().get(i);
            if (cell.getCellFormat().getHorizontalMerge() != CellMerge.PREVIOUS) {
                break;
            }
            endCol = i;
        }
        return endCol;
    }

    // ==================== 辅助方法 ====================

    /**
     * 将Word样式名称映射为版面类型
     */
    private String mapStyleToLayoutType(String styleName, String version) {
        if (styleName == null || styleName.isEmpty()) {
            return OcrLayoutTypeEnum.TEXT.getType();
        }

        String lowerStyle = styleName.toLowerCase().trim();

        // 英文标题样式
        if (lowerStyle.startsWith("heading")) {
            String numPart = lowerStyle.replace("heading", "").trim();
            try {
                int level = Integer.parseInt(numPart);
                if (level >= 1 && level <= 7) {
                    return "h" + level;
                }
            } catch (NumberFormatException ignored) {
            }
        }

        // 中文标题样式
        if (lowerStyle.startsWith("标题")) {
            String numPart = lowerStyle.replace("标题", "").trim();
            try {
                int level = Integer.parseInt(numPart);
                if (level >= 1 && level <= 7) {
                    return "h" + level;
                }
            } catch (NumberFormatException ignored) {
            }
        }

        return OcrLayoutTypeEnum.TEXT.getType();
    }

    /**
     * 构建文本行列表
     * 每个换行符的文本作为一行
     */
    private List<PicAndPdfTextLineVO> buildTextLines(String text) {
        List<PicAndPdfTextLineVO> textLines = new ArrayList<>();
        if (StringUtils.isEmpty(text)) {
            return textLines;
        }

        if (text.contains("\n")) {
            String[] lines = text.split("\n");
            for (String line : lines) {
                if (StringUtils.isNotEmpty(line)) {
                    PicAndPdfTextLineVO vo = new PicAndPdfTextLineVO();
                    vo.setWords(line);
                    textLines.add(vo);
                }
            }
        } else {
            PicAndPdfTextLineVO vo = new PicAndPdfTextLineVO();
            vo.setWords(text);
            textLines.add(vo);
        }

        return textLines;
    }

    /**
     * 构建单元格文本行列表
     */
    private List<PicAndPdfTextLineVO> buildCellTextLines(String cellText) {
        List<PicAndPdfTextLineVO> textLines = new ArrayList<>();
        if (StringUtils.isEmpty(cellText)) {
            return textLines;
        }

        PicAndPdfTextLineVO vo = new PicAndPdfTextLineVO();
        vo.setWords(cellText);
        textLines.add(vo);

        return textLines;
    }

    /**
     * 获取节点所在页码
     */
    private int getNodePageNum(LayoutCollector layoutCollector, Node node) {
        try {
            int page = layoutCollector.getStartPageIndex(node);
            // Aspose返回从1开始的页码，转换为从0开始
            return page > 0 ? page - 1 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 统计文档Body中的节点总数
     */
    private int countBodyNodes(Document doc) {
        int count = 0;
        for (int s = 0; s < doc.getSections().getCount(); s++) {
            Section section = doc.getSections().get(s);
            Body body = section.getBody();
            if (body != null) {
                count += body.getChildNodes(NodeType.ANY, false).getCount();
            }
        }
        return count;
    }

    /**
     * 更新解析进度到缓存
     */
    private void updateProgress(long taskId, int processedNodes, int totalNodes, int pageCount) {
        if (totalNodes <= 0) {
            return;
        }
        String progressPercentage = new BigDecimal(processedNodes)
                .divide(new BigDecimal(totalNodes), 2, RoundingMode.HALF_UP)
                .multiply(new BigDecimal(100))
                .setScale(0, RoundingMode.HALF_UP) + "%";
        if (processedNodes == totalNodes) {
            progressPercentage = "99%";
        }
        cache.put("COMPLEX_DOC_PROGRESS_PECENTAGE" + taskId, progressPercentage);
    }

    /**
     * 快速模式不支持回填
     */
    @Override
    public void updateExtractVO(List<PicsInfo> picsList, List<DocTotalRecLayoutDataVO> layoutList, boolean extractImageInDoc) {
        // 快速模式不支持插入图片
    }
}
