/*
 * Attaches page coordinates to extracted field values by finding each value's text inside OCR text
 * lines. Both public entry points first turn their input (page recognition JSON or layout text
 * lines) into one flat list of OcrTextLine records. doEnrich then walks the plain fields and every
 * cell of every table row, handing each Dict to enrichDict. enrichDict tries a raw substring
 * search over all lines and falls back to a whitespace-stripped search whose hits are mapped back
 * to raw indexes. Each hit becomes an Index whose box is either cut from the line box by
 * per-character ratios or is the whole line box; the Dicts are changed in place and nothing is
 * kept between calls.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.GeneralIEResult;
import kd.ai.cvp.entity.ie.LayoutLocation;
import kd.ai.cvp.entity.ie.PageRecResult;
import kd.ai.cvp.entity.ie.PicAndPdfTextLineVO;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * LLM识别结果位置填充工具类
 *
 * <p>功能：通过文本精确包含匹配（降级归一化匹配），为LLM识别结果自动填充 indexNew（位置坐标）。</p>
 *
 * <p>匹配策略：</p>
 * <ol>
 *   <li>第一层：精确包含匹配 —— LLM text 包含在 OCR words 中</li>
 *   <li>第二层：降级归一化匹配 —— 当精确匹配失败时，去除空白字符后再匹配</li>
 *   <li>跳过跨行情况：文本跨多个 OCR 行时匹配失败，跳过</li>
 * </ol>
 *
 * <p>若已有 indexNew 数据，则跳过该字段，不覆盖。</p>
 *
 * <p>支持两种数据来源：</p>
 * <ul>
 *   <li>{@link #enrich} — 从 pageRecResults OCR识别结果(words_result)</li>
 *   <li>{@link #enrichFromLayoutData} — 从 layoutData（DocTotalRecLayoutDataVO 文本行）</li>
 * </ul>
 */
public class LlmResultPositionEnricher {

    private static final Log logger = LogFactory.getLog(LlmResultPositionEnricher.class);

    private LlmResultPositionEnricher() {
        // 工具类，禁止实例化
    }

    /** OCR文本行内部结构，从 pageRecResults 或 layoutData 解析得到 */
    private static class OcrTextLine {
        /** 页码 */
        final int pageNum;
        /** OCR识别的文字内容 */
        final String words;
        /** OCR识别的位置坐标 */
        final JSONObject location;
        /** 字符串比例位置 */
        final List<Double> positions;

        /**
         * computePreciseLocation reads positions[i] as the fraction of the line's width at which
         * character i begins, so its indexes line up with the char indexes of words.
         */
        OcrTextLine(int pageNum, String words, JSONObject location, List<Double> positions) {
            this.pageNum = pageNum;
            this.words = words;
            this.location = location;
            this.positions = positions;
        }
    }

    /** 匹配结果，包含匹配到的 OcrTextLine 和字符位置（基于原始 words 索引） */
    private static class MatchResult {
        /**
         * The line the text was found in; start and end both index into this one line's words, so
         * a match never spans two lines.
         */
        final OcrTextLine ocrLine;
        /** 匹配起始字符索引（基于原始 words 的 charAt） */
        final int startIndex;
        /** 匹配结束字符索引（基于原始 words 的 charAt，闭区间） */
        final int endIndex;

        MatchResult(OcrTextLine ocrLine, int startIndex, int endIndex) {
            this.ocrLine = ocrLine;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }
    }

    /**
     * 填充LLM结果的位置信息（从 pageRecResults 解析 OCR 文本行）
     *
     * @param llmInfo        普通字段识别结果
     * @param llmTableInfo   表格字段识别结果，value=表格字段Map列表
     * @param pageRecResults OCR识别结果(words_result)列表
     */
    public static void enrich(Map<String, List<GeneralIEResult.Dict>> llmInfo,
                              Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTableInfo,
                              List<PageRecResult> pageRecResults) {
        // A null or empty list returns before any parsing, leaving every Dict untouched.
        if (pageRecResults == null || pageRecResults.isEmpty()) {
            logger.info("pageRecResults为空，跳过LLM结果位置填充");
            return;
        }

        // Each page contributes its words_result entries in array order, so lines from earlier
        // pages come first and the Index entries built later follow that same order.
        List<OcrTextLine> ocrTextLines = parseOcrTextLines(pageRecResults);
        if (ocrTextLines.isEmpty()) {
            logger.info("未解析到OCR文本行，跳过LLM结果位置填充");
            return;
        }

        // Reaching here means at least one non-empty line exists; the Dict maps may still be null,
        // which doEnrich tolerates.
        doEnrich(llmInfo, llmTableInfo, ocrTextLines);
    }

