/*
 * Algorithm server stand-in: the LLM chat completion. It answers from the prompt itself:
 * - a classification prompt ("N、文件类型N：name，类型编码：N，分类依据：..." lines, or "- name（编号:L000N）：..."
 *   lines) gets the type whose name and basis terms occur most in the rest of the prompt;
 * - a mixed-document extraction prompt (plan heads "name（编码:L0000N）：", each followed by its "- field：..." lines)
 *   gets, under each plan's code, one document of the field values found in the text, for the plans with any found;
 * - an extraction prompt ("字段N名称：{name}" and "表格 N 字段-字段M名称：{name}") gets each field's value from a
 *   "name: value" line of the prompt's document text, and each table from a document table that has
 *   the asked columns ("not found" when absent);
 * - a table-merge prompt (a JSON array of {"表格字段": {...}} results) gets the tables merged, duplicate
 *   rows dropped;
 * - any other prompt gets the "name: value" pairs of its text.
 * Images in the messages are read for the text they carry (see Doc). The reply has the
 * chat-completion shape (choices[0].message.content, finish_reason "stop").
 */
package stubs.algo;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Chat {
    private static final Pattern SINGLE_TYPE = Pattern.compile("(?m)^\\d+、文件类型\\d+：(.*?)，类型编码：(\\d+)，分类依据：(.*)$");
    private static final Pattern MIX_TYPE = Pattern.compile("(?m)^- (.*?)（编号:(L\\d+)）：(.*)$");
    private static final Pattern PLAN = Pattern.compile("(?m)^(.*?)（编码:(L\\d+)）：\\s*$");
    private static final Pattern PLAN_FIELD = Pattern.compile("(?m)^- (.*?)：.*$");
    private static final Pattern FIELD = Pattern.compile("(?<![-\\w])字段\\d+名称：\\{([^}]*)\\}");
    private static final Pattern TABLE_FIELD = Pattern.compile("(表格\\s*\\d+\\s*字段)-字段\\d+名称：\\{([^}]*)\\}");
    private static final String NOT_FOUND = "not found";

    private Chat() {
    }

    /** A chat-completion reply to a request {model, messages: [{role, content}], ...}. */
    public static JSONObject complete(JSONObject request) {
        String prompt = promptText(request.getJSONArray("messages"));
        // The content is the JSON text of an answer built from the prompt by fixed pattern rules
        // rather than a model's output, so the same prompt always gives the same reply, and
        // request settings such as temperature or max_tokens are never read, unlike a
        // chat-completion service, which applies them.
        String content = JSON.toJSONString(answer(prompt));
        JSONObject message = new JSONObject(true);
        message.put("role", "assistant");
        message.put("content", content);
        JSONObject choice = new JSONObject(true);
        choice.put("index", 0);
        choice.put("message", message);
        // finish_reason is always "stop" in this stub, whereas a chat-completion service can also
        // report other reasons, such as "length" when a reply is cut off at the token limit.
        choice.put("finish_reason", "stop");
        JSONObject usage = new JSONObject(true);
        // These usage figures are character counts of the prompt and reply text, whereas a
        // chat-completion service reports counts of tokens from its model's tokenizer.
        usage.put("prompt_tokens", prompt.length());
        usage.put("completion_tokens", content.length());
        usage.put("total_tokens", prompt.length() + content.length());
        JSONObject reply = new JSONObject(true);
        reply.put("id", "chatcmpl-" + System.nanoTime());
        reply.put("object", "chat.completion");
        reply.put("created", System.currentTimeMillis() / 1000);
        reply.put("model", request.getString("model"));
        reply.put("choices", new JSONArray(java.util.Collections.singletonList(choice)));
        reply.put("usage", usage);
        return reply;
    }

    static Object answer(String prompt) {
        Matcher single = SINGLE_TYPE.matcher(prompt);
        Matcher mix = MIX_TYPE.matcher(prompt);
        if (single.find()) {
            return classifySingle(prompt, single.reset());
        }
        if (mix.find()) {
            return classifyMix(prompt, mix.reset());
        }
        Matcher plan = PLAN.matcher(prompt);
        if (plan.find()) {
            return extractPlans(prompt, plan.reset());
        }
        Map<String, Set<String>> fields = new LinkedHashMap<>();
        Matcher f = FIELD.matcher(prompt);
        while (f.find()) {
            fields.computeIfAbsent("", k -> new LinkedHashSet<>()).add(f.group(1));
        }
        Matcher t = TABLE_FIELD.matcher(prompt);
        while (t.find()) {
            fields.computeIfAbsent(t.group(1).replaceAll("\\s", ""), k -> new LinkedHashSet<>()).add(t.group(2));
        }
        if (!fields.isEmpty()) {
            return extract(prompt, fields);
        }
        JSONObject merged = mergeTables(prompt);
        if (merged != null) {
            return merged;
        }
        JSONObject pairs = new JSONObject(true);
        Doc.Page page = new Doc.Page(1, 0, 0);
        for (String line : prompt.split("\n")) {
            Doc.Line l = new Doc.Line();
            l.text = line;
            page.lines.add(l);
        }
        Extract.pairs(java.util.Collections.singletonList(page)).forEach((k, v) -> pairs.put(k, v[0]));
        return pairs;
    }

    private static JSONObject classifySingle(String prompt, Matcher types) {
        String text = prompt.replaceAll(SINGLE_TYPE.pattern(), "");
        String best = NOT_FOUND;
        int bestScore = 0;
        while (types.find()) {
            int score = Extract.score(text, Extract.terms(types.group(1), types.group(1), types.group(3)));
            if (score > bestScore) {
                bestScore = score;
                best = types.group(2);
            }
        }
        JSONObject answer = new JSONObject(true);
        answer.put("类型编码", best);
        return answer;
    }

    private static JSONObject classifyMix(String prompt, Matcher types) {
        String text = prompt.replaceAll(MIX_TYPE.pattern(), "");
        JSONObject found = new JSONObject(true);
        while (types.find()) {
            String name = types.group(1).trim();
            if (Extract.score(text, Extract.terms(types.group(1), types.group(3))) > 0) {
                int count = Math.max(1, text.split(Pattern.quote(name), -1).length - 1);
                found.put(types.group(2), count);
            }
        }
        JSONObject answer = new JSONObject(true);
        answer.put("提取对象", found.isEmpty() ? NOT_FOUND : found);
        return answer;
    }

    private static JSONObject extractPlans(String prompt, Matcher plans) {
        String text = prompt.replaceAll(PLAN.pattern(), "").replaceAll(PLAN_FIELD.pattern(), "");
        List<String> codes = new java.util.ArrayList<>();
        List<Integer> heads = new java.util.ArrayList<>();
        List<Integer> bodies = new java.util.ArrayList<>();
        while (plans.find()) {
            codes.add(plans.group(2));
            heads.add(plans.start());
            bodies.add(plans.end());
        }
        heads.add(prompt.length());
        JSONObject answer = new JSONObject(true);
        for (int i = 0; i < codes.size(); i++) {
            JSONObject document = new JSONObject(true);
            boolean found = false;
            Matcher field = PLAN_FIELD.matcher(prompt.substring(bodies.get(i), heads.get(i + 1)));
            while (field.find()) {
                String value = Extract.find(text, field.group(1));
                found |= value != null;
                document.put(field.group(1), value != null ? value : NOT_FOUND);
            }
            if (found) {
                answer.put(codes.get(i), new JSONArray(java.util.Collections.singletonList(document)));
            }
        }
        return answer;
    }

    private static JSONObject extract(String prompt, Map<String, Set<String>> fields) {
        JSONObject common = new JSONObject(true);
        JSONObject tables = new JSONObject(true);
        List<List<List<String>>> docTables = Extract.tables(prompt);
        for (Map.Entry<String, Set<String>> e : fields.entrySet()) {
            if (e.getKey().isEmpty()) {
                for (String name : e.getValue()) {
                    String value = Extract.find(prompt, name);
                    common.put(name, value != null ? value : NOT_FOUND);
                }
                continue;
            }
            JSONArray rows = new JSONArray();
            for (List<List<String>> table : docTables) {
                if (table.get(0).stream().anyMatch(e.getValue()::contains)) {
                    for (Object row : Extract.rows(table)) {
                        JSONObject asked = new JSONObject(true);
                        for (String name : e.getValue()) {
                            Object v = ((JSONObject) row).get(name);
                            asked.put(name, v != null && !"".equals(v) ? v : NOT_FOUND);
                        }
                        rows.add(asked);
                    }
                }
            }
            tables.put(e.getKey(), rows.isEmpty() ? NOT_FOUND : rows);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("非表格字段", common);
        if (!tables.isEmpty()) {
            answer.put("表格字段", tables);
        }
        return answer;
    }

    /** Merges the tables of a JSON array of extraction results found in the prompt, or null. */
    private static JSONObject mergeTables(String prompt) {
        int start = prompt.indexOf('[');
        if (start < 0) {
            return null;
        }
        Object parsed;
        try {
            parsed = JSON.parse(prompt.substring(start, prompt.lastIndexOf(']') + 1));
        } catch (RuntimeException e) {
            return null;
        }
        if (!(parsed instanceof JSONArray)) {
            return null;
        }
        JSONObject tables = new JSONObject(true);
        for (Object item : (JSONArray) parsed) {
            JSONObject part = item instanceof JSONObject ? ((JSONObject) item).getJSONObject("表格字段") : null;
            if (part == null) {
                continue;
            }
            for (Map.Entry<String, Object> t : part.entrySet()) {
                JSONArray rows = (JSONArray) tables.computeIfAbsent(t.getKey(), k -> new JSONArray());
                if (t.getValue() instanceof JSONArray) {
                    for (Object row : (JSONArray) t.getValue()) {
                        if (!rows.contains(row)) {
                            rows.add(row);
                        }
                    }
                }
            }
        }
        if (tables.isEmpty()) {
            return null;
        }
        JSONObject answer = new JSONObject(true);
        answer.put("表格字段", tables);
        return answer;
    }

    /** The text of all messages; image parts contribute the text read from the image they point at. */
    static String promptText(JSONArray messages) {
        StringBuilder sb = new StringBuilder();
        if (messages == null) {
            return "";
        }
        for (Object m : messages) {
            Object content = ((JSONObject) m).get("content");
            if (content instanceof JSONArray) {
                for (Object part : (JSONArray) content) {
                    JSONObject p = (JSONObject) part;
                    if (p.containsKey("text")) {
                        sb.append(p.getString("text")).append('\n');
                    } else if (p.get("image_url") != null) {
                        Object url = p.get("image_url");
                        sb.append(imageText(url instanceof JSONObject ? ((JSONObject) url).getString("url") : url.toString()));
                    }
                }
            } else if (content != null) {
                sb.append(content).append('\n');
            }
        }
        return sb.toString();
    }

    private static String imageText(String ref) {
        try {
            byte[] bytes = Doc.load(ref);
            return bytes == null ? "" : Doc.read(bytes, "image").text();
        } catch (Exception e) {
            return "";
        }
    }
}
