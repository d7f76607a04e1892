/*
 * Algorithm server stand-in: the document difference analysis. It compares the text lines of two
 * documents (longest common subsequence after trimming the common head and tail) and reports each
 * run of changed lines as one difference, with its page and box on both sides.
 */
package stubs.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class Diff {
    /** Above this many cells the middle part is reported as one change instead of aligned line by line. */
    private static final long MAX_CELLS = 4_000_000L;

    private Diff() {
    }

    /** {summary: {similarity, diffSum, ...}, details: [...]} for two documents; ignore holds header/footer/catalogue. */
    static JSONObject compare(Doc base, Doc cmp, List<String> ignore) {
        List<Object[]> a = lines(base, ignore);
        List<Object[]> b = lines(cmp, ignore);
        int n = a.size();
        int m = b.size();
        int head = 0;
        while (head < n && head < m && key(a.get(head)).equals(key(b.get(head)))) {
            head++;
        }
        int tail = 0;
        while (tail < n - head && tail < m - head && key(a.get(n - 1 - tail)).equals(key(b.get(m - 1 - tail)))) {
            tail++;
        }
        int an = n - head - tail;
        int bm = m - head - tail;
        boolean[] keepA = new boolean[n];
        boolean[] keepB = new boolean[m];
        for (int i = 0; i < head; i++) {
            keepA[i] = keepB[i] = true;
        }
        for (int i = 0; i < tail; i++) {
            keepA[n - 1 - i] = keepB[m - 1 - i] = true;
        }
        if ((long) an * bm <= MAX_CELLS && an > 0 && bm > 0) {
            int[][] lcs = new int[an + 1][bm + 1];
            for (int i = an - 1; i >= 0; i--) {
                for (int j = bm - 1; j >= 0; j--) {
                    lcs[i][j] = key(a.get(head + i)).equals(key(b.get(head + j)))
                            ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
                }
            }
            for (int i = 0, j = 0; i < an && j < bm; ) {
                if (key(a.get(head + i)).equals(key(b.get(head + j)))) {
                    keepA[head + i++] = keepB[head + j++] = true;
                } else if (lcs[i + 1][j] >= lcs[i][j + 1]) {
                    i++;
                } else {
                    j++;
                }
            }
        }
        JSONArray details = new JSONArray();
        int common = 0;
        int i = 0;
        int j = 0;
        while (i < n || j < m) {
            if (i < n && j < m && keepA[i] && keepB[j]) {
                common++;
                i++;
                j++;
                continue;
            }
            int i0 = i;
            int j0 = j;
            while (i < n && !keepA[i]) {
                i++;
            }
            while (j < m && !keepB[j]) {
                j++;
            }
            details.add(detail(details.size() + 1, a.subList(i0, i), b.subList(j0, j)));
        }
        JSONObject summary = new JSONObject(true);
        BigDecimal similarity = n + m == 0 ? BigDecimal.ONE
                : BigDecimal.valueOf(2L * common).divide(BigDecimal.valueOf(n + m), 4, RoundingMode.HALF_UP);
        summary.put("similarity", similarity);
        summary.put("diffSum", details.size());
        summary.put("basePageNum", base.pages.size());
        summary.put("comparePageNum", cmp.pages.size());
        JSONObject result = new JSONObject(true);
        result.put("summary", summary);
        result.put("details", details);
        return result;
    }

    private static JSONObject detail(int index, List<Object[]> removed, List<Object[]> added) {
        JSONObject d = new JSONObject(true);
        d.put("index", index);
        d.put("diffType", "commonDiff");
        d.put("type", removed.isEmpty() ? "add" : added.isEmpty() ? "delete" : "change");
        d.put("baseText", join(removed));
        d.put("compareText", join(added));
        d.put("baseLocations", locations(removed));
        d.put("compareLocations", locations(added));
        return d;
    }

    private static String join(List<Object[]> lines) {
        List<String> texts = new ArrayList<>();
        lines.forEach(l -> texts.add(((Doc.Line) l[1]).text));
        return String.join("\n", texts);
    }

    private static JSONArray locations(List<Object[]> lines) {
        JSONArray locs = new JSONArray();
        for (Object[] l : lines) {
            JSONObject loc = Extract.location((Doc.Line) l[1]);
            loc.put("pageNum", ((Doc.Page) l[0]).num);
            locs.add(loc);
        }
        return locs;
    }

    private static String key(Object[] line) {
        return ((Doc.Line) line[1]).text.replaceAll("\\s+", "");
    }

    /** The document's lines as {page, line}, without headers, footers or catalogue lines when asked. */
    private static List<Object[]> lines(Doc doc, List<String> ignore) {
        List<Object[]> lines = new ArrayList<>();
        for (Doc.Page page : doc.pages) {
            for (Doc.Line line : page.lines) {
                boolean header = line.y + line.h < page.height * 0.07;
                boolean footer = line.y > page.height * 0.93;
                boolean catalogue = line.text.matches(".*[.…·]{4,}\\s*\\d+\\s*$");
                if ((header && ignore.contains("header")) || (footer && ignore.contains("footer"))
                        || (catalogue && ignore.contains("catalogue")) || key(new Object[]{page, line}).isEmpty()) {
                    continue;
                }
                lines.add(new Object[]{page, line});
            }
        }
        return lines;
    }
}