    /**
     * 填充LLM结果的位置信息（从 layoutData 解析 OCR 文本行）
     *
     * @param llmInfo        普通字段识别结果
     * @param llmTableInfo   表格字段识别结果，value=表格字段Map列表
     * @param layoutDataList 布局数据
     */
    public static void enrichFromLayoutData(Map<String, List<GeneralIEResult.Dict>> llmInfo,
                                            Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTableInfo,
                                            List<DocTotalRecLayoutDataVO> layoutDataList) {
        // Same early exit as enrich: null or empty layout data leaves all Dicts unchanged.
        if (layoutDataList == null || layoutDataList.isEmpty()) {
            logger.info("layoutData为空，跳过LLM结果位置填充");
            return;
        }

        List<OcrTextLine> ocrTextLines = parseLayoutDataTextLines(layoutDataList);
        if (ocrTextLines.isEmpty()) {
            logger.info("未解析到layoutData文本行，跳过LLM结果位置填充");
            return;
        }

        doEnrich(llmInfo, llmTableInfo, ocrTextLines);
    }

    /**
     * 执行填充逻辑
     */
    private static void doEnrich(Map<String, List<GeneralIEResult.Dict>> llmInfo,
                                 Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTableInfo,
                                 List<OcrTextLine> ocrTextLines) {
        // 1. 处理普通字段
        if (llmInfo != null && !llmInfo.isEmpty()) {
            // Plain fields and table cells are handled independently; each Dict is matched against
            // the full line list, so a value found on several lines gets one Index per line.
            enrichCommonFields(llmInfo, ocrTextLines);
        }

        // 2. 处理表格字段
        if (llmTableInfo != null && !llmTableInfo.isEmpty()) {
            enrichTableFields(llmTableInfo, ocrTextLines);
        }
    }

    /**
     * 从 pageRecResults 解析所有 OCR 文本行
     */
    private static List<OcrTextLine> parseOcrTextLines(List<PageRecResult> pageRecResults) {
        List<OcrTextLine> textLines = new ArrayList<>();

        for (PageRecResult pageRec : pageRecResults) {
            int pageNum = pageRec.getPageNum();
            Object recResult = pageRec.getPageRecResult();
            if (recResult == null) {
                continue;
            }

            // A parse failure on one page is logged and the rest of that page is skipped, but
            // lines it already added before the failure stay in textLines, and later pages are
            // still read.
            try {
                JSONObject recObj;
                if (recResult instanceof JSONObject) {
                    recObj = (JSONObject) recResult;
                } else {
                    // Page results that are not already a JSONObject are serialized and parsed
                    // back, so words_result can be read with the same key lookups whatever the
                    // runtime type is.
                    recObj = JSON.parseObject(JSON.toJSONString(recResult));
                }

                JSONArray wordsResultArr = recObj.getJSONArray("words_result");
                if (wordsResultArr == null || wordsResultArr.isEmpty()) {
                    continue;
                }

                for (int i = 0; i < wordsResultArr.size(); i++) {
                    JSONObject wordItem = wordsResultArr.getJSONObject(i);
                    if (wordItem == null) {
                        continue;
                    }

                    String words = wordItem.getString("words");
                    JSONObject location = wordItem.getJSONObject("location");
                    // An absent or empty positions array yields null, which later makes buildIndex
                    // fall back to the whole-line box.
                    List<Double> positions = parsePositionsArray(wordItem.getJSONArray("positions"));

                    // Lines with null or empty words are dropped because they can never contain a
                    // non-empty field text; a line with text but no location is kept and yields an
                    // Index without coordinates.
                    if (words != null && !words.isEmpty()) {
                        textLines.add(new OcrTextLine(pageNum, words, location, positions));
                    }
                }
            } catch (Exception e) {
                logger.warn("解析pageRecResult异常, pageNum:{}", pageNum, e);
            }
        }

        return textLines;
    }

