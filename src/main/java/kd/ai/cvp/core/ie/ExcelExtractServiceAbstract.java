/*
 * Turns a workbook held as bytes into a layout list for document extraction, giving each sheet
 * that yields text a title entry and a table entry whose text is a pipe-delimited grid. Sheets are
 * read in order: a first pass over the rows finds the widest row, and a second pass builds one
 * cell object and one text row for each row index, filling empty cells of merged regions from the
 * mergedCellList field. Pictures anchored on each sheet are collected with the same layout index
 * as that sheet's table entry. After all sheets are read, the inherited picture processing runs,
 * and updateExtractVO writes picture markup into the table text and cells found by that index.
 * Progress is written to a distributed cache under the task id after each sheet.
 */
package kd.ai.cvp.core.ie;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.common.Enum.OcrLayoutTypeEnum;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.ExtractResultVO;
import kd.ai.cvp.entity.ie.MergedCellVO;
import kd.ai.cvp.entity.ie.PicAndPdfCellVO;
import kd.ai.cvp.entity.ie.PicAndPdfTableVO;
import kd.ai.cvp.entity.ie.PicAndPdfTextLineVO;
import kd.ai.cvp.entity.ie.PicInfoVO;
import kd.ai.cvp.entity.ie.PicsInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFShape;

/**
 * @description: excel识别抽象类
 */
public abstract class ExcelExtractServiceAbstract extends ExtractServiceAbstract {

    private static final Log logger = LogFactory.getLog(ExcelExtractServiceAbstract.class);
    /**
     * Distributed cache in the "ai-cvp" region; this class only writes to it, publishing per-task
     * progress text and a percentage that other code can poll.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai-cvp");
    /**
     * Merged regions found so far, each tagged with its sheet number; isMergedCell adds to it and
     * inrange reads it. It lives on the instance and this class never removes entries, so regions
     * from earlier sheets and calls stay in the list, and the sheet number is what keeps their
     * lookups apart.
     */
    private final List<MergedCellVO> mergedCellList = new ArrayList<>();

    @Override
    public ExtractResultVO extract(byte[] bytes, boolean extractTable, long taskId, String version) {
        // Every workbook goes through the same path; extractTable is not read here and each sheet
        // becomes a table entry.
        return getExcelInfoByFileUrl(bytes, taskId, version);
    }

    /**
     * 提取excel文档信息
     *
     * @param excelBytes excel二进制流
     * @return ExtractResultVO
     */
    private ExtractResultVO getExcelInfoByFileUrl(byte[] excelBytes, long taskId, String version) {
        ExtractResultVO extractResultVO = null;
        // Try-with-resources closes the workbook and stream on every path. Any exception is logged
        // and swallowed, so the caller gets null if parsing fails, or an unprocessed result if
        // only the picture post-processing fails.
        try (ByteArrayInputStream input = new ByteArrayInputStream(excelBytes); Workbook workbook = WorkbookFactory.create(input)) {
            extractResultVO = doGetExcelInfo(workbook, taskId, version);
            doAfterExcelExtract(extractResultVO);
        } catch (Exception e) {
            logger.error("解析异常", e);
        }
        return extractResultVO;
    }

    /**
     * 处理完图片,进行后处理
     *
     * @param extractResultVO extractResultVO
     */
    private void doAfterExcelExtract(ExtractResultVO extractResultVO) {
        List<DocTotalRecLayoutDataVO> layoutList = extractResultVO.getLayoutList();
        List<PicsInfo> picsList = extractResultVO.getPicsList();
        // Post-processing runs only when at least one sheet added a PicsInfo entry; the layout
        // list is changed in place and set back on the result.
        if (CollectionUtils.isNotEmpty(picsList)) {
            processPics(picsList, isExtractImageInDoc());
            updateExtractVO(picsList, layoutList, isExtractImageInDoc());
            extractResultVO.setLayoutList(layoutList);
            extractResultVO.setPicsList(picsList);
        }
    }

