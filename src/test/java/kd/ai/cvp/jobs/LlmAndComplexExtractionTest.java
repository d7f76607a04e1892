package kd.ai.cvp.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ai.cvp.HostTest;
import kd.ai.cvp.common.ClsCommon;
import kd.ai.cvp.core.ie.ComplexExtractService;
import kd.ai.cvp.core.ie.MultiLLMSplitService;
import kd.ai.cvp.entity.ie.ComplexCustomReqVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.IeContentSplitter;
import kd.ai.cvp.utils.IeUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import stubs.host.Main;

/** The LLM stage, local Excel/Word extraction, complex-document (CTIE), simple and split extraction. */
class LlmAndComplexExtractionTest extends HostTest {

    /** What the business app (the callback target) received. */
    static final BlockingQueue<JSONObject> CALLBACKS = new LinkedBlockingQueue<>();

    public static class BizReceiver {
        public void got(String result) {
            CALLBACKS.add(JSON.parseObject(result));
        }
    }

    static final Map<String, String> CALLBACK = Map.of("bizCloudId", "biz", "bizAppId", "jc2",
            "bizCallBackService", "BizReceiver", "bizCallBackMethod", "got");

    @BeforeAll
    static void setUp() throws Exception {
        DispatchServiceHelper.register("biz", "jc2", "BizReceiver", new BizReceiver());
        upload("contract.pdf", pdf(2));
        upload("CONTRACT.PDF", pdf(1));
        upload("scan.pdf", pdf(7));
        upload("big.pdf", pdf(501));
        upload("orders.xlsx", xlsx(false));
        upload("ORDERS.XLSX", xlsx(true));
        upload("contract.docx", docx());
        upload("notes.txt", "Party A: ACME Ltd".getBytes());
        Object text = Main.save("cvp_ie_fieldtype", JSON.parseObject("{\"number\":\"jc2_text\",\"name\":\"文本\",\"types\":\"text\"}")).getPkValue();
        String fields = "[{\"llmextractnum\":\"F1\",\"llmextractfield\":\"Party A\",\"llmfieldtype\":" + text + "},"
                + "{\"llmtabnum\":\"T1\",\"llmtabname\":\"Orders\",\"llmextractnum\":\"F2\",\"llmextractfield\":\"Item\",\"llmfieldtype\":" + text + "},"
                + "{\"llmtabnum\":\"T1\",\"llmtabname\":\"Orders\",\"llmextractnum\":\"F3\",\"llmextractfield\":\"Qty\",\"llmfieldtype\":" + text + "}]";
        plan("JC2_TEXT", "\"extract_way\":\"llm_extract\",\"llm\":\"DOUBAO_PRO\"", fields);
        plan("JC2_VLLM", "\"extract_way\":\"multi_model_extract\",\"multi_model\":\"" + ClsCommon.ClsInfo.DEFAULT_MULTI_LLM_NUMBER
                + "\",\"resolution\":\"2048*2048\"", fields);
        plan("JC2_NOMODEL", "\"extract_way\":\"llm_extract\",\"llm\":\"NO_SUCH_MODEL\"", fields);
        String partyB = "[{\"llmextractnum\":\"F1\",\"llmextractfield\":\"Party A\",\"llmfieldtype\":" + text + "},"
                + "{\"llmextractnum\":\"F4\",\"llmextractfield\":\"Party B\",\"llmfieldtype\":" + text + "}]";
        plan("JC2_RETRY", "\"extract_way\":\"llm_extract\",\"llm\":\"DOUBAO_PRO\"", partyB);
        plan("JC2_VISION_RETRY", "\"extract_way\":\"multi_model_extract\",\"multi_model\":\"DOUBAO_VISION_PRO\"", partyB);
        plan("JC2_VLLM_RETRY", "\"extract_way\":\"multi_model_extract\",\"multi_model\":\"" + ClsCommon.ClsInfo.DEFAULT_MULTI_LLM_NUMBER
                + "\",\"resolution\":\"2048*2048\"", partyB);
    }

    // ------------------------------------------------------------------ the LLM stage

