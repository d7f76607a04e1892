/*
 * Deletes marked regions from a Word .docx held in memory and returns the edited bytes.
 * removeContentWithMarkerPairs loads the document with Apache POI and, for each MarkerPair in list
 * order, keeps calling processAllMarkerPairsOfType until a pass reports nothing to do. Each pass
 * locates every start marker, pairs it with the first end marker after it, and hands the pairs to
 * processSingleMarkerPair from last to first. Positions are a paragraph index into getParagraphs
 * plus a char offset into the text that getFullParagraphText builds from the runs.
 * removeCharsInSingleParagraph trims runs in place, so runs outside a cut keep their formatting. A
 * pair with no end marker deletes from its start marker to the end of the body.
 */
package kd.ai.cvp.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

/**
 * Holds no state besides the logger; every method works only on the document passed in.
 */
public class PoiWordUtils {
    private static Log logger = LogFactory.getLog(PoiWordUtils.class);

    public PoiWordUtils() {
    }

    /**
     * Requires a non-empty pair list, otherwise throws KDBizException before the bytes are read.
     * Pairs act one after another on the same document, so a later pair sees the text left by
     * earlier ones. Other exceptions pass through once the streams and document are closed.
     */
    public static byte[] removeContentWithMarkerPairs(byte[] sourceBytes, List<MarkerPair> markerPairs) {
        if (markerPairs != null && !markerPairs.isEmpty()) {
            try {
                // The nested try blocks close the output stream, then the document, then the input
                // stream, in reverse order of opening, attaching close failures as suppressed
                // errors when processing already failed.
                ByteArrayInputStream input = new ByteArrayInputStream(sourceBytes);
                Throwable inputError = null;

                byte[] result;
                try {
                    XWPFDocument document = new XWPFDocument(input);
                    Throwable documentError = null;

                    try {
                        Iterator pairIterator = markerPairs.iterator();

                        // The loop is left only through the return below, after every pair has
                        // been handled.
                        while(true) {
                            if (!pairIterator.hasNext()) {
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                Throwable outError = null;

                                try {
                                    // The document is serialized while still open and is closed
                                    // only after the bytes are taken.
                                    document.write(out);
                                    result = out.toByteArray();
                                } catch (Throwable writeError) {
                                    outError = writeError;
                                    throw writeError;
                                } finally {
                                    if (out != null) {
                                        if (outError != null) {
                                            try {
                                                out.close();
                                            } catch (Throwable closeError) {
                                                outError.addSuppressed(closeError);
                                            }
                                        } else {
                                            out.close();
                                        }
                                    }

                                }

                                return result;
                            }

                            MarkerPair pair = (MarkerPair)pairIterator.next();
                            logger.info("开始处理标记对: " + pair.startMarker + " -> " + pair.endMarker);

                            // A pass can leave pairs undone, such as ones skipped for overlapping
                            // the next pair, so passes repeat and the next one finds them again
                            // with fresh positions.
                            boolean hasProcessed;
                            do {
                                hasProcessed = processAllMarkerPairsOfType(document, pair);
                            } while(hasProcessed);

                            logger.info("完成标记对处理: " + pair.startMarker + " -> " + pair.endMarker);
                        }
                    } catch (Throwable processError) {
                        documentError = processError;
                        throw processError;
                    } finally {
                        if (document != null) {
                            if (documentError != null) {
                                try {
                                    document.close();
                                } catch (Throwable closeError) {
                                    documentError.addSuppressed(closeError);
                                }
                            } else {
                                document.close();
                            }
                        }

                    }
                } catch (Throwable readError) {
                    inputError = readError;
                    throw readError;
                } finally {
                    if (input != null) {
                        if (inputError != null) {
                            try {
                                input.close();
                            } catch (Throwable closeError) {
                                inputError.addSuppressed(closeError);
                            }
                        } else {
                            input.close();
                        }
                    }

                }
            } catch (IOException e) {
                // Every IOException from loading, writing or closing maps to error code 40002.
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("文件获取异常,请检查文件是否存在。", "PoiWordUtils_3", "ai-cvp-common", new Object[0])), new Object[0]);
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("标记对列表不能为空", "PoiWordUtils_4", "ai-cvp-common", new Object[0]));
        }
    }

    /**
     * Runs one pass for a single marker pair and tells the caller whether to search again. Returns
     * false when no start marker exists or, with an end marker set, when no start has an end after
     * it.
     */
    private static boolean processAllMarkerPairsOfType(XWPFDocument document, MarkerPair pair) {
        List<MarkerPosition> allStartPositions = findAllMarkerPositions(document, pair.startMarker);
        logger.info("找到 " + allStartPositions.size() + " 个起始标记: " + pair.startMarker);
        if (allStartPositions.isEmpty()) {
            return false;
        } else {
            List<MarkerPairWithPosition> validMarkerPairs = new ArrayList();
            Iterator startIterator = allStartPositions.iterator();
            // End of the last accepted pair, used only to skip a start found at that same
            // position.
            MarkerPosition lastEnd = null;

            while(true) {
                while(startIterator.hasNext()) {
                    MarkerPosition startPos = (MarkerPosition)startIterator.next();
                    // A marker that ended the previous pair (equal markers) does not start another.
                    if (lastEnd != null && lastEnd.paragraphIndex == startPos.paragraphIndex && lastEnd.charIndex == startPos.charIndex) {
                        continue;
                    }
                    MarkerPosition endPos = null;
                    // A null or empty end marker means deleting to the end of the document, so
                    // every start is accepted with no end.
                    if (pair.endMarker != null && !pair.endMarker.isEmpty()) {
                        // The end marker is looked for after the start marker, so a pair of
                        // equal markers does not end at itself.
                        endPos = findMarkerPosition(document, pair.endMarker, new MarkerPosition(startPos.paragraphIndex, startPos.charIndex + pair.startMarker.length()));
                        // A start with no end after it is left alone in this pass.
                        if (endPos != null) {
                            logger.info(String.format("找到结束标记:%1$s，位置 段落:%2$s 字符索引:%3$s", pair.endMarker, endPos.paragraphIndex, endPos.charIndex));
                            validMarkerPairs.add(new MarkerPairWithPosition(pair, startPos, endPos));
                            lastEnd = endPos;
                        } else {
                            logger.info("未找到结束标记: " + pair.endMarker + " 对应起始标记位置: " + startPos.paragraphIndex + ":" + startPos.charIndex);
                        }
                    } else {
                        validMarkerPairs.add(new MarkerPairWithPosition(pair, startPos, (MarkerPosition)null));
                    }
                }

                if (validMarkerPairs.isEmpty()) {
                    return false;
                }

                // The key packs paragraph and char index into one int, for example paragraph 3,
                // char 12 gives 3000012; it keeps document order while each char index stays below
                // 1000000.
                validMarkerPairs.sort(Comparator.comparingInt((p) -> {
                    return p.startPos.paragraphIndex * 1000000 + p.startPos.charIndex;
                }));

                // Walking from the last pair to the first means removing text or paragraphs for
                // one pair leaves the stored indices of every earlier pair pointing at the same
                // content.
                for(int i = validMarkerPairs.size() - 1; i >= 0; --i) {
                    MarkerPairWithPosition currentPair = validMarkerPairs.get(i);
                    // A pair whose end lies at or after the next pair's start shares that
                    // end, and its stored end is stale once that pair is removed; the next
                    // pass looks for its end again.
                    MarkerPosition nextStart = i < validMarkerPairs.size() - 1 ? validMarkerPairs.get(i + 1).startPos : null;
                    // Example: starts '{' at chars 2 and 5 in one paragraph both find '}' at char
                    // 8; the pair at 5 is removed and the one at 2 is skipped until the next pass.
                    if (currentPair.endPos != null && nextStart != null && currentPair.endPos.paragraphIndex * 1000000
                            + currentPair.endPos.charIndex >= nextStart.paragraphIndex * 1000000 + nextStart.charIndex) {
                        continue;
                    }
                    logger.info(String.format("处理标记:%1$s，位置 段落:%2$s", currentPair.markerPair.startMarker, currentPair.startPos.paragraphIndex));
                    processSingleMarkerPair(document, currentPair);
                }

                // True makes the caller search again, since removals can expose pairs that were
                // skipped in this pass.
                return true;
            }
        }
    }

    /**
     * Works from positions taken before this pass changed anything, so it rechecks that the
     * paragraphs still exist and that the start marker still occurs at or after its offset,
     * logging and returning without change otherwise.
     */
    private static void processSingleMarkerPair(XWPFDocument document, MarkerPairWithPosition pair) {
        int startParaIndex = pair.startPos.paragraphIndex;
        int startCharIndex = pair.startPos.charIndex;
        String startMarker = pair.markerPair.startMarker;
        String endMarker = pair.markerPair.endMarker;
        int startMarkerLength = startMarker.length();
        int endMarkerLength = endMarker != null ? endMarker.length() : 0;
        if (startParaIndex >= document.getParagraphs().size()) {
            logger.info("标记段落已被删除，跳过处理");
        } else {
            XWPFParagraph startPara = document.getParagraphs().get(startParaIndex);
            if (startPara == null) {
                logger.info("标记段落为空，跳过处理");
            } else {
                // Taken before any edit; the prefix and the check that follows both rely on this
                // original text.
                String startParaFullText = getFullParagraphText(startPara);
                boolean isNoEndMarker = endMarker == null || endMarker.isEmpty();
                int deletedCount;
                int i;
                XWPFParagraph para;
                int pos;
                if (isNoEndMarker) {
                    if (startParaFullText.indexOf(startMarker, startCharIndex) == -1) {
                        logger.info("标记内容已被删除，跳过处理");
                        return;
                    }

                    // Prefix is everything before the start marker; with text 'Total: #CUT# rest'
                    // and the start at 7 it is 'Total: '.
                    String prefixContent = startParaFullText.substring(0, startCharIndex);
                    logger.info("保留起始标记前内容: " + prefixContent.substring(0, Math.min(20, prefixContent.length())) + "...");
                    // Integer.MAX_VALUE as the end removes from the marker to the end of the
                    // paragraph.
                    removeCharsInSingleParagraph(startPara, startCharIndex, Integer.MAX_VALUE);
                    String updatedText = getFullParagraphText(startPara);
                    // If the run edit did not leave the prefix, the paragraph is rebuilt as one
                    // new run holding the prefix, which drops the formatting of the removed runs.
                    if (!updatedText.startsWith(prefixContent)) {
                        logger.info("警告：起始标记前内容可能丢失，尝试恢复");

                        while(!startPara.getRuns().isEmpty()) {
                            startPara.removeRun(0);
                        }

                        appendTextToParagraph(startPara, prefixContent);
                    }

                    deletedCount = 0;

                    // Removes every later paragraph, last first, so the indices still to be
                    // visited do not shift; the size check guards against a list that shrank. The
                    // body position from getPosOfParagraph is used when found, else the paragraph
                    // index itself.
                    for(i = document.getParagraphs().size() - 1; i > startParaIndex; --i) {
                        if (i < document.getParagraphs().size()) {
                            para = document.getParagraphs().get(i);
                            pos = document.getPosOfParagraph(para);
                            if (pos != -1) {
                                document.removeBodyElement(pos);
                                ++deletedCount;
                            } else {
                                document.removeBodyElement(i);
                                ++deletedCount;
                            }
                        }
                    }

                    // Then drops every body element still after the start paragraph, such as
                    // tables, which getParagraphs does not list.
                    pos = document.getPosOfParagraph(startPara);
                    while(pos != -1 && document.getBodyElements().size() > pos + 1) {
                        document.removeBodyElement(pos + 1);
                        ++deletedCount;
                    }

                    logger.info("已删除起始标记（含）及后续所有内容，保留起始标记前内容");
                } else {
                    MarkerPosition endPos = pair.endPos;
                    if (endPos == null) {
                        logger.info("未找到结束标记，跳过处理");
                        return;
                    }

                    if (endPos.paragraphIndex >= document.getParagraphs().size()) {
                        logger.info("结束标记段落已被删除，跳过处理");
                        return;
                    }

                    int endParaIndex = endPos.paragraphIndex;
                    // Exclusive end of the end marker; with end marker '}}' at char 10 it is 12.
                    int endCharIndex = endPos.charIndex + endMarkerLength;
                    // Proceeds only when the end lies in a later paragraph, or in the same
                    // paragraph past the end of the start marker. Example: start '{{' at 4 and end
                    // '}}' at 4 give 6, which is not above 6, so nothing is removed.
                    if (endParaIndex >= startParaIndex && (endParaIndex != startParaIndex || endCharIndex > startCharIndex + startMarkerLength)) {
                        if (startParaFullText.indexOf(startMarker, startCharIndex) == -1) {
                            logger.info("起始标记不存在，跳过处理");
                            return;
                        }

                        String prefixContent = startParaFullText.substring(0, startCharIndex);
                        logger.info("保留起始标记前内容: " + prefixContent.substring(0, Math.min(20, prefixContent.length())) + "...");
                        XWPFParagraph endPara = document.getParagraphs().get(endParaIndex);
                        String endParaFullText = getFullParagraphText(endPara);
                        String suffixContent = null;
                        // Suffix is the text after the end marker; it stays null only when the end
                        // paragraph is now shorter than endCharIndex.
                        if (endCharIndex <= endParaFullText.length()) {
                            suffixContent = endParaFullText.substring(endCharIndex);
                            logger.info("保留结束标记后内容: " + suffixContent.substring(0, Math.min(20, suffixContent.length())) + "...");
                        }

                        String updatedStartText;
                        String expectedText;
                        if (startParaIndex == endParaIndex) {
                            // Within one paragraph, characters from the start marker through the
                            // end marker are cut and the result must equal prefix plus suffix,
                            // else it is rebuilt as one run.
                            removeCharsInSingleParagraph(startPara, startCharIndex, endCharIndex);
                            updatedStartText = getFullParagraphText(startPara);
                            expectedText = prefixContent + (suffixContent != null ? suffixContent : "");
                            if (!updatedStartText.equals(expectedText)) {
                                logger.info("警告：内容可能丢失，尝试恢复");

                                while(!startPara.getRuns().isEmpty()) {
                                    startPara.removeRun(0);
                                }

                                appendTextToParagraph(startPara, expectedText);
                            }
                        } else {
                            // Across paragraphs the start and end paragraphs stay separate: the
                            // start one keeps only the prefix and the end one only the suffix;
                            // they are not merged.
                            removeCharsInSingleParagraph(startPara, startCharIndex, Integer.MAX_VALUE);
                            updatedStartText = getFullParagraphText(startPara);
                            if (!updatedStartText.startsWith(prefixContent)) {
                                logger.info("警告：起始标记前内容可能丢失，尝试恢复");

                                while(!startPara.getRuns().isEmpty()) {
                                    startPara.removeRun(0);
                                }

                                appendTextToParagraph(startPara, prefixContent);
                            }

                            // Deletes the paragraphs strictly between start and end, last first,
                            // by their body position.
                            for(i = endParaIndex - 1; i > startParaIndex; --i) {
                                if (i < document.getParagraphs().size()) {
                                    para = document.getParagraphs().get(i);
                                    pos = document.getPosOfParagraph(para);
                                    if (pos != -1) {
                                        document.removeBodyElement(pos);
                                    }
                                }
                            }

                            // Removes the remaining body elements between the two paragraphs, such
                            // as tables, by position until the end paragraph sits right after the
                            // start one.
                            pos = document.getPosOfParagraph(startPara);
                            while(pos != -1 && document.getPosOfParagraph(endPara) > pos + 1) {
                                document.removeBodyElement(pos + 1);
                            }

                            // After the deletions the end paragraph is expected at startParaIndex
                            // + 1; its first endCharIndex characters, up to and including the end
                            // marker, are removed.
                            if (startParaIndex + 1 < document.getParagraphs().size()) {
                                XWPFParagraph currentEndPara = document.getParagraphs().get(startParaIndex + 1);
                                removeCharsInSingleParagraph(currentEndPara, 0, endCharIndex);
                                expectedText = getFullParagraphText(currentEndPara);
                                // With a null suffix the result is not checked or rebuilt.
                                if (suffixContent != null && !expectedText.equals(suffixContent)) {
                                    logger.info("警告：结束标记后内容可能丢失，尝试恢复");

                                    while(!currentEndPara.getRuns().isEmpty()) {
                                        currentEndPara.removeRun(0);
                                    }

                                    appendTextToParagraph(currentEndPara, suffixContent);
                                }
                            }
                        }

                        logger.info("已删除起始标记、结束标记及中间内容，保留前后内容");
                    } else {
                        logger.info("结束标记在起始标记之前或内部，跳过处理");
                    }
                }

            }
        }
    }

    /**
     * Appends the text as a new run with default formatting; null or empty text adds nothing, so a
     * rebuild with an empty prefix leaves the paragraph with no runs.
     */
    private static void appendTextToParagraph(XWPFParagraph paragraph, String text) {
        if (text != null && !text.isEmpty()) {
            XWPFRun run = paragraph.createRun();
            run.setText(text, 0);
        }
    }

    /**
     * Collects matches in document order by resuming each search just past the previous match, so
     * matches never overlap: marker 'aa' in 'aaaa' gives offsets 0 and 2 only.
     */
    private static List<MarkerPosition> findAllMarkerPositions(XWPFDocument document, String marker) {
        List<MarkerPosition> positions = new ArrayList();
        MarkerPosition lastFound = null;

        do {
            lastFound = findMarkerPosition(document, marker, lastFound);
            if (lastFound != null) {
                positions.add(lastFound);
                lastFound = new MarkerPosition(lastFound.paragraphIndex, lastFound.charIndex + marker.length());
            }
        } while(lastFound != null);

        return positions;
    }

    /**
     * Returns the first match at or after startAfter: the rest of its paragraph from its char
     * offset, then each later paragraph from offset 0; null startAfter searches from the top. Each
     * paragraph is searched on its own, so a marker broken across paragraphs is never found, while
     * one split across runs is.
     */
    private static MarkerPosition findMarkerPosition(XWPFDocument document, String marker, MarkerPosition startAfter) {
        int startParaIdx = startAfter != null ? startAfter.paragraphIndex : 0;
        // startParaIdx comes from startAfter, so whenever startAfter is set the paragraph test
        // holds and its char offset is used.
        int startCharIdx = startAfter != null && startAfter.paragraphIndex == startParaIdx ? startAfter.charIndex : 0;

        for(int paraIdx = startParaIdx; paraIdx < document.getParagraphs().size(); ++paraIdx) {
            XWPFParagraph paragraph = document.getParagraphs().get(paraIdx);
            String fullText = getFullParagraphText(paragraph);
            int startSearchIdx = paraIdx == startParaIdx ? startCharIdx : 0;
            int markerIdx = fullText.indexOf(marker, startSearchIdx);
            if (markerIdx != -1) {
                return new MarkerPosition(paraIdx, markerIdx);
            }
        }

        return null;
    }

    /**
     * Joins only the first text element of each run, skipping runs with none; every char offset in
     * this class indexes into this string.
     */
    private static String getFullParagraphText(XWPFParagraph paragraph) {
        StringBuilder text = new StringBuilder();
        Iterator runIterator = paragraph.getRuns().iterator();

        while(runIterator.hasNext()) {
            XWPFRun run = (XWPFRun)runIterator.next();
            String runText = run.getText(0);
            if (runText != null) {
                text.append(runText);
            }
        }

        return text.toString();
    }

    /**
     * Removes the characters in [startCharIndex, endCharIndex) by trimming or removing runs,
     * leaving runs outside the range untouched. Example: runs 'ab', 'cdef', 'gh' with range [3, 7)
     * become 'ab', 'c', 'h', so 'abcdefgh' reads 'abch'.
     */
    private static void removeCharsInSingleParagraph(XWPFParagraph paragraph, int startCharIndex, int endCharIndex) {
        if (startCharIndex >= endCharIndex) {
            return;
        }

        // currentCharIndex is the offset of the current run in the original paragraph text
        int currentCharIndex = 0;
        int runIndex = 0;

        // The run list is read again each time because removeRun shrinks it.
        while(runIndex < paragraph.getRuns().size()) {
            XWPFRun run = paragraph.getRuns().get(runIndex);
            String runText = run.getText(0);
            if (runText != null && !runText.isEmpty()) {
                int runLength = runText.length();
                int runEndIndex = currentCharIndex + runLength;
                // The run lies wholly inside the range: remove it and keep runIndex, since the
                // next run has moved into this slot.
                if (currentCharIndex >= startCharIndex && runEndIndex <= endCharIndex) {
                    paragraph.removeRun(runIndex);
                    currentCharIndex += runLength;
                } else if (currentCharIndex < startCharIndex && runEndIndex > startCharIndex && runEndIndex <= endCharIndex) {
                    String newText = runText.substring(0, startCharIndex - currentCharIndex);
                    run.setText(newText, 0);
                    currentCharIndex += runLength;
                    ++runIndex;
                } else if (currentCharIndex >= startCharIndex && currentCharIndex < endCharIndex && runEndIndex > endCharIndex) {
                    String newText = runText.substring(endCharIndex - currentCharIndex);
                    run.setText(newText, 0);
                    currentCharIndex += newText.length();
                    ++runIndex;
                    break;
                } else if (currentCharIndex < startCharIndex && runEndIndex > endCharIndex) {
                    String prefix = runText.substring(0, startCharIndex - currentCharIndex);
                    String suffix = runText.substring(endCharIndex - currentCharIndex);
                    run.setText(prefix + suffix, 0);
                    currentCharIndex += prefix.length() + suffix.length();
                    ++runIndex;
                    break;
                } else {
                    // The run ends at or before the range start: step over it.
                    if (runEndIndex <= startCharIndex) {
                        currentCharIndex += runLength;
                        ++runIndex;
                        continue;
                    }

                    // The run starts at or after the range end: nothing is left to remove.
                    if (currentCharIndex >= endCharIndex) {
                        break;
                    }
                }
            } else {
                // Runs with no text take up no offset and are skipped.
                ++runIndex;
            }
        }

    }

    /**
     * One accepted match: the pair with its located start, and endPos null when the pair has no
     * end marker.
     */
    private static class MarkerPairWithPosition {
        MarkerPair markerPair;
        PoiWordUtils.MarkerPosition startPos;
        PoiWordUtils.MarkerPosition endPos;

        MarkerPairWithPosition(MarkerPair pair, MarkerPosition startPos, MarkerPosition endPos) {
            this.markerPair = pair;
            this.startPos = startPos;
            this.endPos = endPos;
        }
    }

    /**
     * paragraphIndex indexes document.getParagraphs(); charIndex is an offset into
     * getFullParagraphText of that paragraph.
     */
    private static class MarkerPosition {
        int paragraphIndex;
        int charIndex;

        MarkerPosition(int paraIndex, int charIndex) {
            this.paragraphIndex = paraIndex;
            this.charIndex = charIndex;
        }
    }

    /**
     * Input to removeContentWithMarkerPairs: a start marker and an optional end marker; a null or
     * empty end marker makes each start marker delete everything from itself to the end of the
     * document.
     */
    public static class MarkerPair {
        String startMarker;
        String endMarker;

        public MarkerPair(String startMarker, String endMarker) {
            this.startMarker = startMarker;
            this.endMarker = endMarker;
        }

        /**
         * Same as passing a null end marker.
         */
        public MarkerPair(String startMarker) {
            this.startMarker = startMarker;
            this.endMarker = null;
        }

        public String getEndMarker() {
            return this.endMarker;
        }

        public void setEndMarker(String endMarker) {
            this.endMarker = endMarker;
        }

        public String getStartMarker() {
            return this.startMarker;
        }

        public void setStartMarker(String startMarker) {
            this.startMarker = startMarker;
        }
    }
}