    /**
     * 解析excel，获取excel内容
     *
     * @param workbook workbook
     * @return ExtractResultVO
     */
    protected ExtractResultVO doGetExcelInfo(Workbook workbook, long taskId, String version) {
        ExtractResultVO extractResultVO = new ExtractResultVO();
        List<DocTotalRecLayoutDataVO> resultList = new ArrayList<>(16);
        List<PicsInfo> picsList = new ArrayList<>(16);
        FormulaEvaluator formulaEvaluator = workbook.getCreationHelper().createFormulaEvaluator();
        // Counts every sheet, skipped ones included, so the progress fraction always reaches
        // pageCount/pageCount.
        int processedPageNum = 0;
        // 获取当前workbook中sheet数量
        int pageCount = workbook.getNumberOfSheets();
        // 处理每个sheet,更新进度
        for (int i = 0; i < pageCount; i++) {
            // 获取当前sheet
            Sheet sheet = workbook.getSheetAt(i);
            // 下个表格抽取时的latoutIndex
            int latoutIdx = 2 * i + 1;
            // 处理当前sheet
            Map<String, Object> maps = getCells(i, sheet, formulaEvaluator, latoutIdx);
            // A sheet whose built text is empty adds no heading, table or pictures; with no rows
            // read, listRowStr is empty and the text is "".
            if (!maps.isEmpty() && StringUtils.isNotEmpty((String) maps.get("text"))) {
                //1.获取sheet名称
                String sheetName = sheet.getSheetName();
                //2.添加Sheet名称到 layoutList
                DocTotalRecLayoutDataVO complexDocResultVO = new DocTotalRecLayoutDataVO();
                complexDocResultVO.setPageNum(i);
                complexDocResultVO.setLayoutIdx(2 * i);
                //根据版本判断，v1则为正文
                complexDocResultVO.setLayoutType(version.equals("v1") ?
                        OcrLayoutTypeEnum.TEXT.getType() : OcrLayoutTypeEnum.H1.getType());
                complexDocResultVO.setText(sheetName);
                complexDocResultVO.setTextLines(new ArrayList<>());
                complexDocResultVO.setTable(null);
                //3.添加excel抽取数据到 layoutList
                DocTotalRecLayoutDataVO tableVO = new DocTotalRecLayoutDataVO();
                tableVO.setPageNum(i);
                tableVO.setLayoutIdx(latoutIdx);
                tableVO.setLayoutType(OcrLayoutTypeEnum.TABLE.getType());
                tableVO.setTable((PicAndPdfTableVO) maps.get("table"));
                tableVO.setText((String) maps.get("text"));
                tableVO.setTextLines((List<PicAndPdfTextLineVO>) maps.get("textLines"));
                tableVO.setImages((List) maps.get("images"));
                // The picture list is added at the same position as the table entry, and its
                // layout index already equals latoutIdx, which is how updateExtractVO finds the
                // table later.
                PicsInfo picsInfo = (PicsInfo) maps.get("excelSheetPicsInfo");
                picsList.add(picsInfo);
                //4.将抽取数据添加到resultList
                resultList.add(complexDocResultVO);
                resultList.add(tableVO);
            }
            processedPageNum++;
            String progress = String.format(ResManager.loadKDString("已识别（%s页/%s页）", "ExcelExtractServiceAbstract_0", "ai-cvp-common", new Object[0]), processedPageNum, pageCount);
            // The fraction is rounded to two decimals before scaling. With 3 sheets: 1/3 gives
            // 0.33, so "33%"; 2/3 gives 0.67, so "67%".
            String progressPecentage = new BigDecimal(processedPageNum)
                    .divide(new BigDecimal(pageCount), 2, RoundingMode.HALF_UP)
                    .multiply(new BigDecimal(100))
                    .setScale(0, RoundingMode.HALF_UP) + "%";
            // The last sheet reports "99%" instead of "100%", so the cached percentage does not
            // reach 100 inside this method.
            if (pageCount == processedPageNum) {
                progressPecentage = "99%";
            }
            // Both keys end with the task id, so progress for parallel tasks is kept apart; each
            // sheet overwrites the previous value.
            cache.put("COMPLEX_DOC_PROGRESS" + taskId, progress);
            cache.put("COMPLEX_DOC_PROGRESS_PECENTAGE" + taskId, progressPecentage);
        }
        extractResultVO.setLayoutList(resultList);
        extractResultVO.setPicsList(picsList);
        return extractResultVO;
    }

