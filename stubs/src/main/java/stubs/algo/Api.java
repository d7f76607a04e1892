/*
 * Algorithm server stand-in: the answers to each path, in the request and reply shapes the app builds
 * and parses. Replies are {requestId, errorCode (0 = success), description, data} unless noted.
 * Tasks (difference analysis, extraction, complex extraction, tamper detection) are computed when
 * created and kept here; the first status query of a task answers "running", later ones "success"
 * (or "error"/"cancel"). A complex-extraction task answers the extraction query too. Page images are
 * kept as files the app downloads by id, singly or zipped.
 * The licence-count paths always refuse.
 */
package stubs.algo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class Api {
    private static final List<String> PRESET_PREFIXES = Arrays.asList("/presetocr/", "/demission/", "/education/",
            "/diploma/", "/vatinvoice/", "/train/", "/delivery/", "/nlpservice/", "/template/bankTicket");
    private static final List<String> EDITORS = Arrays.asList("photoshop", "gimp", "picsart", "snapseed", "lightroom",
            "meitu", "美图", "paint.net", "pixelmator", "affinity");

    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() * 1000);
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> fileNames = new ConcurrentHashMap<>();
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    /** A task: what was asked, the computed result and where it is in its life. */
    private static final class Task {
        final long id;
        final long created = System.currentTimeMillis();
        final JSONObject result = new JSONObject(true);
        final List<JSONObject> images = new ArrayList<>();
        int pages;
        String error;
        int polls;
        boolean cancelled;
        long endDate;

        Task(long id) {
            this.id = id;
        }

        /** The status; a result query (poll) moves a running task on to success. */
        synchronized String status(boolean poll) {
            if (cancelled) {
                return "cancel";
            }
            if (error != null) {
                return "error";
            }
            if (poll && ++polls > 1 && endDate == 0) {
                endDate = System.currentTimeMillis();
            }
            return polls > 1 ? "success" : "running";
        }

        String progress(String status) {
            switch (status) {
                case "running":
                    return String.format("处理中，已完成 %d/%d 页", pages / 2, pages);
                case "success":
                    return "处理完成";
                case "cancel":
                    return "任务已取消";
                default:
                    return error;
            }
        }
    }

    Object answer(AlgoServer.Req req) throws Exception {
        String p = req.path;
        switch (p) {
            case "/vrsp/doc/createTask":
                return tdaCreate(req);
            case "/vrsp/doc/queryCompareDataByTaskId":
                return tdaQuery(req);
            case "/vrsp/doc/queryBatchTaskInfos":
                return tdaBatch(req);
            case "/vrsp/doc/cancelTask":
                return cancel(req);
            case "/vrsp/tie/createTask":
                return tieCreate(req);
            case "/vrsp/tie/queryTieDataByTaskIds":
                return tieQuery(req);
            case "/vrsp/complexTie/createTask":
                return ctieCreate(req);
            case "/vrsp/complexTie/queryComplexExtractResult":
                return ctieQuery(req);
            case "/vrsp/tamperDetect/createTask":
                return tamperCreate(req);
            case "/vrsp/tamperDetect/queryResult":
                return tamperQuery(req);
            case "/vrsp/file/download":
                return files.get(req.field("fileId"));
            case "/vrsp/file/queryDivideFileIds":
                return zip(req);
            case "/vrsp/file/deleteTempFiles":
                if (req.json.getJSONArray("fileIdList") != null) {
                    req.json.getJSONArray("fileIdList").forEach(id -> files.remove(String.valueOf(id)));
                }
                return ok(req, true);
            case "/vrsp/license/queryFilePageCountAndFileId":
                return pageCount(req);
            case "/template/classify":
                return classify(req);
            case "/template/recognize":
                return ok(req, pairs(upload(req)));
            case "/template/textRecognize":
                return ok(req, upload(req).text().trim());
            case "/infoextract/v1/chat/completions":
                return Chat.complete(req.json);
            case "/ieservice/generalDocDiff":
                return quickDiff(req);
            default:
                break;
        }
        if (p.startsWith("/vrsp/license/")) {
            return fail(req, 40004, "计数服务拒绝：没有可用的许可。");
        }
        if (p.startsWith("/table/")) {
            return tableOcr(req);
        }
        for (String prefix : PRESET_PREFIXES) {
            if (p.startsWith(prefix)) {
                return presetOcr(req);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- difference analysis

    private Object tdaCreate(AlgoServer.Req req) throws IOException {
        Doc base = doc(req, "originalFile", "originalFileId");
        Doc cmp = doc(req, "compareFile", "compareFileId");
        if (base == null || cmp == null) {
            return fail(req, 40002, "原文件或比对文件为空。");
        }
        String ignore = req.field("ignoreItem");
        Task t = newTask();
        JSONObject diff = Diff.compare(base, cmp, ignore == null ? Collections.emptyList() : JSON.parseArray(ignore, String.class));
        t.result.put("summary", diff.getJSONObject("summary"));
        t.result.put("details", diff.getJSONArray("details"));
        t.result.put("baseImageList", images(t, base, base.pages));
        t.result.put("compareImageList", images(t, cmp, cmp.pages));
        t.pages = base.pages.size() + cmp.pages.size();
        JSONObject data = new JSONObject(true);
        data.put("taskId", t.id);
        data.put("createTime", t.created);
        return ok(req, data);
    }

    private Object tdaQuery(AlgoServer.Req req) {
        Task t = tasks.get(String.valueOf(req.field("taskId")));
        if (t == null) {
            return fail(req, 40002, "任务不存在。");
        }
        String status = t.status(true);
        JSONObject data = new JSONObject(true);
        data.put("taskId", String.valueOf(t.id));
        data.put("status", status);
        data.put("progress", t.progress(status));
        if ("success".equals(status)) {
            JSONObject compare = new JSONObject(true);
            compare.put("diffSummary", t.result.get("summary"));
            compare.put("diffDetailsList", t.result.get("details"));
            compare.put("baseImageList", t.result.get("baseImageList"));
            compare.put("compareImageList", t.result.get("compareImageList"));
            data.put("compareData", compare);
        }
        return ok(req, data);
    }

    private Object tdaBatch(AlgoServer.Req req) {
        JSONArray data = new JSONArray();
        for (Object id : taskIds(req)) {
            Task t = tasks.get(String.valueOf(id));
            JSONObject info = new JSONObject(true);
            info.put("taskId", String.valueOf(id));
            String status = t == null ? "error" : t.status(true);
            info.put("status", status);
            info.put("progress", t == null ? "任务不存在。" : t.progress(status));
            if (t != null && "success".equals(status)) {
                info.put("endDate", t.endDate);
                info.put("summary", JSON.toJSONString(t.result.get("summary")));
                info.put("details", JSON.toJSONString(t.result.get("details")));
                info.put("baseImageList", t.result.get("baseImageList"));
                info.put("compareImageList", t.result.get("compareImageList"));
            } else if (t != null && !"running".equals(status)) {
                info.put("endDate", System.currentTimeMillis());
            }
            data.add(info);
        }
        return ok(req, data);
    }

    /** Cancels a running task of any kind; the pages already done are reported as used. */
    private Object cancel(AlgoServer.Req req) {
        Task t = tasks.get(String.valueOf(req.field("taskId")));
        if (t == null) {
            return fail(req, 40002, "任务不存在。");
        }
        JSONObject data = new JSONObject(true);
        synchronized (t) {
            String status = t.status(false);
            data.put("cancelResult", "running".equals(status));
            data.put("code", "running".equals(status) ? 0 : "success".equals(status) ? 30007 : "cancel".equals(status) ? 30008 : 30009);
            data.put("totalNum", t.pages);
            data.put("usedNum", t.pages * t.polls / 2);
            t.cancelled = t.cancelled || "running".equals(status);
        }
        return ok(req, data);
    }

    // ---------------------------------------------------------------- information extraction

    private Object tieCreate(AlgoServer.Req req) throws IOException {
        Doc d = doc(req, "tieFile", "fileId");
        if (d == null) {
            return fail(req, 40002, "提取文件为空。");
        }
        Task t = newTask();
        List<Doc.Page> pages = selected(d, req.field("targetPageNums"));
        t.pages = pages.size();
        tieFields(t, pages, images(t, d, pages));
        if ("B".equalsIgnoreCase(req.field("businessConfig"))) {
            JSONObject tables = new JSONObject(true);
            for (List<List<String>> table : Extract.tables(pages)) {
                JSONArray rows = new JSONArray();
                for (Object row : Extract.rows(table)) {
                    JSONObject cells = new JSONObject(true);
                    ((JSONObject) row).forEach((k, v) -> cells.put(k, dict(String.valueOf(v), null, null)));
                    rows.add(cells);
                }
                tables.put("表格" + (tables.size() + 1), rows);
            }
            t.result.put("tieTableInfo", tables);
        }
        JSONArray pageInfo = new JSONArray();
        JSONArray pageRec = new JSONArray();
        for (Doc.Page page : pages) {
            pageInfo.add(pageInfo(page));
            JSONArray words = new JSONArray();
            for (Doc.Line line : page.lines) {
                JSONObject w = new JSONObject(true);
                w.put("words", line.text);
                w.put("location", Extract.location(line));
                words.add(w);
            }
            JSONObject rec = new JSONObject(true);
            rec.put("pageNum", page.num);
            rec.put("pageRecResult", Collections.singletonMap("words_result", words));
            pageRec.add(rec);
        }
        t.result.put("layoutData", layout(pages, true));
        t.result.put("pageInfo", pageInfo);
        if (Boolean.parseBoolean(req.field("needSite"))) {
            t.result.put("pageRecResults", pageRec);
        }
        t.result.put("withCTIEResult", true);
        return ok(req, Collections.singletonMap("taskId", t.id));
    }

    /** The extraction result's fields over the pages: the "name: value" fields, each page's text, the page images. */
    private static void tieFields(Task t, List<Doc.Page> pages, JSONArray images) {
        JSONObject tieInfo = new JSONObject(true);
        Extract.pairs(pages).forEach((k, v) -> tieInfo.put(k, Collections.singletonList(dict((String) v[0], (Doc.Page) v[1], (Doc.Line) v[2]))));
        t.result.put("tieInfo", tieInfo);
        JSONArray contents = new JSONArray();
        for (Doc.Page page : pages) {
            JSONObject c = new JSONObject(true);
            c.put("pageNum", page.num);
            c.put("content", Doc.pageText(page));
            contents.add(c);
        }
        t.result.put("tieDocContents", contents);
        t.result.put("tieImages", images);
    }

    private Object tieQuery(AlgoServer.Req req) {
        JSONArray data = new JSONArray();
        for (Object id : taskIds(req)) {
            Task t = tasks.get(String.valueOf(id));
            JSONObject item = new JSONObject(true);
            item.put("taskId", String.valueOf(id));
            String status = t == null ? "error" : t.status(true);
            item.put("status", status);
            item.put("progress", t == null ? "任务不存在。" : t.progress(status));
            if (t != null && "success".equals(status)) {
                item.putAll(t.result);
                item.put("endDate", t.endDate);
            } else if (!"running".equals(status)) {
                item.put("endDate", System.currentTimeMillis());
            }
            data.add(item);
        }
        return ok(req, data);
    }

    // ---------------------------------------------------------------- complex document extraction

    private Object ctieCreate(AlgoServer.Req req) throws IOException {
        Doc d = doc(req, "file", "fileId");
        if (d == null) {
            return fail(req, 40002, "文件为空。");
        }
        String asked = req.field("taskId");
        Task t = asked == null || "0".equals(asked) || asked.isEmpty() ? newTask() : new Task(Long.parseLong(asked));
        tasks.put(String.valueOf(t.id), t);
        List<Doc.Page> pages = selected(d, req.field("targetPageNums"));
        t.pages = pages.size();
        boolean v2 = "v2".equalsIgnoreCase(req.field("type"));
        t.result.put("type", v2 ? "cdie_v2" : "cdie");
        if (v2) {
            t.result.put("vllmLayoutData", vllmLayout(pages));
        } else {
            t.result.put("layoutData", layout(pages, !"false".equals(req.field("extractTable"))));
        }
        JSONArray pageInfo = new JSONArray();
        pages.forEach(page -> pageInfo.add(pageInfo(page)));
        t.result.put("pageInfo", pageInfo);
        JSONArray images = images(t, d, pages);
        t.result.put("images", images);
        // The extraction query by this task's id answers too (the app reuses a pre-extraction so).
        tieFields(t, pages, images);
        if ("true".equalsIgnoreCase(req.field("useChunk"))) {
            t.result.put("chunkList", chunks(d, pages, req.field("chunkSize"), req.field("splitChar")));
        }
        return ok(req, Collections.singletonMap("taskId", t.id));
    }

    private Object ctieQuery(AlgoServer.Req req) {
        JSONArray data = new JSONArray();
        for (Object id : taskIds(req)) {
            Task t = tasks.get(String.valueOf(id));
            JSONObject item = new JSONObject(true);
            item.put("taskId", String.valueOf(id));
            // The app creates complex tasks asynchronously: a task not yet received is still queued.
            String status = t == null ? "running" : t.status(true);
            item.put("status", status);
            item.put("progress", t == null ? "任务排队中。" : t.progress(status));
            if (t != null && "success".equals(status)) {
                item.putAll(t.result);
            } else if (t != null) {
                item.put("type", t.result.get("type"));
            }
            data.add(item);
        }
        return ok(req, data);
    }

    private static JSONArray chunks(Doc d, List<Doc.Page> pages, String size, String splitChars) {
        int max = size == null || size.isEmpty() ? 500 : Integer.parseInt(size.trim());
        String[] seps = splitChars == null || splitChars.isEmpty() ? new String[]{"\n"} : splitChars.split(",");
        StringBuilder text = new StringBuilder();
        pages.forEach(p -> text.append(Doc.pageText(p)));
        JSONArray chunks = new JSONArray();
        StringBuilder chunk = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            chunk.append(text.charAt(i));
            boolean atSep = Arrays.stream(seps).anyMatch(s -> !s.isEmpty() && chunk.toString().endsWith(s.replace("\\n", "\n")));
            if (chunk.length() >= max || (atSep && chunk.length() >= max / 2)) {
                chunks.add(chunk.toString());
                chunk.setLength(0);
            }
        }
        if (chunk.toString().trim().length() > 0) {
            chunks.add(chunk.toString());
        }
        return chunks;
    }

    // ---------------------------------------------------------------- tamper detection

    private Object tamperCreate(AlgoServer.Req req) throws IOException {
        AlgoServer.Part image = req.file("image");
        if (image == null) {
            return fail(req, 40002, "图片为空。");
        }
        Task t = newTask();
        t.pages = 1;
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(image.bytes));
        if (img == null) {
            t.error = "图片无法解码。";
        }
        List<String> reasons = new ArrayList<>();
        String meta = img == null ? "" : Doc.read(image.bytes, image.fileName).text().toLowerCase()
                + new String(image.bytes, 0, Math.min(image.bytes.length, 65536), StandardCharsets.ISO_8859_1).toLowerCase();
        for (String editor : EDITORS) {
            if (meta.contains(editor)) {
                reasons.add("图片由编辑软件处理过：" + editor);
            }
        }
        if (img != null && trailingData(image.bytes)) {
            reasons.add("图片结束标记之后还有附加数据");
        }
        JSONObject result = new JSONObject(true);
        result.put("scene", req.field("scene"));
        result.put("tampered", !reasons.isEmpty());
        result.put("score", reasons.isEmpty() ? 0 : Math.min(1.0, 0.5 + 0.25 * reasons.size()));
        result.put("reasons", reasons);
        result.put("width", img == null ? 0 : img.getWidth());
        result.put("height", img == null ? 0 : img.getHeight());
        t.result.put("result", result);
        return ok(req, Collections.singletonMap("taskId", t.id));
    }

    private Object tamperQuery(AlgoServer.Req req) {
        Task t = tasks.get(String.valueOf(req.json.get("taskId")));
        if (t == null) {
            return fail(req, 40002, "任务不存在。");
        }
        String status = t.status(true);
        JSONObject data = new JSONObject(true);
        data.put("taskId", t.id);
        data.put("status", "success".equals(status) ? "FINISHED" : "running".equals(status) ? "RUNNING" : "FAILED");
        data.put("result", "success".equals(status) ? t.result.get("result") : t.progress(status));
        return ok(req, data);
    }

    /** Bytes after the image's end marker (JPEG FFD9, PNG IEND chunk). */
    private static boolean trailingData(byte[] b) {
        int n = b.length;
        if (n > 4 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) {
            return !((b[n - 2] & 0xFF) == 0xFF && (b[n - 1] & 0xFF) == 0xD9);
        }
        String tail = new String(b, Math.max(0, n - 12), Math.min(12, n), StandardCharsets.ISO_8859_1);
        return b.length > 8 && b[1] == 'P' && b[2] == 'N' && !tail.startsWith("IEND", 4);
    }

    // ---------------------------------------------------------------- files and page counts

    private Object zip(AlgoServer.Req req) throws IOException {
        Task t = tasks.get(String.valueOf(req.json.get("taskId")));
        if (t == null || t.images.isEmpty()) {
            return fail(req, 41009, "任务没有图片。");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (JSONObject image : t.images) {
                String id = image.getString("imageId");
                zip.putNextEntry(new ZipEntry(id + ".png"));
                zip.write(files.get(id));
                zip.closeEntry();
            }
        }
        String zipId = String.valueOf(ids.incrementAndGet());
        files.put(zipId, out.toByteArray());
        return ok(req, Collections.singletonList(zipId));
    }

    private Object pageCount(AlgoServer.Req req) throws IOException {
        AlgoServer.Part file = req.file("file");
        if (file == null) {
            return fail(req, 40002, "文件为空。");
        }
        Doc d = Doc.read(file.bytes, file.fileName);
        long fileId = ids.incrementAndGet();
        files.put(String.valueOf(fileId), file.bytes);
        fileNames.put(String.valueOf(fileId), file.fileName);
        JSONObject data = new JSONObject(true);
        data.put("pageNum", d.pages.size());
        data.put("fileId", fileId);
        data.put("fileType", file.fileName.substring(file.fileName.lastIndexOf('.') + 1).toLowerCase());
        return ok(req, data);
    }

    // ---------------------------------------------------------------- classification and OCR

    private Object classify(AlgoServer.Req req) throws IOException {
        JSONArray infos = JSON.parseArray(req.field("acrInfos"));
        JSONObject data = new JSONObject(true);
        JSONArray success = new JSONArray();
        JSONArray failure = new JSONArray();
        for (AlgoServer.Part part : req.files) {
            if (!"acrFiles".equals(part.name)) {
                continue;
            }
            String fileId = part.fileName.contains(".") ? part.fileName.substring(0, part.fileName.lastIndexOf('.')) : part.fileName;
            String text = Doc.read(part.bytes, part.fileName).text();
            JSONObject best = null;
            double bestScore = 0;
            for (Object o : infos) {
                JSONObject info = (JSONObject) o;
                List<String> keywords = keywords(info.get("keywords"));
                double score = keywords.isEmpty() ? 0 : (double) Extract.score(text, keywords) / keywords.size();
                if (score > bestScore) {
                    bestScore = score;
                    best = info;
                }
            }
            JSONObject r = new JSONObject(true);
            r.put("fileId", fileId);
            if (best != null) {
                r.put("tId", value(best, "tId"));
                r.put("templateNum", best.getString("templateNum"));
                r.put("ocrId", best.getString("ocrId"));
                r.put("confidence", bestScore);
                r.put("errorCode", 0);
                r.put("description", "分类成功");
                success.add(r);
            } else {
                r.put("errorCode", 30001);
                r.put("description", "未匹配到任何模板的关键词。");
                failure.add(r);
            }
        }
        data.put("clsSuccess", success);
        data.put("clsFailure", failure);
        return ok(req, data);
    }

    private static List<String> keywords(Object value) {
        if (value instanceof JSONArray) {
            return ((JSONArray) value).toJavaList(String.class);
        }
        return value == null ? Collections.emptyList() : Arrays.asList(String.valueOf(value).split(","));
    }

    private static Object value(JSONObject o, String key) {
        for (Map.Entry<String, Object> e : o.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** The document a recognition request carries: a file part, or a base64 form field. */
    private Doc upload(AlgoServer.Req req) throws IOException {
        for (AlgoServer.Part part : req.files) {
            return Doc.read(part.bytes, part.fileName);
        }
        for (String key : Arrays.asList("imageBase64", "imageData", "base64", "image", "file")) {
            byte[] bytes = Doc.load(req.field(key));
            if (bytes != null) {
                return Doc.read(bytes, key);
            }
        }
        throw new IOException("No image in the request.");
    }

    private static JSONObject pairs(Doc d) {
        JSONObject fields = new JSONObject(true);
        Extract.pairs(d.pages).forEach((k, v) -> fields.put(k, v[0]));
        return fields;
    }

    private Object presetOcr(AlgoServer.Req req) throws IOException {
        Doc d = upload(req);
        JSONObject data = pairs(d);
        data.put("combined_result", d.text().trim());
        JSONArray words = new JSONArray();
        d.pages.forEach(page -> page.lines.forEach(line -> {
            JSONObject w = new JSONObject(true);
            w.put("words", line.text);
            w.put("location", Extract.location(line));
            words.add(w);
        }));
        data.put("words_result", words);
        return ok(req, data);
    }

    private Object tableOcr(AlgoServer.Req req) throws IOException {
        Doc d = upload(req);
        JSONArray data = new JSONArray();
        for (Doc.Page page : d.pages) {
            JSONObject p = new JSONObject(true);
            p.put("pageNumber", page.num);
            JSONArray tables = new JSONArray();
            Extract.tables(Collections.singletonList(page)).forEach(tables::add);
            p.put("tables", tables);
            p.put("combined_result", Doc.pageText(page).trim());
            data.add(p);
        }
        return ok(req, data);
    }

    private Object quickDiff(AlgoServer.Req req) throws IOException {
        Doc base = doc(req, "baseFile", null);
        Doc cmp = doc(req, "compareFile", null);
        if (base == null && Doc.load(req.field("baseUrl")) != null) {
            base = Doc.read(Doc.load(req.field("baseUrl")), req.field("baseUrl"));
        }
        if (cmp == null && Doc.load(req.field("compareUrl")) != null) {
            cmp = Doc.read(Doc.load(req.field("compareUrl")), req.field("compareUrl"));
        }
        if (base == null || cmp == null) {
            return fail(req, 40002, "原文件或比对文件为空。");
        }
        JSONArray ignore = req.json.getJSONArray("ignoreList");
        return ok(req, Diff.compare(base, cmp, ignore == null ? Collections.emptyList() : ignore.toJavaList(String.class)));
    }

    // ---------------------------------------------------------------- shared parts

    private Task newTask() {
        Task t = new Task(ids.incrementAndGet());
        tasks.put(String.valueOf(t.id), t);
        return t;
    }

    /** The document sent as a file part, or named by a file id from an earlier upload. */
    private Doc doc(AlgoServer.Req req, String part, String idField) throws IOException {
        AlgoServer.Part p = req.file(part);
        if (p != null) {
            return Doc.read(p.bytes, p.fileName);
        }
        String id = idField == null ? null : req.field(idField);
        byte[] bytes = id == null ? null : files.get(id.trim());
        return bytes == null ? null : Doc.read(bytes, fileNames.get(id.trim()));
    }

    private static List<Doc.Page> selected(Doc d, String pageNums) {
        if (pageNums == null || pageNums.trim().isEmpty()) {
            return d.pages;
        }
        List<Doc.Page> pages = new ArrayList<>();
        for (String n : pageNums.split(",")) {
            int i = Integer.parseInt(n.trim());
            if (i >= 1 && i <= d.pages.size()) {
                pages.add(d.pages.get(i - 1));
            }
        }
        return pages;
    }

    private static JSONArray taskIds(AlgoServer.Req req) {
        JSONArray ids = req.json.getJSONArray("taskIds");
        return ids == null ? new JSONArray() : ids;
    }

    /** Renders the pages, keeps each image as a file and returns their descriptions. */
    private JSONArray images(Task t, Doc d, List<Doc.Page> pages) throws IOException {
        JSONArray list = new JSONArray();
        for (Doc.Page page : pages) {
            long imageId = ids.incrementAndGet();
            files.put(String.valueOf(imageId), d.render(page.num - 1));
            JSONObject image = new JSONObject(true);
            image.put("imageId", imageId);
            image.put("imagePath", "/vrsp/file/download?fileId=" + imageId);
            image.put("previewPath", "");
            image.put("imageWidth", page.width);
            image.put("imageHeight", page.height);
            image.put("pageNum", page.num);
            image.put("tokens", page.width * page.height / 784);
            t.images.add(image);
            list.add(image);
        }
        return list;
    }

    private static JSONObject pageInfo(Doc.Page page) {
        JSONObject info = new JSONObject(true);
        info.put("pageNum", page.num);
        info.put("pageWidth", page.width);
        info.put("pageHeight", page.height);
        return info;
    }

    private static JSONObject dict(String text, Doc.Page page, Doc.Line line) {
        JSONObject dict = new JSONObject(true);
        dict.put("text", text);
        dict.put("confidence", 1.0);
        JSONArray index = new JSONArray();
        if (line != null) {
            JSONObject loc = Extract.location(line);
            JSONObject words = new JSONObject(true);
            words.put("leftTop", loc.get("left_top"));
            words.put("rightTop", loc.get("right_top"));
            words.put("leftBottom", loc.get("left_bottom"));
            words.put("rightBottom", loc.get("right_bottom"));
            JSONObject i = new JSONObject(true);
            i.put("pageNum", page.num);
            i.put("words", line.text);
            i.put("wordsLocation", words);
            index.add(i);
        }
        dict.put("indexNew", index);
        return dict;
    }

    /** Layout blocks (one per text line or table) in the shape of the app's layout data. */
    private static JSONArray layout(List<Doc.Page> pages, boolean tables) {
        JSONArray layout = new JSONArray();
        for (Doc.Page page : pages) {
            int idx = 0;
            for (Doc.Line line : page.lines) {
                JSONObject block = new JSONObject(true);
                block.put("pageNum", page.num);
                block.put("layoutIdx", idx++);
                block.put("layoutType", line.table != null && tables ? "table" : "text");
                block.put("text", line.text);
                JSONArray textLines = new JSONArray();
                for (String row : line.text.split("\n")) {
                    JSONObject tl = new JSONObject(true);
                    tl.put("words", row);
                    tl.put("location", Extract.location(line));
                    tl.put("pageNum", page.num);
                    textLines.add(tl);
                }
                block.put("textLines", line.table != null && tables ? new JSONArray() : textLines);
                if (line.table != null && tables) {
                    JSONObject table = new JSONObject(true);
                    JSONArray cells = new JSONArray();
                    int cols = 0;
                    for (int r = 0; r < line.table.size(); r++) {
                        List<String> row = line.table.get(r);
                        cols = Math.max(cols, row.size());
                        for (int c = 0; c < row.size(); c++) {
                            JSONObject cell = new JSONObject(true);
                            // rows and columns count from 1, as the app's markdown table reads them
                            cell.put("startRow", r + 1);
                            cell.put("endRow", r + 1);
                            cell.put("startCol", c + 1);
                            cell.put("endCol", c + 1);
                            cell.put("combinedText", row.get(c));
                            cell.put("textLines", new JSONArray());
                            cells.add(cell);
                        }
                    }
                    table.put("rowNumber", line.table.size());
                    table.put("colNumber", cols);
                    table.put("cells", cells);
                    block.put("table", table);
                }
                block.put("images", new JSONArray());
                block.put("layoutLocation", Extract.location(line));
                layout.add(block);
            }
        }
        return layout;
    }

    /** Layout in the model-layout shape (pages of blocks with xmin/ymin/xmax/ymax). */
    private static JSONArray vllmLayout(List<Doc.Page> pages) {
        JSONArray layout = new JSONArray();
        for (Doc.Page page : pages) {
            JSONObject p = new JSONObject(true);
            p.put("pageNum", page.num);
            p.put("pageTimeCost", 0);
            p.put("pageHeight", page.height);
            p.put("pageWidth", page.width);
            JSONArray blocks = new JSONArray();
            int idx = 0;
            for (Doc.Line line : page.lines) {
                JSONObject b = new JSONObject(true);
                b.put("layoutType", line.table != null ? "table" : "text");
                b.put("layoutIdx", idx++);
                b.put("layoutText", line.text);
                JSONObject pos = new JSONObject(true);
                pos.put("xmin", line.x);
                pos.put("ymin", line.y);
                pos.put("xmax", line.x + line.w);
                pos.put("ymax", line.y + line.h);
                b.put("layoutPosition", pos);
                if (line.table != null) {
                    JSONArray cells = new JSONArray();
                    for (int r = 0; r < line.table.size(); r++) {
                        for (int c = 0; c < line.table.get(r).size(); c++) {
                            JSONObject cell = new JSONObject(true);
                            cell.put("startRow", r);
                            cell.put("startCol", c);
                            cell.put("endRow", r);
                            cell.put("endCol", c);
                            cell.put("content", Collections.singletonList(line.table.get(r).get(c)));
                            cells.add(cell);
                        }
                    }
                    b.put("cellData", cells);
                }
                blocks.add(b);
            }
            p.put("pageData", blocks);
            layout.add(p);
        }
        return layout;
    }

    private static JSONObject ok(AlgoServer.Req req, Object data) {
        JSONObject reply = reply(req, 0, "请求成功。");
        reply.put("data", data);
        return reply;
    }

    private static JSONObject fail(AlgoServer.Req req, int code, String description) {
        JSONObject reply = reply(req, code, description);
        reply.put("data", null);
        return reply;
    }

    private static JSONObject reply(AlgoServer.Req req, int code, String description) {
        JSONObject reply = new JSONObject(true);
        reply.put("requestId", req.requestId);
        reply.put("errorCode", code);
        reply.put("description", description);
        return reply;
    }
}
