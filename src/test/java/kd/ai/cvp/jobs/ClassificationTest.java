/*
 * Seeds uploaded files, file rows, recognition templates, extraction plans, LLM prompts and
 * classifiers once, keeps their ids in static fields, then drives classification through the
 * service dispatch API, the task service, the keyword start service and the test and formal
 * operate classes. Most tests create a task and poll its history row through waitDone until every
 * file entry reaches success or error, then check the entries or the query API's JSON. The seeded
 * rows persist across tests, so tests reuse the same classifiers and files, and lastTask picks the
 * newest history row of a classifier. One test points the OCR host system property at a local stub
 * server and restores it before returning.
 */
package kd.ai.cvp.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;


import com.sun.net.httpserver.HttpServer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.HostTest;
import kd.ai.cvp.common.ClsCommon;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.core.cls.ClassifierTaskService;
import kd.ai.cvp.core.op.ClassifierOperateFormal;
import kd.ai.cvp.core.op.ClassifierOperateTest;
import kd.ai.cvp.entity.classifier.ClsRecoginzeData;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.ai.cvp.task.cls.ClsKeyWordsStartService;
import kd.ai.cvp.utils.ClsUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import stubs.host.Main;

/**
 * Classification tasks (create, query), keyword classification with per-page OCR, LLM
 * classification (text, pre-extracted document, multimodal) and its reply, extraction results copied
 * into the history, the formal queue and single-file classification, on a PNG and a WebP carrying their
 * text and a two-page PDF made here (recognition gets fields from the WebP only: the app re-encodes a PNG
 * before recognising it; the pages it renders from a PDF carry no text for the keyword classifier).
 */
class ClassificationTest extends HostTest {

    /**
     * Storage folder of every upload; the fileurl values saved in seed hard-code the same prefix,
     * so both must change together.
     */
    private static final String DIR = "/jb1/";
    /**
     * Terminal statuses: waitDone and waitTask stop polling when a status is in this list, and any
     * other value counts as still running.
     */
    private static final List<String> DONE = Arrays.asList("success", "error");
    /**
     * Primary keys of the classifier rows made in seed; txt, doc and mm are LLM classifiers by
     * plain text, by the default text extract model and by page images, and mix, ie and ieDoc
     * route document types to extraction plans.
     */
    private static long kw;
    private static long txt;
    private static long doc;
    private static long mm;
    private static long mix;
    private static long mixed;
    private static long ie;
    private static long ieDoc;
    /**
     * Ids of cvp_cls_file rows for the uploaded files; their declared size and page count are what
     * target() hands to the services.
     */
    private static long png;
    private static long plain;
    private static long conPng;
    private static long pdf;
    private static long webp;
    /**
     * Id of the invoice recognition template; the single-classify test expects it back as tId.
     */
    private static long tinv;