    /**
     * 处理当前sheet
     *
     * @param sheetNo          第几个sheet,从0开始
     * @param sheet            sheet
     * @param formulaEvaluator 解析公式
     * @return 解析结果
     */
    private Map<String, Object> getCells(int sheetNo, Sheet sheet, FormulaEvaluator formulaEvaluator, int latoutIdx) {
        Map<String, Object> maps = new HashMap<>();
        //1.表格
        PicAndPdfTableVO vo = new PicAndPdfTableVO();
        PicsInfo picsInfo = null;
        // createDrawingPatriarch is used rather than a read-only lookup, so a drawing can be
        // created on sheets that have none.
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        if (drawing != null) {
            picsInfo = getAllPics(drawing, sheetNo);
            // Overrides the sheet number that getAllPics may have set, tying the pictures to this
            // sheet's table layout index.
            picsInfo.setLayoutIdx(latoutIdx);
        }
        int lastRowNum = -1;
        int lastColNum = -1;
        //2.表格单元格集合
        List<PicAndPdfCellVO> allCells = new ArrayList<>();
        List<String> listRowStr = new ArrayList<>();
        int firstRowCellNum = 0;
        int lastCellNum = 0;
        // First pass: lastCellNum becomes the largest getLastCellNum of any row (one past its last
        // cell), so every row is padded to the same width.
        for (int rowIndex = 0; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
            Row row = sheet.getRow(rowIndex);
            if (row == null) {
                continue;
            }
            if (row.getLastCellNum() > lastCellNum) {
                lastCellNum = row.getLastCellNum();
            }
        }
        // Second pass: each index up to getLastRowNum adds exactly one string to listRowStr, so
        // position n in the text always matches sheet row n, and picture row anchors can index the
        // text directly.
        for (int rowIndex = 0; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
            Row row = sheet.getRow(rowIndex);
            // 如果当前行不为空
            if (row != null) {
                // 获取当前行的所有单元格
                Map<String, Object> rowMap = doGetRowCells(row, sheet, sheetNo, firstRowCellNum, lastCellNum, allCells, formulaEvaluator);
                if (!rowMap.isEmpty()) {
                    String rowStr = (String) rowMap.get("rowCellValueStr");
                    int lastNotEmptyCellIdx = (int) rowMap.get("lastNotEmptyCellIdx");
                    // lastColNum tracks one past the rightmost non-empty cell seen in any row.
                    // Because lastNotEmptyCellIdx starts at 0, it is at least 1 once any row
                    // exists. For example, if the rightmost value is at column 4, lastColNum is 5.
                    if (lastColNum <= lastNotEmptyCellIdx) {
                        lastColNum = lastNotEmptyCellIdx + 1;
                    }
                    listRowStr.add(rowStr);
                }
            } else {
                // 当前行为空行
                StringBuilder rowStr = new StringBuilder("|");
                for (int i = 0; i < lastCellNum; i++) {
                    rowStr.append(" ").append("|");
                }
                listRowStr.add(rowStr.toString());
            }
            lastRowNum = rowIndex + 1;
        }
        // 行数
        int rowNums = sheet.getLastRowNum() + 1;
        //根据最后一行和最后一列号，整理所有单元格
        rebuildByColAndRowNum(allCells, lastColNum, lastRowNum);
        vo.setColNumber(lastColNum);
        // getLastRowNum is a zero-based index, so one is added to match the row count used for the
        // text.
        vo.setRowNumber(rowNums);
        vo.setCells(allCells);
        maps.put("table", vo);
        // Row strings are cut to lastColNum columns here, so the text and the cell list cover the
        // same width.
        maps.put("text", buildCellText(listRowStr, lastColNum, lastRowNum));
        maps.put("textLines", new ArrayList<PicAndPdfTextLineVO>(1));
        maps.put("images", new ArrayList<>(1));
        maps.put("excelSheetPicsInfo", picsInfo);
        return maps;
    }

