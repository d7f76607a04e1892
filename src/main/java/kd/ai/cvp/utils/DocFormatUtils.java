/*
 * Cleans text extracted from a document, one line at a time. It drops lines that are only a page
 * number such as "3/10", drops lines starting with the fixed template, and collapses runs of blank
 * lines to one. Short table-of-contents-like lines are buffered and kept only when a run of them
 * is short. The private helpers classify each line, and trimInline strips spaces, ideographic
 * spaces and carriage returns before comparisons.
 */
package kd.ai.cvp.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;

public class DocFormatUtils {
    /**
     * matches() is applied to the whole trimmed line, so "12/30" is a page number but "page 12/30"
     * is not.
     */
    private final static Pattern pageNumberPattern = Pattern.compile("\\d+/\\d+");
    private final static String pageTemplate = "③秘密信息 严禁泄露";

    public static String documentClear(String doc) {
        final int dirDeleteNum = 5;
        final List<String> lines = new ArrayList<>(64);
        // Holds the current run of directory-like lines. A run of at most dirDeleteNum (5) lines
        // is kept, and a longer run is discarded.
        List<String> dir = new ArrayList<>(dirDeleteNum + 7); // 目录行缓冲，避免只是少数部分命中目录规则时，就直接删除，而没有观察后面的。
        // 按行进行逐一判断，页码，页码模板，目录行这三部分不要

        // 防止连续换行过长
        int blankLineCount = 0;

        // split drops trailing empty strings, and any '\r' left by CRLF input stays on each line
        // for the helpers to handle.
        for (String line : doc.split("\n")) {
            if (StringUtils.isBlank(line)) {
                // The first blank line of a run passes on and is kept; the second and later ones
                // are skipped. A blank line also counts as a directory entry, so it is buffered
                // into dir.
                if (++blankLineCount >= 2) {
                    continue;
                }
            } else {
                blankLineCount = 0;
            }

            // Page-number and page-template lines are dropped. Directory-like lines are held in dir
            // rather than dropped. Whether they are kept is decided when a normal line ends the run.
            if (isPageNumber(line) || isPageTemplate(line, pageTemplate)) {
                continue;
            } else if (isDirectoryEntry(line)) {
                dir.add(line);
            } else {
                if (!dir.isEmpty()) {
                    // 目录数少，需要记录目录行。
                    if (dir.size() <= dirDeleteNum) {
                        lines.addAll(dir);
                        dir.clear();
                    }
                    // 目录记录，就不要 页眉模板了
                    if (isPageTemplate(line, pageTemplate)) {
                        continue;
                    }
                    // Reached with a run longer than five lines that was not flushed above, so the
                    // whole run is dropped. For example, six lines "第一章" to "第六章" followed by body
                    // text leave only the body text.
                    dir.clear();
                }
                lines.add(line);
            }
        }

        // 目录记录
        if (!dir.isEmpty()) {
            // A directory run at the end of the text is subject to the same five-line rule.
            if (dir.size() <= dirDeleteNum) {
                lines.addAll(dir);
            }
        }


        //合并字符串，效率高些
        StringBuilder ret = new StringBuilder(doc.length());
        for (Object line : lines) {
            // Every kept line gets a trailing '\n', so non-empty output always ends with a
            // newline. If no line is kept, the result is "".
            ret.append(line).append('\n');
        }
        return ret.toString();
    }

    /** 页码范畴 */
    private static boolean isPageNumber(String line) {
        return pageNumberPattern.matcher(trimInline(line)).matches();
    }

    /**
     * 目录范畴
     *
     * @param line 匹配一行
     */
    private static boolean isDirectoryEntry(String line) {
        // Only short lines (under 18 characters) with none of these full-width punctuation marks
        // can be directory entries.
        if (line.length() < 18 && line.indexOf('，') == -1 && line.indexOf('。') == -1 && line.indexOf('；') == -1 && line.indexOf('？') == -1 && line.indexOf('、') == -1) {
            // Example: "第三章 总则" becomes "三章 总则" after the replacements and trim, so it matches the
            // prefix "三". An empty line also returns true.
            line = line.replace('第', ' ').replace('(', ' ').replace('（', ' ').replace("\u3000", "").trim();
            boolean ret = line.isEmpty() || line.equals("\r") ||
                    line.startsWith("一") || line.startsWith("二") || line.startsWith("三")
                    || line.startsWith("四") || line.startsWith("五") || line.startsWith("六")
                    || line.startsWith("七") || line.startsWith("八") || line.startsWith("九")
                    || line.startsWith("十") || line.startsWith("目录")
                    || line.startsWith("附录") || line.startsWith("附则");
            if (!ret) {
                // Catches headings with inner spacing. For example, "目 录" fails the first check
                // but becomes "目录" here.
                line = trimInline(line);
                return line.startsWith("目录")
                        || line.startsWith("附录") || line.startsWith("附则");
            }
            return ret;
        }
        return false;
    }

    private static boolean isPageTemplate(String line, String... pageTemplates) {
        // Only leading and trailing whitespace is trimmed before the prefix test, so spacing
        // inside the template must match exactly.
        line = line.trim();
        for (String t : pageTemplates) {
            if (line.startsWith(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes ASCII spaces, ideographic spaces (U+3000) and '\r' anywhere in the line, while tabs
     * are kept. For example, " 12 / 30\r" becomes "12/30".
     */
    private static String trimInline(String line) {
        StringBuilder result = new StringBuilder(line.length());
        for (char ch : line.toCharArray()) {
            switch (ch) {
                case ' ':
                case '\u3000':
                case '\r':
                    continue;
                default:
                    result.append(ch);
            }
        }
        return result.toString();
    }
}
