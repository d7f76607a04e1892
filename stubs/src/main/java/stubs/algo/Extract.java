/*
 * Algorithm server stand-in: the plain extraction and classification it does on document text.
 * Fields are "name: value" (or "name：value") lines; tables are the document's own tables and runs of
 * "| a | b |" lines; classification counts which of a class's keywords the text contains.
 */
package stubs.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class Extract {
    private static final Pattern PAIR = Pattern.compile("^\\s*([^:：|{}]{1,40}?)\\s*[:：]\\s*([^{\\s].*?)\\s*$");

    private Extract() {
    }

    /** The first value found for each "name: value" line of the pages, with the line it came from. */
    static Map<String, Object[]> pairs(List<Doc.Page> pages) {
        Map<String, Object[]> pairs = new LinkedHashMap<>();
        for (Doc.Page page : pages) {
            for (Doc.Line line : page.lines) {
                if (line.table != null) {
                    continue;
                }
                Matcher m = PAIR.matcher(line.text);
                if (m.matches()) {
                    pairs.putIfAbsent(m.group(1), new Object[]{m.group(2), page, line});
                }
            }
        }
        return pairs;
    }

    /** The value written after "name:" anywhere in the text, or null. */
    static String find(String text, String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        Matcher m = Pattern.compile("(?m)" + Pattern.quote(name.trim()) + "\\s*[:：]\\s*([^{\\s\"][^\\n]*?)\\s*$").matcher(text);
        if (m.find()) {
            return m.group(1);
        }
        // A table row naming the field in one cell gives the next cell: "| name | value |".
        m = Pattern.compile("\\|\\s*" + Pattern.quote(name.trim()) + "\\s*\\|\\s*([^|\\n]+?)\\s*\\|").matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /** Tables of the pages: table blocks, and runs of two or more "| a | b |" lines (separator rows dropped). */
    static List<List<List<String>>> tables(List<Doc.Page> pages) {
        List<List<List<String>>> tables = new ArrayList<>();
        for (Doc.Page page : pages) {
            List<List<String>> run = new ArrayList<>();
            for (Doc.Line line : page.lines) {
                if (line.table != null) {
                    tables.add(line.table);
                } else if (line.text.startsWith("|") && line.text.endsWith("|")) {
                    if (!line.text.matches("[|\\s:-]+")) {
                        run.add(cells(line.text));
                    }
                    continue;
                }
                addRun(tables, run);
                run = new ArrayList<>();
            }
            addRun(tables, run);
        }
        return tables;
    }

    /** Tables found in plain text (markdown rows). */
    static List<List<List<String>>> tables(String text) {
        Doc.Page page = new Doc.Page(1, 0, 0);
        for (String t : text.split("\n")) {
            Doc.Line line = new Doc.Line();
            line.text = t.trim();
            // A row run on from a heading ("Orders| a | b |") starts a table at its first "|".
            if (line.text.endsWith("|") && line.text.indexOf('|') > 0) {
                Doc.Line heading = new Doc.Line();
                heading.text = line.text.substring(0, line.text.indexOf('|'));
                page.lines.add(heading);
                line.text = line.text.substring(line.text.indexOf('|'));
            }
            page.lines.add(line);
        }
        List<Doc.Page> pages = new ArrayList<>();
        pages.add(page);
        return tables(pages);
    }

    private static void addRun(List<List<List<String>>> tables, List<List<String>> run) {
        if (run.size() >= 2) {
            tables.add(run);
        }
    }

    private static List<String> cells(String row) {
        List<String> cells = new ArrayList<>();
        for (String c : row.substring(1, row.length() - 1).split("\\|", -1)) {
            cells.add(c.trim());
        }
        return cells;
    }

    /** Table rows as header-name to cell maps (the first row is the header). */
    static JSONArray rows(List<List<String>> table) {
        JSONArray rows = new JSONArray();
        List<String> head = table.get(0);
        for (int r = 1; r < table.size(); r++) {
            JSONObject row = new JSONObject(true);
            for (int c = 0; c < head.size(); c++) {
                row.put(head.get(c), c < table.get(r).size() ? table.get(r).get(c) : "");
            }
            rows.add(row);
        }
        return rows;
    }

    /** How many of the terms occur in the text. */
    static int score(String text, List<String> terms) {
        int score = 0;
        for (String term : terms) {
            if (term != null && !term.trim().isEmpty() && text.contains(term.trim())) {
                score++;
            }
        }
        return score;
    }

    /** Terms of a description: its parts between punctuation and spaces. */
    static List<String> terms(String... texts) {
        List<String> terms = new ArrayList<>();
        for (String t : texts) {
            if (t == null) {
                continue;
            }
            for (String part : t.split("[\\s,，、;；。.:：()（）\"'“”]+")) {
                if (part.length() > 1 || (part.length() == 1 && part.charAt(0) > 0x2E80)) {
                    terms.add(part);
                }
            }
        }
        return terms;
    }

    /** A text line's box as four corners {x, y}. */
    static JSONObject location(Doc.Line line) {
        JSONObject loc = new JSONObject(true);
        loc.put("left_top", point(line.x, line.y));
        loc.put("right_top", point(line.x + line.w, line.y));
        loc.put("left_bottom", point(line.x, line.y + line.h));
        loc.put("right_bottom", point(line.x + line.w, line.y + line.h));
        return loc;
    }

    private static JSONObject point(int x, int y) {
        JSONObject p = new JSONObject(true);
        p.put("x", x);
        p.put("y", y);
        return p;
    }
}