    private PicsInfo getAllPics(Drawing<?> drawing, int sheetNo) {
        PicsInfo picsInfo = new PicsInfo();
        List<PicInfoVO> list = new ArrayList<>();
        //只处理图片
        if (drawing instanceof XSSFDrawing) {
            final List<XSSFShape> shapes = ((XSSFDrawing) drawing).getShapes();
            for (XSSFShape shape : shapes) {
                //只处理图片
                if (shape instanceof XSSFPicture) {
                    XSSFPicture picture = (XSSFPicture) shape;
                    PicInfoVO picInfoVO = getPicInfo(picture);
                    list.add(picInfoVO);
                } else {
                    String name = shape.getClass().getName();
                    logger.info("shape name" + name);
                }
            }
        } else {
            String name = drawing.getClass().getName();
            logger.info("drawing name" + name);
        }
        if (CollectionUtils.isNotEmpty(list)) {
            picsInfo.setList(list);
            // Set to the sheet number only when pictures were found; getCells replaces this with
            // the layout index.
            picsInfo.setLayoutIdx(sheetNo);
        }
        return picsInfo;
    }

    /**
     * 获得行的单元格信息
     *
     * @param row             Row
     * @param sheet           Sheet
     * @param sheetNo         int
     * @param firstRowCellNum int
     * @param lastCellNum     int
     * @param allCells        List<PicAndPdfCellVO>
     * @return 行文本、是否有值及最后一个不为空的单元格索引
     */
    private Map<String, Object> doGetRowCells(Row row, Sheet sheet, int sheetNo, int firstRowCellNum, int lastCellNum, List<PicAndPdfCellVO> allCells, FormulaEvaluator formulaEvaluator) {
        Map<String, Object> map = new HashMap<>();
        boolean hasValue = false;
        int rowNum = row.getRowNum();
        StringBuilder s = new StringBuilder();
        int lastNotEmptyCellIdx = 0;
        // Builds one cell object per column from 0 to lastCellNum-1, whether or not the workbook
        // has a cell there. Positions are absolute, so each object covers a single row and column.
        for (int cellIndex = 0; cellIndex < lastCellNum; cellIndex++) {
            String cellValue = null;
            Cell cell = row.getCell(cellIndex);
            PicAndPdfCellVO cellInfo = new PicAndPdfCellVO();
            int startRow = 0;
            int endRow = 0;
            int startCol = 0;
            int endCol = 0;
            if (cell != null) {
                cellValue = convertCellValueToString(cell, formulaEvaluator);
                // Uses the value before merged-region filling, so text copied into a merged cell
                // does not widen lastColNum.
                if (StringUtils.isNotEmpty(cellValue)) {
                    // 记录最后一个不为空的单元格索引
                    if (lastNotEmptyCellIdx <= cellIndex) {
                        lastNotEmptyCellIdx = cellIndex;
                    }
                }
                int rowIndex = cell.getRowIndex();
                // Row and column positions are absolute sheet indexes.
                startRow = rowIndex;
                endRow = rowIndex;
                startCol = cell.getColumnIndex();
                endCol = cell.getColumnIndex();
                // For cells inside a merged region, an empty value is replaced with the region's
                // stored value, so every cell of the region carries its text.
                String cvalue = getCellValue(sheet, sheetNo, cell, cellValue);
                // Pipes in cell text become "、" because the row text is later split on "|" to
                // count and replace columns.
                if (cvalue.contains("|")) {
                    cvalue = cvalue.replace("|", "、");
                }
                // Each cell adds "| value " and each missing cell adds "|  "; the closing "|\n"
                // below gives rows like "| a | b |\n".
                s.append("| ").append(cvalue).append(" ");
                cellInfo.setCombinedText(cvalue);
                cellInfo.setTextLines(getTextLines(cvalue));
            } else {
                startRow = rowNum;
                endRow = rowNum;
                startCol = cellIndex;
                endCol = cellIndex;
                s.append("|  ");
                cellInfo.setCombinedText("");
                cellInfo.setTextLines(new ArrayList<>(1));
            }
            cellInfo.setStartRow(startRow);
            cellInfo.setEndRow(endRow);
            cellInfo.setStartCol(startCol);
            cellInfo.setEndCol(endCol);
            allCells.add(cellInfo);
            if (StringUtils.isNotEmpty(cellValue)) {
                hasValue = true;
            }
        }
        //补齐空单元格
        if (firstRowCellNum > lastCellNum) {
            for (int idx = lastCellNum; idx < firstRowCellNum; idx++) {
                PicAndPdfCellVO cellInfo = new PicAndPdfCellVO();
                int startRow = rowNum;
                int endRow = rowNum;
                cellInfo.setStartRow(startRow);
                cellInfo.setEndRow(endRow);
                cellInfo.setStartCol(idx);
                cellInfo.setEndCol(idx);
                s.append("|  ");
                cellInfo.setCombinedText("");
                cellInfo.setTextLines(new ArrayList<>(1));
                allCells.add(cellInfo);
            }
        }
        // Always true here, since the loop appends at least "|" for each column when lastCellNum
        // is positive.
        if (StringUtils.isNotEmpty(s.toString())) {
            s.append("|\n");
        }
        map.put("hasRowValue", hasValue);
        map.put("rowCellValueStr", s.toString());
        map.put("lastNotEmptyCellIdx", lastNotEmptyCellIdx);
        return map;
    }