    /**
     * Runs once before all tests, and every later test depends on the ids it stores.
     */
    @BeforeAll
    static void seed() throws Exception {
        // prompt saves only when no config with this number exists, so a prompt seeded earlier in
        // the run wins; this one has two %s slots, for the type list and the document content.
        prompt("classify_llm_prompt", "可选的文件类型：\n%s\n判断文档的类型，只返回JSON：{\"类型编码\": 编码}，无法判断为not found。\n文档内容：\n%s");
        prompt("classify_multi_llm_prompt", "可选的文件类型：\n%s\n判断图片中文档的类型，只返回JSON：{\"类型编码\": 编码}，无法判断为not found。");
        // The PNG and WebP invoices carry different numbers (5.00/55.00 against 7.00/77.00), so a
        // test asserting 77.00 or 7.00 proves the WebP was the file recognised.
        upload("invoice.png", RecognitionAndDesignerTest.png("INVOICE No 002\nTax amount: 5.00\nTotal: 55.00", 200, 100));
        upload("invoice.webp", RecognitionAndDesignerTest.webp("INVOICE No 003\nTax amount: 7.00\nTotal: 77.00"));
        upload("plain.png", RecognitionAndDesignerTest.png("Meeting notes", 200, 100));
        upload("contract.png", RecognitionAndDesignerTest.png("CONTRACT between A and B\nParty A: Acme", 200, 100));
        // Two pages: the first holds the contract keywords, the second only party B and a
        // signature line, so the keyword test sees pages 1 and 2.
        upload("contract.pdf", pdf(new String[]{"CONTRACT between A and B", "Party A: Acme"}, new String[]{"Party B: Bolt", "Signed"}));
        // A text file, used where an unsupported file type must be refused.
        upload("notes.txt", "notes".getBytes("UTF-8"));
        // One page holding both a contract and an invoice, so the mixed classifier should find two
        // document types on it, with Acme and 6.00 as their extracted values.
        upload("mixed.pdf", pdf(new String[]{"CONTRACT between A and B", "Party A: Acme", "INVOICE No 5", "Tax amount: 1.00", "Total: 6.00"}));
        // filesize and pagenum are declared here rather than measured from the bytes; contract.pdf
        // declares 2 pages to match its content.
        plain = id(Main.save("cvp_cls_file", JSON.parseObject("{\"filename\":\"plain.png\",\"fileurl\":\"/jb1/plain.png\",\"filetype\":\"png\",\"filesize\":300,\"pagenum\":1}")));
        conPng = id(Main.save("cvp_cls_file", JSON.parseObject("{\"filename\":\"contract.png\",\"fileurl\":\"/jb1/contract.png\",\"filetype\":\"png\",\"filesize\":300,\"pagenum\":1}")));
        png = id(Main.save("cvp_cls_file", JSON.parseObject("{\"filename\":\"invoice.png\",\"fileurl\":\"/jb1/invoice.png\",\"filetype\":\"png\",\"filesize\":300,\"pagenum\":1}")));
        webp = id(Main.save("cvp_cls_file", JSON.parseObject("{\"filename\":\"invoice.webp\",\"fileurl\":\"/jb1/invoice.webp\",\"filetype\":\"webp\",\"filesize\":200,\"pagenum\":1}")));
        pdf = id(Main.save("cvp_cls_file", JSON.parseObject("{\"filename\":\"contract.pdf\",\"fileurl\":\"/jb1/contract.pdf\",\"filetype\":\"pdf\",\"filesize\":1800,\"pagenum\":2}")));
        mixed = id(Main.save("cvp_cls_file", JSON.parseObject("{\"filename\":\"mixed.pdf\",\"fileurl\":\"/jb1/mixed.pdf\",\"filetype\":\"pdf\",\"filesize\":1800,\"pagenum\":1}")));
        // The table entry maps key Total to name 合计, which the keyword test reads back from
        // tableField in the recognised result.
        tinv = id(Main.save("cvp_template", JSON.parseObject("{\"number\":\"JB1-INV\",\"name\":\"发票\",\"algoid\":\"ocr-inv\",\"status\":\"B\",\"bindingdata\":\"1\","
                + "\"temptageinfo\":\"{\\\"distinguishPos\\\":{\\\"table\\\":[{\\\"key\\\":\\\"Total\\\",\\\"name\\\":\\\"合计\\\"}]}}\"}")));
        // Contract template with an empty table list, used as the recognition target of the
        // contract type.
        long tcon = id(Main.save("cvp_template", JSON.parseObject("{\"number\":\"JB1-CON\",\"name\":\"合同\",\"algoid\":\"ocr-con\",\"status\":\"B\",\"bindingdata\":\"1\","
                + "\"temptageinfo\":\"{\\\"distinguishPos\\\":{\\\"table\\\":[]}}\"}")));
        // Extraction plan with commonextract set and no field entries; ie and ieDoc point the
        // invoice type at it, and the tests expect Total 55.00 from invoice.png.
        long plan = id(Main.save("cvp_ie_mouldplan", JSON.parseObject("{\"number\":\"JB1-PLAN\",\"name\":\"发票提取\",\"status\":\"C\",\"businessconfig\":\"A\",\"commonextract\":true}")));
        // Keyword classifier (method "1"): each entry pairs a template id with comma-separated
        // keywords, so a file containing INVOICE or Tax should land on tinv.
        kw = id(Main.save("cvp_cls_info", JSON.parseObject("{\"number\":\"JB1-KW\",\"name\":\"票据\",\"classifier_method\":\"1\",\"template_infos\":["
                + "{\"included_template\":" + tinv + ",\"keyoword\":\"INVOICE,Tax\"},{\"included_template\":" + tcon + ",\"keyoword\":\"CONTRACT,Party\"}]}")));
        // Shared fragment spliced into txt, doc and mm: two document types, each with a clsdesc
        // text and a recognition template under keycode custom.
        String types = "\"template_infos\":[{\"doctypename\":\"发票\",\"clsdesc\":\"INVOICE Tax\",\"tempid\":" + tinv + ",\"tempformid\":\"cvp_template\",\"keycode\":\"custom\"},"
                + "{\"doctypename\":\"合同\",\"clsdesc\":\"CONTRACT Party\",\"tempid\":" + tcon + ",\"tempformid\":\"cvp_template\",\"keycode\":\"custom\"}]";
        // Method "3" with a text model and no text_extract_model, unlike doc below.
        txt = id(Main.save("cvp_cls_info", JSON.parseObject("{\"number\":\"JB1-TXT\",\"classifier_method\":\"3\",\"classifier_llmtype\":\"text_model\"," + types + "}")));
        doc = id(Main.save("cvp_cls_info", JSON.parseObject("{\"number\":\"JB1-DOC\",\"classifier_method\":\"3\",\"classifier_llmtype\":\"text_model\","
                + "\"text_extract_model\":\"" + ClsCommon.ClsInfo.DEFAULT_TEXT_EXTRACT_MODEL + "\"," + types + "}")));
        // Multimodal classifier using the default multi-LLM number, so PDF pages are sent as
        // images.
        mm = id(Main.save("cvp_cls_info", JSON.parseObject("{\"number\":\"JB1-MM\",\"classifier_method\":\"3\",\"classifier_llmtype\":\"multimodal_model\","
                + "\"multi_llm\":\"" + ClsCommon.ClsInfo.DEFAULT_MULTI_LLM_NUMBER + "\"," + types + "}")));
        // A classifier of mixed documents: each document type has an extraction plan with its own field.
        prompt("classify_kd_multi_llm_prompt", "可选的文件类型：\n%s\n判断图片中各页文档的类型，只返回JSON：{\"提取对象\": {编号: 页数}}。");
        // Extraction prompt with one %s slot, used together with the mixed-document prompt above.
        prompt("tie_kd_multi_llm_prompt", "按文档类型提取以下字段，只返回JSON：\n%s");
        // The field type's primary key is concatenated as text into both plans' llmfieldtype.
        Object text = Main.save("cvp_ie_fieldtype", JSON.parseObject("{\"number\":\"jb1_text\",\"name\":\"文本\",\"types\":\"text\"}")).getPkValue();
        // Each plan extracts one field, F1 Total for invoices and F2 Party A for contracts, which
        // yield the 6.00 and Acme checked in the LLM test.
        long invPlan = id(Main.save("cvp_ie_mouldplan", JSON.parseObject("{\"number\":\"JB1-MIX-INV\",\"name\":\"发票\",\"status\":\"C\",\"businessconfig\":\"A\","
                + "\"llmentryentity\":[{\"llmextractnum\":\"F1\",\"llmextractfield\":\"Total\",\"llmfieldtype\":" + text + "}]}")));
        long conPlan = id(Main.save("cvp_ie_mouldplan", JSON.parseObject("{\"number\":\"JB1-MIX-CON\",\"name\":\"合同\",\"status\":\"C\",\"businessconfig\":\"A\","
                + "\"llmentryentity\":[{\"llmextractnum\":\"F2\",\"llmextractfield\":\"Party A\",\"llmfieldtype\":" + text + "}]}")));
        // supportmix true with both types pointing at plans (keycode ie) marks this as the
        // mixed-document classifier.
        mix = id(Main.save("cvp_cls_info", JSON.parseObject("{\"number\":\"JB1-MIX\",\"classifier_method\":\"3\",\"classifier_llmtype\":\"multimodal_model\",\"supportmix\":true,"
                + "\"multi_llm\":\"" + ClsCommon.ClsInfo.DEFAULT_MULTI_LLM_NUMBER + "\",\"template_infos\":["
                + "{\"doctypename\":\"发票\",\"clsdesc\":\"INVOICE Tax\",\"tempid\":" + invPlan + ",\"tempformid\":\"cvp_ie_mouldplan\",\"keycode\":\"ie\"},"
                + "{\"doctypename\":\"合同\",\"clsdesc\":\"CONTRACT Party\",\"tempid\":" + conPlan + ",\"tempformid\":\"cvp_ie_mouldplan\",\"keycode\":\"ie\"}]}")));
        // The invoice type points at an extraction plan and the contract type at a recognition
        // template, so one task covers a plan file, a template file and a file of no type.
        ie = id(Main.save("cvp_cls_info", JSON.parseObject("{\"number\":\"JB1-IE\",\"classifier_method\":\"3\",\"classifier_llmtype\":\"text_model\",\"template_infos\":["
                + "{\"doctypename\":\"发票\",\"clsdesc\":\"INVOICE Tax\",\"tempid\":" + plan + ",\"tempformid\":\"cvp_ie_mouldplan\",\"keycode\":\"ie\"},"
                + "{\"doctypename\":\"合同\",\"clsdesc\":\"CONTRACT Party\",\"tempid\":" + tcon + ",\"tempformid\":\"cvp_template\",\"keycode\":\"custom\"}]}")));
        // Same invoice plan, but with a text extract model set, so the plan can reuse the
        // document's pre-extraction.
        ieDoc = id(Main.save("cvp_cls_info", JSON.parseObject("{\"number\":\"JB1-IEDOC\",\"classifier_method\":\"3\",\"classifier_llmtype\":\"text_model\",\"text_extract_model\":\"kingdee_fileextract_v1\",\"template_infos\":["
                + "{\"doctypename\":\"发票\",\"clsdesc\":\"INVOICE Tax\",\"tempid\":" + plan + ",\"tempformid\":\"cvp_ie_mouldplan\",\"keycode\":\"ie\"}]}")));
    }