    /**
     * 从 layoutData 解析所有 OCR 文本行
     */
    private static List<OcrTextLine> parseLayoutDataTextLines(List<DocTotalRecLayoutDataVO> layoutDataList) {
        List<OcrTextLine> textLines = new ArrayList<>();

        for (DocTotalRecLayoutDataVO layoutData : layoutDataList) {
            List<PicAndPdfTextLineVO> lines = layoutData.getTextLines();
            if (lines == null || lines.isEmpty()) {
                continue;
            }
            for (PicAndPdfTextLineVO line : lines) {
                String words = line.getWords();
                int pageNum = line.getPageNum();
                if (words == null || words.isEmpty()) {
                    continue;
                }
                // 将 LayoutLocation 转为 JSONObject 格式
                JSONObject location = convertLayoutLocationToJson(line.getLocation());
                textLines.add(new OcrTextLine(pageNum, words, location, line.getPosition()));
            }
        }

        return textLines;
    }

    /**
     * 将 LayoutLocation 转为 JSONObject 格式，与OCR的location结构一致
     */
    private static JSONObject convertLayoutLocationToJson(LayoutLocation loc) {
        // A null layout location stays null, which makes buildIndex leave wordsLocation unset for
        // hits on this line.
        if (loc == null) {
            return null;
        }
        JSONObject location = new JSONObject();
        location.put("left_bottom", coordinateToJson(loc.getLeft_bottom()));
        location.put("left_top", coordinateToJson(loc.getLeft_top()));
        location.put("right_bottom", coordinateToJson(loc.getRight_bottom()));
        location.put("right_top", coordinateToJson(loc.getRight_top()));
        return location;
    }

    /** 将 Coordinate 转为 JSONObject */
    private static JSONObject coordinateToJson(GeneralIEResult.Coordinate coord) {
        JSONObject obj = new JSONObject();
        if (coord != null) {
            obj.put("x", coord.getX());
            obj.put("y", coord.getY());
        } else {
            // A missing corner becomes (0, 0) rather than being omitted, so every converted
            // location carries all four keys.
            obj.put("x", 0);
            obj.put("y", 0);
        }
        return obj;
    }

    /**
     * 填充普通字段的位置信息
     */
    private static void enrichCommonFields(Map<String, List<GeneralIEResult.Dict>> llmInfo,
                                           List<OcrTextLine> ocrTextLines) {
        for (Map.Entry<String, List<GeneralIEResult.Dict>> entry : llmInfo.entrySet()) {
            List<GeneralIEResult.Dict> dictList = entry.getValue();
            // Null or empty value lists are skipped; null Dicts inside a list are handled by
            // enrichDict.
            if (dictList == null || dictList.isEmpty()) {
                continue;
            }
            for (GeneralIEResult.Dict dict : dictList) {
                enrichDict(dict, ocrTextLines);
            }
        }
    }

    /**
     * 填充表格字段的位置信息
     */
    private static void enrichTableFields(Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTableInfo,
                                          List<OcrTextLine> ocrTextLines) {
        for (Map.Entry<String, List<Map<String, GeneralIEResult.Dict>>> entry : llmTableInfo.entrySet()) {
            List<Map<String, GeneralIEResult.Dict>> rows = entry.getValue();
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            for (Map<String, GeneralIEResult.Dict> row : rows) {
                if (row == null || row.isEmpty()) {
                    continue;
                }
                // Every cell of every row is matched on its own text; row order and column keys
                // play no part in the lookup.
                for (GeneralIEResult.Dict dict : row.values()) {
                    enrichDict(dict, ocrTextLines);
                }
            }
        }
    }