    /**
     * 重新整理单元格列表
     *
     * @param allCells   list
     * @param lastColNum Integer
     * @param rowNum     Integer
     */
    private void rebuildByColAndRowNum(List<PicAndPdfCellVO> allCells, int lastColNum, int rowNum) {
        // Keeps only cells whose start row is below rowNum and whose start column is below
        // lastColNum. With lastColNum 2, cells at column 2 and above are removed.
        allCells.removeIf(cellInfo -> cellInfo.getStartRow() >= rowNum || cellInfo.getStartCol() >= lastColNum);
    }

    /**
     * 行数过多，导致溢出列
     *
     * @param listRowStr listRowStr
     * @param columns    colns
     */
    private String buildCellText(List<String> listRowStr, int columns, int rows) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> iterator = listRowStr.iterator();
        int idx = 0;
        while (iterator.hasNext()) {
            String next = iterator.next();
            // Rows at index rows or later are removed from the list; earlier rows are cut to the
            // column count and appended. Before any removal, get(idx) returns the same string as
            // next().
            if (idx >= rows) {
                iterator.remove();
            } else {
                String rowStr = listRowStr.get(idx);
                sb.append(removeOverSizeStr(rowStr, columns));
            }
            idx++;
        }
        return sb.toString();
    }

    /**
     * 获取图片信息
     *
     * @param picture XSSFPicture
     * @return PicInfoVO
     */
    private PicInfoVO getPicInfo(XSSFPicture picture) {
        // Row1 and col1 of the preferred-size anchor are the zero-based sheet row and column of
        // the picture's top-left corner.
        ClientAnchor anchor = picture.getPreferredSize();
        //获取行号
        int rowIdx = anchor.getRow1();
        //获取列号
        int colIdx = anchor.getCol1();
        //获取二进制数组
        XSSFPictureData pictureData = picture.getPictureData();
        byte[] imageBytes = pictureData.getData();
        //获取图片后缀
        String imageSuffix = pictureData.suggestFileExtension();
        PicInfoVO picInfoVO = new PicInfoVO();
        picInfoVO.setRowIdx(rowIdx);
        picInfoVO.setColIdx(colIdx);
        // The name is built from the anchor cell, for example "image_3_2.png" for row 3 and column
        // 2, so two pictures anchored on the same cell with the same extension get the same name.
        picInfoVO.setPicName("image_" + rowIdx + "_" + colIdx + "." + imageSuffix);
        picInfoVO.setBytes(imageBytes);
        return picInfoVO;
    }

    /**
     * 将excel单元格 转换为字符串
     *
     * @param cell Cell
     * @return String
     */
    private String convertCellValueToString(Cell cell, FormulaEvaluator formulaEvaluator) {
        if (cell == null) {
            return "";
        }
        DataFormatter dataFormatter = new DataFormatter();
        String returnValue;
        // Numbers are shown in their display format; blank, error and other types give "".
        switch (cell.getCellType()) {
            case NUMERIC:
                returnValue = dataFormatter.formatCellValue(cell);
                break;
            case STRING:
                returnValue = cell.getStringCellValue();
                break;
            case BOOLEAN:
                boolean booleanValue = cell.getBooleanCellValue();
                returnValue = String.valueOf(booleanValue);
                break;
            case FORMULA:
                try {
                    // Formulas are formatted from their evaluated result; if evaluation throws,
                    // the formatter falls back to formatting the cell without an evaluator.
                    returnValue = dataFormatter.formatCellValue(cell, formulaEvaluator);
                } catch (Exception e) {
                    returnValue = dataFormatter.formatCellValue(cell);
                }
                // A formatted result of exactly "- 0" is shortened to "-".
                if (StringUtils.isNotEmpty(returnValue) && "- 0".equals(returnValue)) {
                    returnValue = "-";
                }
                break;
            default:
                returnValue = "";
                break;
        }
        return returnValue;
    }

    /**
     * 获取合并单元格值
     *
     * @param cell      单元格
     * @param cellValue 单元格文本
     * @return 单元格值
     */
    private String getCellValue(Sheet sheet, int sheetNo, Cell cell, String cellValue) {
        // Only an empty value inside a merged region is replaced. inrange writes the region's
        // stored value into the workbook cell, and the string is then read back from that cell.
        String cellV = cellValue;
        //获取正常单元格、合并单元格信息
        if (isMergedCell(sheetNo, sheet, cell, cellValue) &&
                inrange(sheetNo, cell)) {
            if (cellValue == null || StringUtils.isEmpty(cellValue)) {
                cellV = cell.getStringCellValue();
            }
        }
        return cellV;
    }

    /**
     * 通过换行符,切割文本内容到textlines
     *
     * @param cvalue cvalue
     * @return List<PicAndPdfTextLineVO>
     */
    private List<PicAndPdfTextLineVO> getTextLines(String cvalue) {
        List<PicAndPdfTextLineVO> complexTextLineVOS = new ArrayList<>();
        if (StringUtils.isEmpty(cvalue)) {
            return complexTextLineVOS;
        }
        // A value with newlines gives one text line per part; String.split drops trailing empty
        // parts, so "a\nb\n" gives two lines.
        if (cvalue.contains("\n")) {
            String[] split = cvalue.split("\n");
            for (String str : split) {
                PicAndPdfTextLineVO vo = new PicAndPdfTextLineVO();
                vo.setWords(str);
                complexTextLineVOS.add(vo);
            }
        } else {
            PicAndPdfTextLineVO vo = new PicAndPdfTextLineVO();
            vo.setWords(cvalue);
            complexTextLineVOS.add(vo);
        }
        return complexTextLineVOS;
    }

    /**
     * 移除多余内容
     *
     * @param rowStr  文本
     * @param columns 列数
     * @return 截取后的行文本
     */
    private String removeOverSizeStr(String rowStr, int columns) {
        if (rowStr == null || StringUtils.isEmpty(rowStr)) {
            return "";
        }
        //如果有有一行具有columns+1个|, 表示这一行有columns+1列
        int count = 0;
        //第（columns）+1个 | 的索引位置即是
        int lastCharIdx = 0;
        int length = rowStr.length();
        // Finds the (columns+1)-th pipe, which closes the last kept column. With columns 2, "| a |
        // b | c |\n" is cut after the third pipe, giving "| a | b |\n".
        for (int i = 0; i < length; i++) {
            if (rowStr.charAt(i) == '|') {
                count++;
            }
            if (count == columns + 1) {
                lastCharIdx = i;
                break;
            }
        }
        //兼容 末尾没有|的情况，末尾是空格
        if (length > 0 && lastCharIdx == 0) {
            lastCharIdx = length - 2;
        }
        return rowStr.substring(0, lastCharIdx + 1).concat("\n");
    }

    /**
     * 判断当前单元格是否合并单元格
     *
     * @param sheetNo   表格序号
     * @param sheet     sheet
     * @param cell      单元格
     * @param cellValue 单元格文本
     * @return 是否合并单元格
     */
    private boolean isMergedCell(int sheetNo, Sheet sheet, Cell cell, String cellValue) {
        // Only the first merged region that contains the cell is recorded and reported.
        for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
            CellRangeAddress range = sheet.getMergedRegion(i);
            if (range != null && range.isInRange(cell)) {
                int firstRow = range.getFirstRow();
                int lastRow = range.getLastRow();
                int firstColumn = range.getFirstColumn();
                int lastColumn = range.getLastColumn();
                MergedCellVO mergedCellVO = new MergedCellVO(firstRow, lastRow, firstColumn, lastColumn, sheetNo);
                // The value is stored only when the cell has text; because rows are read top to
                // bottom and left to right, the top-left cell of a region is normally the first
                // one seen.
                if (StringUtils.isNotEmpty(cellValue)) {
                    mergedCellVO.setCellValue(cellValue);
                }
                // Duplicates are judged by MergedCellVO's equality, and inrange uses the earliest
                // matching entry, so the value recorded first is the one copied.
                if (!mergedCellList.contains(mergedCellVO)) {
                    mergedCellList.add(mergedCellVO);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 单元格是否在合并范围内，填充合并单元格对应的值
     *
     * @param sheetNo 序数
     * @param cell    cell
     * @return boolean
     */
    private boolean inrange(int sheetNo, Cell cell) {
        int rowIndex = cell.getRowIndex();
        int columnIndex = cell.getColumnIndex();
        // Scans the list in insertion order and stops at the first region on the same sheet that
        // covers the cell's row and column.
        for (MergedCellVO mergedCellVO : mergedCellList) {
            int startRow = mergedCellVO.getStartRow();
            int endRow = mergedCellVO.getEndRow();
            int startCol = mergedCellVO.getStartCol();
            int endCol = mergedCellVO.getEndCol();
            int no = mergedCellVO.getSheeNo();
            String cellValue = mergedCellVO.getCellValue();
            if (no == sheetNo && startRow <= rowIndex && endRow >= rowIndex && startCol <= columnIndex && endCol >= columnIndex) {
                // Writes the stored value into the workbook cell itself so that getCellValue can
                // read it back as a string.
                cell.setCellValue(cellValue);
                return true;
            }
        }
        return false;
    }


    /**
     * 根据图片信息，更新excel抽取数据
     *
     * @param picsList         电子图片列表
     * @param layoutList       抽取信息列表
     * @param extractImageInDoc 是否将图片插入文本
     */
    @Override
    public void updateExtractVO(List<PicsInfo> picsList, List<DocTotalRecLayoutDataVO> layoutList, boolean extractImageInDoc) {
        // Each picture group is matched to layout entries by layout index; only the table entry of
        // the same sheet has that index and a non-null table.
        if (CollectionUtils.isNotEmpty(picsList) && CollectionUtils.isNotEmpty(layoutList)) {
            for (PicsInfo picsInfo : picsList) {
                int layoutIdx = picsInfo.getLayoutIdx();
                List<PicInfoVO> list = picsInfo.getList();
                for (DocTotalRecLayoutDataVO complexDocResultVO : layoutList) {
                    int layIdx = complexDocResultVO.getLayoutIdx();
                    if (layIdx == layoutIdx) {
                        PicAndPdfTableVO table = complexDocResultVO.getTable();
                        //处理text
                        if (table != null) {
                            List<PicAndPdfCellVO> cells = table.getCells();
                            //更新text，将图片所在单元格替换为图片信息
                            updateLayoutText(complexDocResultVO, list, extractImageInDoc);
                            // Cell objects get picture text only when images are extracted into
                            // the document; the row text is updated in both cases.
                            if (extractImageInDoc) {
                                //更新表格item
                                updateCellInfo(cells, list);
                            }
                        }

                    }
                }
            }
        }
    }

    private void updateLayoutText(DocTotalRecLayoutDataVO complexDocResultVO, List<PicInfoVO> list, boolean extractImageInDoc) {
        if (complexDocResultVO != null) {
            String text = complexDocResultVO.getText();
            if (StringUtils.isNotEmpty(text)) {
                // Splitting on "|\n" removes each row's closing pipe and newline, so list position
                // n is sheet row n. Arrays.asList allows set, but not add or remove.
                String[] rowArr = text.split("\\|\\n");
                List<String> rowList = Arrays.asList(rowArr);
                if (CollectionUtils.isNotEmpty(rowList) && CollectionUtils.isNotEmpty(list)) {
                    for (PicInfoVO picInfoVO : list) {
                        int rowIdx = picInfoVO.getRowIdx();
                        // Splitting a row such as "| a | b " on "|" gives an empty first element,
                        // so sheet column c is at array index c+1; for column 1 that is index 2.
                        int colIdx = picInfoVO.getColIdx() + 1;
                        String picCosmicUrl = picInfoVO.getPicCosmicUrl();
                        String picWords = picInfoVO.getPicWords();
                        List<PicAndPdfTextLineVO> textLines = picInfoVO.getTextLines();
                        // Each picture replaces the layout's text lines, so after the loop the
                        // entry holds the text lines of the last picture in the list.
                        complexDocResultVO.setTextLines(textLines);
                        String picStr = "";
                        if (extractImageInDoc) {
                            // With image extraction on, the picture's words go in an HTML comment
                            // before the Markdown image; otherwise the comment is empty.
                            picStr = String.format("<!--%s-->![](%s)", picWords, picCosmicUrl);
                        } else {
                            picStr = String.format("<!-- -->![](%s)", picCosmicUrl);
                        }
                        // Row 0 is handled on its own and is replaced only when the column index
                        // fits inside the split row; a picture anchored past the last row or
                        // column leaves the text unchanged.
                        if (rowIdx == 0) {
                            String rowOne = rowList.get(0);
                            if (StringUtils.isNotEmpty(rowOne)) {
                                String[] colArr = rowOne.split("\\|");
                                if (colArr.length > colIdx) {
                                    colArr[colIdx] = picStr;
                                    String newRowOne = String.join("|", colArr);
                                    rowList.set(0, newRowOne);
                                }
                            }

                        } else {
                            if (rowList.size() > rowIdx) {
                                String rowXStr = rowList.get(rowIdx);
                                if (StringUtils.isNotEmpty(rowXStr)) {
                                    String[] colArr = rowXStr.split("\\|");
                                    if (colArr.length > colIdx) {
                                        colArr[colIdx] = picStr;
                                        String newRowXStr = String.join("|", colArr);
                                        rowList.set(rowIdx, newRowXStr);
                                    }
                                }
                            }

                        }
                    }
                    // Rejoining with "|\n" and adding one more gives back the closing pipe and
                    // newline of every row, including the last one, which split had dropped.
                    complexDocResultVO.setText(String.join("|\n", rowList) + "|\n");
                }
            }
        }
    }

    //重新设置图片单元格的值
    private void updateCellInfo(List<PicAndPdfCellVO> cells, List<PicInfoVO> list) {
        if (CollectionUtils.isNotEmpty(cells)
                && CollectionUtils.isNotEmpty(list)) {
            for (PicInfoVO picInfoVO : list) {
                // A cell matches only if it covers exactly the picture's anchor row and column;
                // its text and its single text line are replaced with the picture's words.
                int colIdx = picInfoVO.getColIdx();
                int rowIdx = picInfoVO.getRowIdx();
                String picWords = picInfoVO.getPicWords();
                for (PicAndPdfCellVO cell : cells) {
                    int startRow = cell.getStartRow();
                    int endRow = cell.getEndRow();
                    int startCol = cell.getStartCol();
                    int endCol = cell.getEndCol();
                    if (startRow == rowIdx
                            && endRow == rowIdx
                            && startCol == colIdx
                            && endCol == colIdx) {
                        cell.setCombinedText(picWords);
                        PicAndPdfTextLineVO picAndPdfTextLineVO = new PicAndPdfTextLineVO();
                        picAndPdfTextLineVO.setWords(picWords);
                        cell.setTextLines(Collections.singletonList(picAndPdfTextLineVO));
                    }
                }
            }
        }
    }
}