    /** The API records the task and its files, then stops at the licence; the query shows them. */
    @Test
    void createTaskByApiStopsAtLicenceAndQueryShowsItsFiles() {
        // Arguments are the classifier number, "bill", "1" and a JSON array of file URLs; gone.pdf
        // was never uploaded.
        JSONObject created = JSON.parseObject((String) Main.dispatch("ai", "cvp", "OcrClassifierService#createClassifyFilesTask",
                "JB1-KW", "bill", "1", "[\"/jb1/contract.pdf\",\"/jb1/invoice.png\",\"/jb1/gone.pdf\"]"));
        // The call fails with 40002 at the licence check, yet the task and its files are already
        // recorded, which the query below relies on.
        assertEquals(40002, created.getIntValue("errorCode"));
        assertTrue(created.getString("description").contains("许可"));

        // false selects the newest non-test history row of the keyword classifier, the one this
        // call created.
        String taskId = lastTask(kw, false);
        JSONObject data = JSON.parseObject((String) Main.dispatch("ai", "cvp", "OcrClassifierService#queryClassifyResult", taskId)).getJSONObject("data");
        assertEquals("1", data.getString("claType"));
        JSONArray files = data.getJSONObject("claData").getJSONArray("claFileInfos");
        assertEquals(Arrays.asList("contract.pdf", "invoice.png", "gone.pdf"), files.stream().map(f -> ((JSONObject) f).getString("imageName")).collect(Collectors.toList()));
        // The two stored files stay running because processing stopped at the licence, while the
        // missing file ends as success with a not-supported progress message rather than as error.
        assertEquals(Arrays.asList("running", "running", "success"), files.stream().map(f -> ((JSONObject) f).getString("status")).collect(Collectors.toList()));
        assertEquals("文档不支持分类识别。", files.getJSONObject(2).getString("progress"));
        // Both an empty id and an id with no row give the same task-not-found description.
        for (String unknown : Arrays.asList("", "404")) {
            JSONObject none = JSON.parseObject((String) Main.dispatch("ai", "cvp", "OcrClassifierService#queryClassifyResult", unknown));
            assertEquals("任务不存在", none.getString("description"));
        }
    }