    /**
     * 对单个Dict填充indexNew
     */
    private static void enrichDict(GeneralIEResult.Dict dict, List<OcrTextLine> ocrTextLines) {
        if (dict == null) {
            return;
        }

        String text = dict.getText();
        if (text == null || text.isEmpty()) {
            return;
        }

        // 已有indexNew则跳过
        if (dict.getIndexNew() != null && !dict.getIndexNew().isEmpty()) {
            // An existing non-empty indexNew is kept as is; an empty list counts as absent and
            // gets filled.
            return;
        }

        // 第一层：精确包含匹配
        List<MatchResult> matchResults = findExactContainMatch(text, ocrTextLines);

        // 第二层：降级归一化匹配
        if (matchResults.isEmpty()) {
            // The fallback runs only when no line contains the raw text at all, so a single raw
            // hit anywhere suppresses all whitespace-insensitive hits on other lines.
            matchResults = findNormalizedMatch(text, ocrTextLines);
        }

        // 填充indexNew
        if (!matchResults.isEmpty()) {
            List<GeneralIEResult.Index> indexNewList = new ArrayList<>();
            for (MatchResult matchResult : matchResults) {
                GeneralIEResult.Index index = buildIndex(matchResult);
                if (index != null) {
                    indexNewList.add(index);
                }
            }
            if (!indexNewList.isEmpty()) {
                dict.setIndexNew(indexNewList);
                // Confidence is set to 1.0 only when at least one Index was built; with no match,
                // both indexNew and confidence keep their prior values.
                dict.setConfidence(1.0f);
            }
        }
    }

    /**
     * 第一层：精确包含匹配
     * LLM text 包含在 OCR words 中（原始子串匹配）
     */
    private static List<MatchResult> findExactContainMatch(String text,
                                                            List<OcrTextLine> ocrTextLines) {
        List<MatchResult> results = new ArrayList<>();
        for (OcrTextLine line : ocrTextLines) {
            // indexOf returns only the first occurrence, so a text repeated within one line yields
            // a single hit for that line.
            int idx = line.words.indexOf(text);
            if (idx >= 0) {
                // The end is inclusive: text "BC" in words "ABCD" gives idx 1 and end 1 + 2 - 1 =
                // 2.
                results.add(new MatchResult(line, idx, idx + text.length() - 1));
            }
        }
        return results;
    }

    /**
     * 第二层：降级归一化匹配
     * 去除空白字符后再匹配，然后将位置映射回原始 words 索引
     */
    private static List<MatchResult> findNormalizedMatch(String text,
                                                          List<OcrTextLine> ocrTextLines) {
        String normalizedText = normalize(text);
        // Text made only of whitespace normalizes to empty and would match every line, so no hits
        // are returned instead.
        if (normalizedText.isEmpty()) {
            return Collections.emptyList();
        }

        List<MatchResult> results = new ArrayList<>();
        for (OcrTextLine line : ocrTextLines) {
            String normalizedWords = normalize(line.words);
            int normalizedIdx = normalizedWords.indexOf(normalizedText);
            if (normalizedIdx >= 0) {
                // 将归一化索引映射回原始 words 索引
                int[] normalizedToOriginal = buildNormalizedToOriginalMap(line.words);
                // Example: words "A B C", text "BC". The raw search fails. The normalized words
                // "ABC" give index 1 and the map [0, 2, 4], so start = map[1] = 2 and end = map[2]
                // = 4, an inclusive range that covers the inner space.
                int originalStart = normalizedToOriginal[normalizedIdx];
                int originalEnd = normalizedToOriginal[normalizedIdx + normalizedText.length() - 1];
                results.add(new MatchResult(line, originalStart, originalEnd));
            }
        }
        return results;
    }

    /**
     * 构建归一化索引到原始 words 索引的映射数组
     * normalizedToOriginal[i] = j 表示归一化后的第 i 个字符对应原始 words 的第 j 个字符
     */
    private static int[] buildNormalizedToOriginalMap(String original) {
        List<Integer> mapping = new ArrayList<>();
        for (int i = 0; i < original.length(); i++) {
            // Uses the same whitespace class as normalize, so the array length equals the
            // normalized string's length and every index found in the normalized words has an
            // entry.
            if (!String.valueOf(original.charAt(i)).matches("\\s")) {
                mapping.add(i);
            }
        }
        int[] result = new int[mapping.size()];
        for (int i = 0; i < mapping.size(); i++) {
            result[i] = mapping.get(i);
        }
        return result;
    }

    /**
     * 解析 positions JSONArray 为 List<Double>
     */
    private static List<Double> parsePositionsArray(JSONArray positionsArr) {
        if (positionsArr == null || positionsArr.isEmpty()) {
            // Returns null rather than an empty list; hasValidPositions treats both the same way.
            return null;
        }
        List<Double> positions = new ArrayList<>(positionsArr.size());
        for (int j = 0; j < positionsArr.size(); j++) {
            positions.add(positionsArr.getDoubleValue(j));
        }
        return positions;
    }