    @Test
    void llmStageRunsBothRoutesAndMergesIntoTheTask() throws Exception {
        // In-house route: a multimodal plan's page images go to KDLLMService on the TaskQueueService.
        String pdfTask = startTie("/jc2/contract.pdf", "JC2_VLLM");
        // AICC route: an Excel file is parsed locally and the text model answers through
        // AiccService#asyncService -> OcrService#llmStreamResponseHandler -> KDLLMResultCallBack.
        String excelTask = startTie("/jc2/orders.xlsx", "JC2_TEXT");

        DynamicObject excel = awaitTie(excelTask, 10);
        assertEquals("success", excel.getString("extractstatus"));
        JSONObject shown = JSON.parseObject((String) Main.dispatch("ai", "cvp", "OcrService#queryTieTaskResult", excelTask))
                .getJSONObject("data").getJSONObject("data");
        assertEquals("ACME Ltd", shown.getJSONObject("llmInfo").getJSONArray("F1").getJSONObject(0).getString("text"));
        assertEquals("Bolt", shown.getJSONObject("llmTableInfo").getJSONArray("T1").getJSONObject(0).getJSONObject("F2").getString("text"));
        assertEquals(2, shown.getJSONObject("llmTableInfo").getJSONArray("T1").size());
        DynamicObject llm = QueryServiceHelper.queryOne("cvp_ie_llm_history", "extractstatus,llmtaskid",
                new QFilter[]{new QFilter("iehistory", "=", excel.getLong("id"))});
        assertEquals("success", llm.getString("extractstatus"));

        DynamicObject pdf = awaitTie(pdfTask, 15);
        assertEquals("success", pdf.getString("extractstatus"));
        assertEquals(ClsCommon.ClsInfo.DEFAULT_MULTI_LLM_NUMBER, pdf.getString("llmnumber"));
        // Pages under the plan's resolution are sent as they are, so the model reads their text.
        assertEquals("ACME Ltd", JSON.parseObject(pdf.getString("integratedllmresult_tag")).getJSONObject("llmInfo")
                .getJSONArray("F1").getJSONObject(0).getString("text"));
        DynamicObject kdTask = QueryServiceHelper.queryOne("cvp_ie_kdllm_task", "taskstatus,callbackstatus,tasktype",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(QueryServiceHelper.queryOne("cvp_ie_llm_history",
                        "llmtaskid", new QFilter[]{new QFilter("iehistory", "=", pdf.getLong("id"))}).getString("llmtaskid")))});
        assertEquals("success", kdTask.getString("taskstatus"));
        assertEquals("ie", kdTask.getString("tasktype"));
        assertTrue(kdTask.getBoolean("callbackstatus"));
    }

    @Test
    void llmStageFailsTheTaskWhenTheModelIsNotConfigured() throws Exception {
        DynamicObject task = awaitTie(startTie("/jc2/orders.xlsx", "JC2_NOMODEL"), 10);
        assertEquals("error", task.getString("extractstatus"));
        assertEquals("未知异常，请联系管理员检查。", task.getString("progressinfo"));
        JSONObject noPlan = JSON.parseObject(IeUtils.ieStartTaskForClassifier("/jc2/orders.xlsx", "all", "JC2_NONE", "", "", "G"));
        assertEquals(40002, noPlan.getIntValue("errorCode"));
    }

    @Test
    void aFieldTheModelDidNotFindIsAskedForAgain() throws Exception {
        DynamicObject task = awaitTie(startTie("/jc2/orders.xlsx", "JC2_RETRY"), 15);
        assertEquals("success", task.getString("extractstatus"));
        assertEquals(Arrays.asList(true, false), firstExtract(task));
        assertEquals("ACME Ltd", JSON.parseObject(task.getString("integratedllmresult_tag")).getJSONObject("llmInfo")
                .getJSONArray("F1").getJSONObject(0).getString("text"));
        // A multimodal plan asks its own model again. The in-house model, which those requests do not reach, keeps the first result.
        DynamicObject vision = awaitTie(startTie("/jc2/contract.pdf", "JC2_VISION_RETRY"), 15);
        assertEquals("success", vision.getString("extractstatus"));
        assertEquals(Arrays.asList(true, false), firstExtract(vision));
        DynamicObject inHouse = awaitTie(startTie("/jc2/contract.pdf", "JC2_VLLM_RETRY"), 15);
        assertEquals("success", inHouse.getString("extractstatus"));
        assertEquals(Collections.singletonList(true), firstExtract(inHouse));
    }

    @Test
    void longTextBlocksStartWithTheTextBeforeThem() {
        assertEquals(List.of("aaaa", "aaaabbbb"), IeContentSplitter.buildNormalLlmInputTextList(List.of("aaaa", "bbbb"), 4, 10));
    }

    // ------------------------------------------------------------------ local Excel and Word

    @Test
    void excelIsExtractedLocallyAndWordStopsAtItsLicence() throws Exception {
        // An upper-case extension is routed to the local parser as a lower-case one is.
        String excelTask = ctie("/jc2/ORDERS.XLSX", false, false, CALLBACK);
        JSONObject delivered = awaitCallback(excelTask, 10);
        assertEquals("success", delivered.getString("status"));
        assertTrue(delivered.getString("docContent").contains("| Bolt | 3 | 12 |"), delivered.getString("docContent"));
        DynamicObject excelRow = awaitRow(() -> ctieRow(excelTask), "callbackresult");
        assertEquals("success", excelRow.getString("extractstatus"));
        assertEquals("true", excelRow.getString("callbackresult"));
        // the table counts every row of the sheet, the header's too
        assertEquals(3, JSON.parseArray(excelRow.getString("layoutdata_tag")).getJSONObject(1).getJSONObject("table").getIntValue("rowNumber"));

        // Quick-parse Word goes to WordExtractService, whose Aspose licence resource is absent: the
        // task fails, and the failure is re-sent to the caller by CTIECallBackBizService.
        String wordTask = ctie("/jc2/contract.docx", true, false, CALLBACK);
        JSONObject failed = awaitCallback(wordTask, 15);
        assertEquals("error", failed.getString("status"));
        assertTrue(failed.getString("progress").startsWith("创建任务失败"), failed.getString("progress"));
        assertEquals("true", awaitRow(() -> ctieRow(wordTask), "callbackresult").getString("callbackresult"));

        JSONObject images = JSON.parseObject(createCtie("/jc2/contract.docx", true, true, null));
        assertEquals(40002, images.getIntValue("errorCode"));
        assertEquals("Word文档快速解析模式暂不支持图片解析。", images.getString("description"));
    }

    // ------------------------------------------------------------------ CTIE

    @Test
    void complexDocumentIsRefusedWithoutLicenceAndExtractedInTestMode() throws Exception {
        JSONObject refused = JSON.parseObject((String) Main.dispatch("ai", "cvp", "OcrService#complexDocExtract",
                "{\"fileUrl\":\"/jc2/contract.pdf\",\"extractTable\":true,\"tableOutType\":\"markdown\"}", JSON.toJSONString(CALLBACK)));
        assertEquals(40002, refused.getIntValue("errorCode"));
        assertEquals("您没有相关视觉识别服务许可，无法使用本功能。", refused.getString("description"));

        String taskId = ctie("/jc2/contract.pdf", false, false, CALLBACK);
        JSONObject delivered = awaitCallback(taskId, 10);
        assertEquals("success", delivered.getString("status"));
        assertTrue(delivered.getString("docContent").contains("Party A: ACME Ltd"), delivered.getString("docContent"));
        DynamicObject row = awaitRow(() -> ctieRow(taskId), "callbackresult");
        assertEquals("success", row.getString("extractstatus"));
        assertTrue(row.getString("layoutdata_tag").contains("Amount: 1000"));
        assertEquals(918, JSON.parseArray(row.getString("pageinfo_tag")).getJSONObject(0).getIntValue("pageWidth"), row.getString("pageinfo_tag"));

        // With page and site data a Word document's tables are built from their cells.
        String sited = JSON.parseObject(new ComplexExtractService().createComplexExtractTask("/jc2/contract.docx",
                new ComplexCustomReqVO("", true, false, true, "markdown", "v1"), CALLBACK, "N", true)).getString("data");
        String withSite = awaitCallback(sited, 10).getString("docContent");
        assertTrue(withSite.contains("| Item| Price | \n| ---| --- | \n| Bolt| 12 |"), withSite);
    }

    @Test
    void complexDocumentRequestChecks() {
        String[][] cases = {
                {"{\"fileUrl\":\"/jc2/notes.txt\"}", "文件格式不是系统支持的格式，请确认后再试。"},
                {"{\"fileUrl\":\"/jc2/none.pdf\"}", "待提取文件不存在或不支持，请重新尝试或者联系管理员处理。"},
                {"{\"fileUrl\":\"/jc2/contract.pdf\",\"bizTaskId\":\"x1\"}", "bizTaskId需要传主键类型字符串，请核实后再试。"},
        };
        for (String[] c : cases) {
            JSONObject reply = JSON.parseObject((String) Main.dispatch("ai", "cvp", "OcrService#complexDocExtract", c[0], "null"));
            assertEquals(40002, reply.getIntValue("errorCode"), c[0]);
            assertEquals(c[1], reply.getString("description"));
        }
        // Quick parsing, asked for in the request, lifts the 500-page limit: the licence check is next.
        String big = "{\"fileUrl\":\"/jc2/big.pdf\"";
        assertEquals("文件页数超出500", JSON.parseObject((String) Main.dispatch("ai", "cvp", "OcrService#complexDocExtract",
                big + "}", "null")).getString("description"));
        assertEquals("您没有相关视觉识别服务许可，无法使用本功能。", JSON.parseObject((String) Main.dispatch("ai", "cvp",
                "OcrService#complexDocExtract", big + ",\"quicklyParse\":true}", "null")).getString("description"));
    }

    // ------------------------------------------------------------------ simple extraction

    @Test
    void simpleExtractionReadsPdfWordAndExcelText() throws Exception {
        String[] files = {"contract.pdf", "contract.docx", "orders.xlsx", "notes.txt", "none.pdf", "CONTRACT.PDF"};
        JSONArray urls = new JSONArray();
        for (String file : files) {
            urls.add("/jc2/" + file);
        }
        String created = (String) Main.dispatch("ai", "cvp", "OcrService#createSimpleComplexDocExtract", urls.toJSONString());
        List<Long> ids = JSON.parseObject(created).getJSONArray("data").toJavaList(Long.class);
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        for (int wait = 0; wait < 50 && rows.values().stream().filter(r -> !"running".equals(r.getString("status"))).count() < files.length; wait++) {
            Thread.sleep(200);
            JSONArray queried = JSON.parseObject((String) Main.dispatch("ai", "cvp", "OcrService#querySimpleComplexDocExtractBatch",
                    JSON.toJSONString(ids))).getJSONArray("data");
            for (int i = 0; i < queried.size(); i++) {
                rows.put(files[ids.indexOf(queried.getJSONObject(i).getLong("taskId"))], queried.getJSONObject(i));
            }
        }

        assertTrue(rows.get("contract.pdf").getString("docContent").contains("Party A: ACME Ltd"));
        assertTrue(rows.get("contract.docx").getString("docContent").contains("Bolt\t12"));
        assertTrue(rows.get("orders.xlsx").getString("docContent").contains("Nut\t5\t2"));
        assertEquals("success", rows.get("orders.xlsx").getString("status"));
        assertEquals("error", rows.get("notes.txt").getString("status"));
        assertEquals("未知文件格式，不进行提取。", rows.get("notes.txt").getString("progress"));
        assertEquals("error", rows.get("none.pdf").getString("status"));
        assertTrue(rows.get("CONTRACT.PDF").getString("docContent").contains("Party A: ACME Ltd"));
    }

    // ------------------------------------------------------------------ split for classification

    @Test
    void multiLlmSplitTakesTheSuggestedPagesAndCallsBack() throws Exception {
        // Built as ClsComplexExtractService builds it for a multimodal classifier.
        MultiLLMSplitService split = new MultiLLMSplitService(1, Arrays.asList(1, 2, 3, 4, 5));
        split.setRealPath("/jc2/scan.pdf");
        split.setCallbackMap(CALLBACK);
        split.setCallFrom("N");
        String taskId = JSON.parseObject(split.createComplexExtractTaskForCls()).getString("data");

        JSONObject delivered = awaitCallback(taskId, 15);
        assertEquals("success", delivered.getString("status"));
        assertEquals(5, delivered.getJSONArray("tieImages").size());
        DynamicObject row = awaitRow(() -> QueryServiceHelper.queryOne("cvp_ie_filesplit", "extractstatus,callbackresult",
                new QFilter[]{new QFilter("taskid", "=", taskId)}), "callbackresult");
        assertEquals("success", row.getString("extractstatus"));
        assertEquals("true", row.getString("callbackresult"));

        MultiLLMSplitService text = new MultiLLMSplitService(1, Arrays.asList(1, 2, 3, 4, 5));
        text.setRealPath("/jc2/notes.txt");
        KDBizException e = assertThrows(KDBizException.class, text::createComplexExtractTaskForCls);
        assertEquals("42000", e.getErrorCode().getCode());
    }

    // ------------------------------------------------------------------ helpers

    private static String startTie(String url, String plan) {
        JSONObject reply = JSON.parseObject(IeUtils.ieStartTaskForClassifier(url, "all", plan, "", "", "G"));
        assertEquals(0, reply.getIntValue("errorCode"), reply.toJSONString());
        return reply.getJSONObject("data").getString("taskId");
    }

    private static DynamicObject awaitTie(String taskId, int seconds) throws InterruptedException {
        QFilter[] byTask = {new QFilter("taskid", "=", taskId)};
        String fields = "id,extractstatus,progressinfo,llmnumber,integratedllmresult_tag";
        await(() -> {
            DynamicObject row = QueryServiceHelper.queryOne("cvp_ie_history", fields, byTask);
            return row != null && Arrays.asList("success", "error").contains(row.getString("extractstatus"));
        }, seconds);
        return QueryServiceHelper.queryOne("cvp_ie_history", fields, byTask);
    }

    private static List<Boolean> firstExtract(DynamicObject task) {
        return QueryServiceHelper.query("cvp_ie_llm_history", "firstextract", new QFilter[]{new QFilter("iehistory", "=", task.getLong("id"))}, "id")
                .stream().map(r -> r.getBoolean("firstextract")).collect(Collectors.toList());
    }

    private static String ctie(String url, boolean quick, boolean images, Map<String, String> callback) {
        JSONObject reply = JSON.parseObject(createCtie(url, quick, images, callback));
        assertEquals(0, reply.getIntValue("errorCode"), reply.toJSONString());
        return reply.getString("data");
    }

    /** The code's own test mode of the complex-document API (as the classifier calls it). */
    private static String createCtie(String url, boolean quick, boolean images, Map<String, String> callback) {
        ComplexCustomReqVO vo = new ComplexCustomReqVO("", true, images, false, "markdown", "v1");
        vo.setQuicklyParse(quick);
        return new ComplexExtractService().createComplexExtractTask(url, vo, callback, "N", true);
    }

    private static DynamicObject ctieRow(String taskId) {
        return CommonUtil.queryDBForUpdate(taskId);
    }

    private static JSONObject awaitCallback(String taskId, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        for (JSONObject got; (got = CALLBACKS.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
            if (taskId.equals(got.getString("taskId"))) {
                return got;
            }
            CALLBACKS.add(got);
            if (System.currentTimeMillis() > end) {
                break;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no callback for task " + taskId);
    }

    /** The row once the field is filled in (the callback is sent before the row is saved). */
    private static DynamicObject awaitRow(Supplier<DynamicObject> row, String field) throws InterruptedException {
        await(() -> !row.get().getString(field).trim().isEmpty(), 5);
        return row.get();
    }

    private static void await(BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(200);
        }
    }

    private static void plan(String number, String model, String fields) {
        Main.save("cvp_ie_mouldplan", JSON.parseObject("{\"number\":\"" + number + "\",\"name\":\"" + number
                + "\",\"status\":\"C\",\"businessconfig\":\"A\",\"usellmextract\":true," + model
                + ",\"reserve_tokens\":4096,\"docdescrip\":\"合同\",\"llmentryentity\":" + fields + "}"));
    }

    private static void upload(String name, byte[] bytes) {
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, "/jc2/" + name, new ByteArrayInputStream(bytes)));
    }

    private static byte[] pdf(int pages) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int p = 1; p <= pages; p++) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 12);
                    cs.newLineAtOffset(72, 700);
                    cs.showText("Party A: ACME Ltd");
                    cs.newLineAtOffset(0, -40);
                    cs.showText("Amount: 1000 (page " + p + ")");
                    cs.endText();
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static byte[] xlsx(boolean picture) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            String[][] orders = {{"Item", "Qty", "Price"}, {"Bolt", "3", "12"}, {"Nut", "5", "2"}};
            XSSFSheet sheet = book.createSheet("Orders");
            for (int r = 0; r < orders.length; r++) {
                for (int c = 0; c < 3; c++) {
                    (c == 0 ? sheet.createRow(r) : sheet.getRow(r)).createCell(c).setCellValue(orders[r][c]);
                }
            }
            XSSFSheet parties = book.createSheet("Parties");
            parties.createRow(0).createCell(0).setCellValue("Party A");
            parties.getRow(0).createCell(1).setCellValue("ACME Ltd");
            if (picture) {
                XSSFClientAnchor nut = new XSSFClientAnchor(0, 0, 0, 0, 0, 2, 1, 3);
                sheet.createDrawingPatriarch().createPicture(nut, book.addPicture(RecognitionAndDesignerTest.png("Nut", 40, 20), Workbook.PICTURE_TYPE_PNG));
            }
            book.write(out);
            return out.toByteArray();
        }
    }

    private static byte[] docx() throws Exception {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.createParagraph().createRun().setText("Party A: ACME Ltd");
            var table = doc.createTable(2, 2);
            table.getRow(0).getCell(0).setText("Item");
            table.getRow(0).getCell(1).setText("Price");
            table.getRow(1).getCell(0).setText("Bolt");
            table.getRow(1).getCell(1).setText("12");
            doc.write(out);
            return out.toByteArray();
        }
    }
}