    /** Unknown classifier, no files, and the test run's 20-page limit against the bill's 100. */
    @Test
    void createTaskChecksClassifierFilesAndPageLimits() {
        // An unknown classifier number is refused before any file is looked at.
        assertEquals("组合识别器不存在，请核实后再试。", JSON.parseObject((String) Main.dispatch("ai", "cvp", "OcrClassifierService#createClassifyFilesTask",
                "JB1-NONE", "bill", "1", "[\"/jb1/invoice.png\"]")).getString("description"));
        // An empty URL array fails the required-parameter check.
        assertTrue(JSON.parseObject((String) Main.dispatch("ai", "cvp", "OcrClassifierService#createClassifyFilesTask",
                "JB1-KW", "bill", "1", "[]")).getString("description").startsWith("必要参数为空"));

        // Declares 21 pages while pointing at the two-page contract.pdf; only the declared pagenum
        // reaches the limit check.
        String big = String.valueOf(id(Main.save("cvp_cls_file", JSON.parseObject("{\"filename\":\"big.pdf\",\"fileurl\":\"/jb1/contract.pdf\",\"filetype\":\"pdf\",\"pagenum\":21}"))));
        // Arguments are classifier id, comma-separated file ids, "C" and the test flag; a test run
        // caps at 20 pages, so 21 fails.
        KDBizException test = assertThrows(KDBizException.class, () -> ClassifierTaskService.createClsTask(String.valueOf(kw), big, "C", true));
        assertTrue(test.getMessage().contains("超过20页"));
        // As a bill run, 21 pages pass the 100-page cap and the call stops at the licence instead.
        KDBizException bill = assertThrows(KDBizException.class, () -> ClassifierTaskService.createClsTask(String.valueOf(kw), big, "C", false));
        assertTrue(bill.getMessage().contains("许可"));
    }