    /**
     * 去除所有空白字符
     */
    private static String normalize(String str) {
        if (str == null) {
            return "";
        }
        // Removes all whitespace, including inner spaces, not only leading and trailing ones.
        return str.replaceAll("\\s+", "");
    }

    /**
     * 根据 MatchResult 构建 Index 对象
     * 有 positions 数据时使用按比例精确坐标计算，无 positions 时使用整体坐标降级
     *
     * @param matchResult 匹配结果
     * @return Index 对象
     */
    private static GeneralIEResult.Index buildIndex(MatchResult matchResult) {
        OcrTextLine ocrLine = matchResult.ocrLine;

        GeneralIEResult.Index index = new GeneralIEResult.Index();
        index.setPageNum(ocrLine.pageNum);
        // words holds the whole OCR line, not just the matched substring; the matched part is
        // expressed only through the coordinates.
        index.setWords(ocrLine.words);

        if (ocrLine.location != null) {
            GeneralIEResult.WordsLocation wordsLocation;
            // The precise path needs start and end to fall inside positions; a line with fewer
            // ratios than matched characters falls back to the whole-line box.
            if (hasValidPositions(ocrLine, matchResult)) {
                // 有 positions 数据，按比例计算精确坐标
                wordsLocation = computePreciseLocation(ocrLine, matchResult.startIndex, matchResult.endIndex);
            } else {
                // 无 positions 数据，降级使用整体坐标
                wordsLocation = convertLocation(ocrLine.location);
            }
            index.setWordsLocation(wordsLocation);
        }

        return index;
    }

    /**
     * 检查是否有有效的 positions 数据可用于精确坐标计算
     */
    private static boolean hasValidPositions(OcrTextLine ocrLine, MatchResult matchResult) {
        // endIndex is checked only against positions.size(); whether the ratio at endIndex + 1
        // exists is decided inside computePreciseLocation.
        return ocrLine.positions != null
                && !ocrLine.positions.isEmpty()
                && matchResult.startIndex >= 0
                && matchResult.startIndex < ocrLine.positions.size()
                && matchResult.endIndex < ocrLine.positions.size();
    }

    /**
     * 根据 positions 数组按比例计算精确的子区域坐标
     * <p>
     * 核心逻辑（按比例将 location 拆分）：
     * <ul>
     *   <li>位置比例来源：positions 数组，开始位置 = positions[startIndex]，结束位置 = positions[endIndex+1]（无 endIndex+1 时为 1.0）</li>
     *   <li>四个角的坐标计算：
     *       <pre>
     *       newLeftBottom.x  = leftBottom.x  + (right_bottom.x - leftBottom.x)   * positions[startIndex]
     *       newRightBottom.x = leftBottom.x  + (right_bottom.x - leftBottom.x)   * positions[endIndex+1]
     *       newLeftTop.x     = left_top.x    + (right_top.x    - left_top.x)      * positions[startIndex]
     *       newRightTop.x    = left_top.x    + (right_top.x    - left_top.x)      * positions[endIndex+1]
     *       </pre>
     *   </li>
     *   <li>y 坐标直接用原始值：newLeftBottom.y = leftBottom.y, newLeftTop.y = left_top.y,
     *       newRightBottom.y = right_bottom.y, newRightTop.y = right_top.y</li>
     * </ul>
     * </p>
     *
     * @param ocrLine    OCR文本行
     * @param startIndex 匹配起始字符索引（基于原始 words 的 charAt）
     * @param endIndex   匹配结束字符索引（基于原始 words 的 charAt，闭区间）
     * @return 计算后的子区域坐标
     */
    private static GeneralIEResult.WordsLocation computePreciseLocation(OcrTextLine ocrLine,
                                                                         int startIndex,
                                                                         int endIndex) {
        JSONObject location = ocrLine.location;
        List<Double> positions = ocrLine.positions;

        // 解析原始坐标
        JSONObject leftBottomObj = location.getJSONObject("left_bottom");
        JSONObject leftTopObj = location.getJSONObject("left_top");
        JSONObject rightBottomObj = location.getJSONObject("right_bottom");
        JSONObject rightTopObj = location.getJSONObject("right_top");

        // Corners missing from the location count as 0. x values are read as doubles so fractions
        // survive the interpolation, while y values are read as ints and passed through unchanged.
        double lbX = leftBottomObj != null ? leftBottomObj.getDoubleValue("x") : 0;
        int lbY = leftBottomObj != null ? leftBottomObj.getIntValue("y") : 0;
        double ltX = leftTopObj != null ? leftTopObj.getDoubleValue("x") : 0;
        int ltY = leftTopObj != null ? leftTopObj.getIntValue("y") : 0;
        double rbX = rightBottomObj != null ? rightBottomObj.getDoubleValue("x") : 0;
        int rbY = rightBottomObj != null ? rightBottomObj.getIntValue("y") : 0;
        double rtX = rightTopObj != null ? rightTopObj.getDoubleValue("x") : 0;
        int rtY = rightTopObj != null ? rightTopObj.getIntValue("y") : 0;

        // 底边和顶边的宽度
        double bottomWidth = rbX - lbX;
        double topWidth = rtX - ltX;

        // 根据 positions 计算比例：开始位置 = positions[startIndex]，结束位置 = positions[endIndex+1]
        double startPercent = positions.get(startIndex);
        // The ratio of the character after the match marks the match's right edge; when the match
        // ends on the last character there is no next ratio, so the line's right edge, 1.0, is
        // used.
        double endPercent = (endIndex + 1 < positions.size()) ? positions.get(endIndex + 1) : 1.0;

        // 计算四个角的新坐标（按比例插值）
        int newLbX = (int) Math.round(lbX + startPercent * bottomWidth);
        int newLtX = (int) Math.round(ltX + startPercent * topWidth);
        // Example: positions [0.0, 0.25, 0.5, 0.75] for "ABCD", match "BC" (start 1, end 2), lbX
        // 100, rbX 300. startPercent is 0.25 and endPercent is positions[3] = 0.75; with width
        // 200, left x = 150 and right x = 250. Both right corners measure from the left edge, not
        // the right.
        int newRbX = (int) Math.round(lbX + endPercent * bottomWidth);
        int newRtX = (int) Math.round(ltX + endPercent * topWidth);

        // y 坐标直接沿用原始值
        GeneralIEResult.WordsLocation wordsLocation = new GeneralIEResult.WordsLocation();
        // Each corner keeps its own original y, and x is interpolated along the top and bottom
        // edges separately, so a tilted line box keeps its tilt while only its horizontal span
        // shrinks.
        wordsLocation.setLeftBottom(new GeneralIEResult.Coordinate(newLbX, lbY));
        wordsLocation.setLeftTop(new GeneralIEResult.Coordinate(newLtX, ltY));
        wordsLocation.setRightBottom(new GeneralIEResult.Coordinate(newRbX, rbY));
        wordsLocation.setRightTop(new GeneralIEResult.Coordinate(newRtX, rtY));

        return wordsLocation;
    }

    /**
     * 将OCR的location转换为WordsLocation（降级模式，无 positions 数据时使用）
     */
    private static GeneralIEResult.WordsLocation convertLocation(JSONObject location) {
        GeneralIEResult.WordsLocation wordsLocation = new GeneralIEResult.WordsLocation();
        // Used when positions cannot cover the match, so the Index points at the full OCR line
        // box.
        wordsLocation.setLeftBottom(parseCoordinate(location, "left_bottom"));
        wordsLocation.setLeftTop(parseCoordinate(location, "left_top"));
        wordsLocation.setRightBottom(parseCoordinate(location, "right_bottom"));
        wordsLocation.setRightTop(parseCoordinate(location, "right_top"));
        return wordsLocation;
    }

    /**
     * 解析坐标点
     */
    private static GeneralIEResult.Coordinate parseCoordinate(JSONObject location, String key) {
        JSONObject coordObj = location.getJSONObject(key);
        if (coordObj != null) {
            return new GeneralIEResult.Coordinate(
                    coordObj.getIntValue("x"),
                    coordObj.getIntValue("y")
            );
        }
        // A missing corner key gives (0, 0), the same default computePreciseLocation uses for
        // absent corners.
        return new GeneralIEResult.Coordinate(0, 0);
    }
}