    /** A test task behind the licence check, classified by keywords page by page and recognised. */
    @Test
    void keywordClassificationRecognisesEachMatchedPage() throws Exception {
        // Creation throws at the licence but leaves a test history row, which lastTask then finds.
        assertThrows(KDBizException.class, () -> ClassifierTaskService.createClsTask(String.valueOf(kw), pdf + "," + webp, "C", true));
        String taskId = lastTask(kw, true);
        // Starts the keyword service directly, skipping the licence check, with file descriptors
        // built as startTask would build them.
        ClsKeyWordsStartService.asyncStartTask(taskId, kw, Arrays.asList(target(pdf), target(webp)), RequestContext.get());
        DynamicObject history = waitDone(taskId, 15);

        // The WebP matches INVOICE/Tax, so it takes the invoice type and its recognised Total is
        // the WebP's 77.00.
        DynamicObject image = entry(history, webp);
        assertEquals("发票", image.getString("doctypename"));
        assertEquals("完成", image.getString("progress"));
        DynamicObject page = image.getDynamicObjectCollection("subentryentity").get(0);
        assertEquals("success", page.getString("targetstatus"));
        JSONObject recognised = JSON.parseObject(page.getString("recresult_tag"));
        assertEquals("77.00", recognised.getJSONObject("ocrResult").getJSONObject("ocrData").getString("Total"));
        assertEquals("合计", recognised.getJSONArray("tableField").getJSONObject(0).getString("name"));
        // The PDF entry has one sub-entry per page, numbered from 1.
        assertEquals(Arrays.asList(1, 2), entry(history, pdf).getDynamicObjectCollection("subentryentity").stream()
                .map(s -> s.getInt("pagenum")).collect(Collectors.toList()));

        // The test operator accepts only keyword classifiers, so the LLM classifier txt is
        // refused.
        assertTrue(assertThrows(KDBizException.class, () -> ClassifierOperateTest.instance.operate(
                new ArrayList<>(Collections.singletonList(target(png))), txt)).getMessage().contains("仅支持关键词类型识别模式"));
        // A txt file is refused by file type before classification.
        ClsTargetFile notes = new ClsTargetFile(DIR + "notes.txt", "1", "notes.txt", "txt", "5", StorageTypeEnum.ATTACHMENT);
        assertTrue(assertThrows(KDBizException.class, () -> ClassifierOperateTest.instance.operate(
                new ArrayList<>(Collections.singletonList(notes)), kw)).getMessage().contains("该文件类型不支持"));
        // An empty file list is refused as well.
        assertThrows(KDBizException.class, () -> ClassifierOperateTest.instance.operate(new ArrayList<>(), kw));

        // A classification service that answers with an error code leaves every page of a PDF unclassified, with its reason.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The stub answers HTTP 200 with errorCode 40000 in the body, so the failure has to be
        // read from the JSON reply.
        refusing.createContext("/", ex -> {
            byte[] body = "{\"errorCode\":40000,\"description\":\"服务繁忙\",\"data\":null}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        refusing.start();
        // The current host is saved so the finally block can restore it for later tests.
        String host = System.getProperty("cvp.ocr.service.host");
        // Port 0 lets the system pick a free port, read back from the bound address.
        System.setProperty("cvp.ocr.service.host", "http://127.0.0.1:" + refusing.getAddress().getPort());
        try {
            // operate runs synchronously and returns one recognise entry per PDF page, each
            // carrying the service's description as its progress.
            List<ClsRecoginzeData> pages = ClassifierOperateTest.instance.operate(new ArrayList<>(Collections.singletonList(target(pdf))), kw).getClaRecoginzeDatas();
            assertEquals(Arrays.asList("服务繁忙", "服务繁忙"), pages.stream().map(ClsRecoginzeData::getProgress).collect(Collectors.toList()));
        } finally {
            System.setProperty("cvp.ocr.service.host", host);
            refusing.stop(0);
        }
    }

    /** Text (AICC reply), pre-extracted document and multimodal (in-house reply) classification. */
    @Test
    void llmClassificationOfTextDocumentAndPageImages() throws Exception {
        // Three test tasks start at once and run concurrently; each call returns the new history
        // id.
        String byText = ClassifierTaskService.createClsTask(String.valueOf(txt), String.valueOf(png), "C", true);
        String byDoc = ClassifierTaskService.createClsTask(String.valueOf(doc), pdf + "," + png, "C", true);
        String byImages = ClassifierTaskService.createClsTask(String.valueOf(mm), pdf + "," + png, "C", true);

        // The invoice PNG is classified from its text, which is stored in filecontent_tag, and
        // llmclsid holds the id of the LLM request.
        DynamicObject text = entry(waitDone(byText, 20), png);
        assertEquals("发票", text.getString("doctypename"));
        assertTrue(text.getString("filecontent_tag").contains("Tax amount"));
        assertNotEquals(0L, text.getLong("llmclsid"));
        // Recognition with the invoice template puts its table name 合计 into the page result.
        assertTrue(text.getDynamicObjectCollection("subentryentity").get(0).getString("recresult_tag").contains("合计"));
        // waitDone reloads the history on each call, so calling it again for the PNG entry reads
        // the current state.
        DynamicObject document = entry(waitDone(byDoc, 20), pdf);
        assertEquals("合同", document.getString("doctypename"));
        assertEquals("发票", entry(waitDone(byDoc, 20), png).getString("doctypename"));
        assertEquals("success", document.getString("status"));
        DynamicObject images = entry(waitDone(byImages, 25), pdf);
        assertEquals("合同", images.getString("doctypename"));
        assertEquals("发票", entry(waitDone(byImages, 25), png).getString("doctypename"));
        // The multimodal classifier keeps one sub-entry per PDF page, two here.
        assertEquals(2, images.getDynamicObjectCollection("subentryentity").size());

        // A sheet of mixed documents is extracted with the plan of each document type found on it.
        String byPlans = ClassifierTaskService.createClsTask(String.valueOf(mix), String.valueOf(mixed), "C", true);
        // The mixed sheet ends in success once both plans have run.
        assertEquals("success", entry(waitDone(byPlans, 25), mixed).getString("status"));
        // multiplePlanResults holds one result per document type found on the first file.
        JSONArray plans = JSON.parseObject((String) Main.dispatch("ai", "cvp", "OcrClassifierService#queryClassifyResult", byPlans)).getJSONObject("data")
                .getJSONObject("claData").getJSONArray("claRecoginzeDatas").getJSONObject(0).getJSONArray("multiplePlanResults");
        // Each result becomes type name plus the text of the first value in llmInfo, whatever its
        // key; sorting removes any dependence on plan order, giving 发票:6.00 then 合同:Acme.
        assertEquals(Arrays.asList("发票:6.00", "合同:Acme"), plans.stream().map(p -> ((JSONObject) p).getString("clsTypeName") + ":"
                + ((JSONArray) ((JSONObject) p).getJSONArray("llmDatas").getJSONObject(0).getJSONObject("llmInfo").values().iterator().next()).getJSONObject(0).getString("text"))
                .sorted().collect(Collectors.toList()));
    }

    /** The reply handler: an error reply, a "not found" answer, and a repeated reply for a finished file. */
    @Test
    void llmReplyHandlerMarksErrorsNoMatchAndSkipsFinishedFiles() {
        // Builds a test history directly, with made-up LLM request ids that reply() answers; the
        // third entry is already finished as a contract.
        DynamicObject history = Main.save("cvp_cls_history", JSON.parseObject("{\"clsinfo\":" + txt + ",\"istest\":true,\"entryentity\":["
                + "{\"clsfileid\":" + png + ",\"llmclsid\":9100001,\"status\":\"extract_suc\"},"
                + "{\"clsfileid\":" + pdf + ",\"llmclsid\":9100002,\"status\":\"extract_suc\"},"
                + "{\"clsfileid\":" + png + ",\"llmclsid\":9100003,\"status\":\"success\",\"doctypename\":\"合同\"}]}"));
        // An error reply marks its entry as error and stores the reply message as progress.
        reply(9100001, "error", "aicc.100002", "", "模型超时");
        // A "not found" answer still ends in success, with not found stored as the type name.
        reply(9100002, "success", "0", "{\"choices\":[{\"finish_reason\":\"stop\",\"message\":{\"content\":\"{\\\"类型编码\\\":\\\"not found\\\"}\"}}]}", "success");
        // A reply for an entry already at success leaves its earlier type, 合同, unchanged.
        reply(9100003, "success", "0", "{\"choices\":[{\"finish_reason\":\"stop\",\"message\":{\"content\":\"{\\\"类型编码\\\":\\\"1\\\"}\"}}]}", "success");

        // Entries are checked by position, in the order the history was saved.
        List<DynamicObject> entries = BusinessDataServiceHelper.loadSingle(history.getPkValue(), "cvp_cls_history").getDynamicObjectCollection("entryentity");
        assertEquals("error", entries.get(0).getString("status"));
        assertEquals("模型超时", entries.get(0).getString("progress"));
        assertEquals("success", entries.get(1).getString("status"));
        assertEquals("not found", entries.get(1).getString("doctypename"));
        assertEquals("合同", entries.get(2).getString("doctypename"));
    }

    /** A file classified to an extraction plan gets the plan's extraction result copied in. */
    @Test
    void extractionResultIsCopiedIntoClassificationHistory() throws Exception {
        // Files in order: no type (plain), contract template (conPng) and invoice plan (png).
        String taskId = ClassifierTaskService.createClsTask(String.valueOf(ie), plain + "," + conPng + "," + png, "C", true);
        // png finishes in success only after the plan's extraction result has come in.
        DynamicObject entry = entry(waitDone(taskId, 25), png);
        assertEquals("success", entry.getString("status"));
        // The files of no type and of a recognition template keep their outcome when the other file's extraction result comes in.
        assertEquals(Arrays.asList("success", "success"), Arrays.asList(entry(waitDone(taskId, 25), plain).getString("status"),
                entry(waitDone(taskId, 25), conPng).getString("status")));
        // The extracted file keeps a single sub-entry.
        assertEquals(1, entry.getDynamicObjectCollection("subentryentity").size());

        JSONObject data = JSON.parseObject((String) Main.dispatch("ai", "cvp", "OcrClassifierService#queryClassifyResult", taskId)).getJSONObject("data");
        // Index 2 is png, the third file in the list given to createClsTask.
        JSONObject result = data.getJSONObject("claData").getJSONArray("claRecoginzeDatas").getJSONObject(2);
        assertEquals("发票", result.getString("templateName"));
        // Extraction reads the PNG's own text, so Total is 55.00.
        assertEquals("55.00", result.getJSONObject("tieResult").getJSONObject("tieInfo").getJSONArray("Total").getJSONObject(0).getString("text"));

        // A classifier that pre-extracts the document reuses that extraction for the plan.
        String reused = ClassifierTaskService.createClsTask(String.valueOf(ieDoc), String.valueOf(png), "C", true);
        // The plan result matches the normal path, 55.00, while reusing the document
        // pre-extraction.
        assertEquals("success", entry(waitDone(reused, 25), png).getString("status"));
        assertEquals("55.00", JSON.parseObject((String) Main.dispatch("ai", "cvp", "OcrClassifierService#queryClassifyResult", reused)).getJSONObject("data")
                .getJSONObject("claData").getJSONArray("claRecoginzeDatas").getJSONObject(0).getJSONObject("tieResult").getJSONObject("tieInfo")
                .getJSONArray("Total").getJSONObject(0).getString("text"));
    }

    /** The formal queue classifies a bill's files into recognition tasks, and the recogniser runs them. */
    @Test
    void formalQueueMakesRecognitionTasksAndRecognisesThem() throws Exception {
        // The bill id keys the classifier task that waitTask looks up.
        ClassifierOperateFormal.instance.operate(new ArrayList<>(Arrays.asList(attachment("invoice.webp", "webp"), attachment("contract.pdf", "pdf"))), "JB1-BILL", kw);
        // A bill holding only a txt file, whose task is expected to fail.
        ClassifierOperateFormal.instance.operate(new ArrayList<>(Collections.singletonList(attachment("notes.txt", "txt"))), "JB1-BILL-TXT", kw);
        // Both tasks run asynchronously, so each is polled until it reaches a terminal status.
        DynamicObject task = waitTask("JB1-BILL");
        assertEquals("success", task.getString("billstatus"));
        DynamicObject failed = waitTask("JB1-BILL-TXT");
        assertEquals("error", failed.getString("billstatus"));
        assertTrue(failed.getString("process").contains("该文件类型不支持"));
        // the files of a failed task stay unclassified
        assertEquals("await", BusinessDataServiceHelper.loadSingle(failed.getPkValue(), "cvp_classifier_task")
                .getDynamicObjectCollection("cvp_cls_original_info").get(0).getString("clstype"));

        // Recognition tasks point at their classifier task through billno, holding its primary key
        // as text.
        QFilter ofTask = new QFilter("billno", "=", task.getPkValue().toString());
        // Rows become templatenum:billstatus and are sorted, so JB1-INV sorts before null ("J"
        // precedes "n"); the WebP gives the one template row and the two null:non rows have no
        // template.
        List<String> templates = QueryServiceHelper.query("cvp_classifier_rec_task", "templatenum,billstatus", new QFilter[]{ofTask}).stream()
                .map(r -> r.getString("templatenum") + ":" + r.getString("billstatus")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("JB1-INV:new", "null:non", "null:non"), templates);

        // Runs the recognition job once, and it finishes in the background.
        Main.runTask("kd.ai.cvp.task.cls.RecService#excuteTask");
        DynamicObject rec = null;
        // Polls up to 50 times, 100 ms apart, about 5 seconds, until the invoice row reaches
        // success.
        for (int i = 0; i < 50 && (rec == null || !"success".equals(rec.getString("billstatus"))); i++) {
            Thread.sleep(100);
            rec = QueryServiceHelper.queryOne("cvp_classifier_rec_task", "billstatus,recdata", new QFilter[]{ofTask, new QFilter("templatenum", "=", "JB1-INV")});
        }
        assertEquals("success", rec.getString("billstatus"));
        // recdata holds the WebP's recognition, so Total is 77.00.
        assertEquals("77.00", JSON.parseObject(rec.getString("recdata")).getJSONObject("ocrResult").getJSONObject("ocrData").getString("Total"));
    }

    /** Single-file classify and recognise through the published classifier. */
    @Test
    void singleClassifyUsesThePublishedClassifier() {
        // complete(...) holding for the keyword classifier is the precondition for single classify
        // to use it.
        assertTrue(ClsUtils.complete(BusinessDataServiceHelper.loadSingle(kw, "cvp_cls_info")));
        // The result comes back as an object rather than JSON text, so JSON.toJSON converts it
        // before reading fields.
        JSONObject matched = (JSONObject) JSON.toJSON(Main.dispatch("ai", "cvp", "OcrClassifierService#singleClassify",
                "bill", String.valueOf(kw), "invoice.webp", "webp", "200", DIR + "invoice.webp", "att"));
        assertEquals("success", matched.getString("status"));
        // Tax amount 7.00 comes from the WebP; the template number and id are those of the invoice
        // template.
        assertEquals("7.00", matched.getJSONObject("data").getJSONObject("ocrResult").getJSONObject("ocrData").getString("Tax amount"));
        assertEquals("JB1-INV", matched.getString("templateNum"));
        assertEquals(String.valueOf(tinv), matched.getString("tId"));
        // A file matching no keywords gives status no_cls instead of an exception.
        JSONObject none = (JSONObject) JSON.toJSON(Main.dispatch("ai", "cvp", "OcrClassifierService#singleClassify",
                "bill", String.valueOf(kw), "plain.png", "png", "300", DIR + "plain.png", "att"));
        assertEquals("no_cls", none.getString("status"));

        // The txt classifier is refused, and the message is checked on the innermost cause.
        Exception unpublished = assertThrows(Exception.class, () -> Main.dispatch("ai", "cvp", "OcrClassifierService#singleClassify",
                "bill", String.valueOf(txt), "invoice.png", "png", "300", DIR + "invoice.png", "att"));
        assertTrue(String.valueOf(rootMessage(unpublished)).contains("请重新发布"));
    }

    // ---------------------------------------------------------------- inputs and waiting

    private static void reply(long llmTaskId, String status, String errorCode, String result, String message) {
        // The reply is a one-element JSON array; result is set through fluentPut, so it travels as
        // a string value instead of being spliced into the JSON text.
        Main.dispatch("ai", "cvp", "OcrClassifierService#llmResponseHandlerForCls", JSON.toJSONString(Collections.singletonList(
                JSON.parseObject("{\"id\":\"" + llmTaskId + "\",\"status\":\"" + status + "\",\"errorCode\":\"" + errorCode + "\",\"stream\":\"false\",\"message\":\""
                        + message + "\"}").fluentPut("result", result))));
    }

    /**
     * Walks the cause chain to the innermost throwable; its message may be null, hence
     * String.valueOf at the caller.
     */
    private static String rootMessage(Throwable e) {
        while (e.getCause() != null) {
            e = e.getCause();
        }
        return e.getMessage();
    }

    private static void prompt(String number, String text) {
        // Saves only when the number is absent, so seeding twice keeps the first text.
        if (QueryServiceHelper.queryOne("cvp_llm_config", "id", new QFilter[]{new QFilter("number", "=", number)}) == null) {
            Main.save("cvp_llm_config", new JSONObject().fluentPut("number", number).fluentPut("presetprompt_tag", text));
        }
    }

    private static long id(DynamicObject row) {
        // The cast expects the primary key to be a Long.
        return (Long) row.getPkValue();
    }

    private static void upload(String name, byte[] bytes) {
        // Stores the bytes under DIR + name, the path the fileurl values and attachment() use.
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, DIR + name, new ByteArrayInputStream(bytes)));
    }

    private static ClsTargetFile attachment(String name, String type) {
        // Builds an attachment descriptor at DIR + name for the formal queue.
        return new ClsTargetFile(DIR + name, "0", name, type, "1", StorageTypeEnum.ATTACHMENT);
    }

    /** The file as startTask hands it to the keyword service. */
    private static ClsTargetFile target(long fileId) {
        // Copies URL, name, type, declared size and page count from the saved file row; the size
        // becomes text through getLong, so a missing size gives "0".
        DynamicObject f = BusinessDataServiceHelper.loadSingle(fileId, "cvp_cls_file");
        ClsTargetFile t = new ClsTargetFile();
        t.setUrl(f.getString("fileurl"));
        t.setFileId(String.valueOf(fileId));
        t.setFileName(f.getString("filename"));
        t.setFileType(f.getString("filetype"));
        t.setFileSize(String.valueOf(f.getLong("filesize")));
        t.setPageNum(f.getString("pagenum"));
        return t;
    }

    private static String lastTask(long clsId, boolean isTest) {
        // Newest first by id; get(0) throws when the classifier has no history row with that test
        // flag.
        return QueryServiceHelper.query("cvp_cls_history", "id", new QFilter[]{new QFilter("clsinfo", "=", clsId),
                new QFilter("istest", "=", isTest)}, "id desc").get(0).getString("id");
    }

    private static DynamicObject entry(DynamicObject history, long fileId) {
        // First entry whose file id matches; get() throws NoSuchElementException when the file is
        // absent from the history.
        return history.getDynamicObjectCollection("entryentity").stream().filter(e -> e.getLong("clsfileid") == fileId).findFirst().get();
    }

    /** The history once every file entry has finished (success or error). */
    private static DynamicObject waitDone(String taskId, int seconds) throws InterruptedException {
        // seconds * 5 polls 200 ms apart give the stated time, for example 20 seconds gives 100
        // polls; a history with no entries passes allMatch at once.
        for (int i = 0; i < seconds * 5; i++) {
            DynamicObject history = BusinessDataServiceHelper.loadSingle(taskId, "cvp_cls_history");
            if (history.getDynamicObjectCollection("entryentity").stream().allMatch(e -> DONE.contains(e.getString("status")))) {
                return history;
            }
            Thread.sleep(200);
        }
        // The message includes the reloaded history, to show which entries were still running.
        throw new AssertionError("task " + taskId + " not done: " + BusinessDataServiceHelper.loadSingle(taskId, "cvp_cls_history"));
    }

    private static DynamicObject waitTask(String billId) throws InterruptedException {
        // 100 polls 100 ms apart, about 10 seconds; a null row means the task is not written yet.
        for (int i = 0; i < 100; i++) {
            DynamicObject task = QueryServiceHelper.queryOne("cvp_classifier_task", "id,billstatus,process", new QFilter[]{new QFilter("billid", "=", billId)});
            if (task != null && DONE.contains(task.getString("billstatus"))) {
                return task;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("classifier task of " + billId + " not done");
    }

    /** Small pages, so their images stay under the multimodal pixel budget and are sent as they are. */
    private static byte[] pdf(String[]... pages) throws Exception {
        // Both resources are closed, but only after save has written into out and toByteArray has
        // copied it.
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String[] lines : pages) {
                // Each page is 400 by 560 points.
                PDPage page = new PDPage(new PDRectangle(400, 560));
                document.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(document, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 14);
                    // Text starts at (40, 500) and each line moves 20 points down, so the five
                    // lines of mixed.pdf sit at y 500, 480, 460, 440 and 420.
                    cs.newLineAtOffset(40, 500);
                    for (String line : lines) {
                        cs.showText(line);
                        cs.newLineAtOffset(0, -20);
                    }
                    cs.endText();
                }
            }
            // Saving must come before the try block closes the document.
            document.save(out);
            return out.toByteArray();
        }
    }
}
