/*
 * Seeds one plan, one bill and small generated PDF, DOCX and text attachments once, then drives
 * the comparison form plugin through the host stub. Each page is opened with a scripted list of
 * "custom:" steps, and the tests read back what its custom control sent, the notifications and the
 * saved rows. The @Order tests share the static plan and bill ids, and later ones depend on
 * earlier ones, so test 2 must leave no history row for the bill before test 3 seeds its own.
 * Tests without @Order run after the ordered ones and call the tamper, Word and file utilities
 * directly on the same stored files.
 */
package kd.ai.cvp.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.HostTest;
import kd.ai.cvp.common.Enum.FileValidTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.core.tamper.TamperDetectService;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.task.TaskStatus;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.CvpFileUtils;
import kd.ai.cvp.utils.DocFormatUtils;
import kd.ai.cvp.utils.LocalTempFileCache;
import kd.ai.cvp.utils.PoiWordUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import stubs.host.Main;

/**
 * The comparison page, comparison by API and its background sync, tamper detection,
 * the Word utilities and the shared file checks, on two versions of a small PDF/DOCX made here.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ComparisonTamperAndFilesTest extends HostTest {

    /**
     * Every stored attachment and every url in the steps is DIR plus the file name, e.g.
     * "/jd/att/v1.pdf"; "gone.pdf" is never stored and stands for a missing attachment.
     */
    private static final String DIR = "/jd/att/";
    /**
     * Used both as the business object the plan names and as the entity of the bill row, so bill
     * pages, attachments and history rows all point at the same form.
     */
    private static final String BILL_FORM = "cvp_ie_history";
    /**
     * Primary keys saved in seed; static so the static helpers can add them to every page they
     * open.
     */
    private static long planId;
    private static long billId;

    @BeforeAll
    static void seed() throws Exception {
        // Saved before the plan, because the plan's businessobject field names it.
        Main.save("bos_businessobject", JSON.parseObject("{\"id\":\"" + BILL_FORM + "\",\"number\":\"" + BILL_FORM + "\"}"));
        // Plan number "JD-P1" is what the API tests pass; its two entry rows (difftype 1 and 2)
        // are what the "init" step is expected to report through planId.
        planId = (Long) Main.save("cvp_tda_plan", JSON.parseObject("{\"number\":\"JD-P1\",\"name\":\"contract plan\",\"field\":\"A\","
                + "\"businessobject\":\"" + BILL_FORM + "\",\"mulignore\":\"1,2\",\"supportentity\":true,\"showlevel2\":true,"
                + "\"entryentity\":[{\"difftype\":\"1\",\"showname\":\"Total\"},{\"difftype\":\"2\",\"showname\":\"Entity\"}]}")).getPkValue();
        // An empty bill row; only its key is used, as billid in bill pages, attachments and seeded
        // history rows.
        billId = (Long) Main.save(BILL_FORM, new JSONObject()).getPkValue();
        // The two versions differ only in "100" versus "120", so each comparison yields exactly
        // one difference.
        store("v1.pdf", pdf("The price is 100 dollars."));
        store("v2.pdf", pdf("The price is 120 dollars."));
        store("v1.docx", docx("Contract of sale", "The price is 100 dollars."));
        store("v2.docx", docx("Contract of sale", "The price is 120 dollars."));
        // Plain text has no known file header, so the type checks below refuse it.
        store("notes.txt", "plain words".getBytes());
        // the background sync polls every second instead of five (the app parameter tdafrequency)
        SystemParamServiceHelper.setAppParameter("1/J7/D=83VB9", "tdafrequency", "1");
    }

    // ------------------------------------------------------------------ the page

    @Test
    @Order(1)
    void testModeComparisonFromInitToResult() throws Exception {
        // Steps run in order on one page: init, a check of a stored base file, then a check of a
        // compare file that does not exist.
        FormView view = page("tda_test_task", "custom:init",
                "custom:validBaseFile={\"url\":\"" + DIR + "v1.pdf\",\"fileName\":\"v1.pdf\",\"type\":\"b\"}",
                "custom:validCompareFile={\"url\":\"" + DIR + "gone.pdf\",\"fileName\":\"gone.pdf\",\"type\":\"c\"}");
        assertEquals(planId, sent(view, "init").getLongValue("planId"));
        assertTrue(sent(view, "validBaseFile").getBooleanValue("validResult"));
        // A valid file is copied into temp storage, and the returned id carries the "tempfile/"
        // prefix.
        assertTrue(sent(view, "validBaseFile").getString("tempFileId").startsWith("tempfile/"));
        assertFalse(sent(view, "validCompareFile").getBooleanValue("validResult"));
        // Only the missing compare file raised a notification, so it is the first one.
        assertEquals("比对文档不存在。请上传后重试！", view.getNotifications().get(0).getText());

        String taskId = startTestTask("v1.pdf", "v2.pdf");
        // Two polls of the same task on one page; the checks below expect the first to report
        // running and the second success.
        FormView poll = page("tda_test_task", "custom:polling={\"taskId\":\"" + taskId + "\"}",
                "custom:polling={\"taskId\":\"" + taskId + "\"}");
        List<JSONObject> polls = sentAll(poll, "polling");
        assertEquals("running", polls.get(0).getString("status"));
        JSONObject done = polls.get(1);
        assertEquals("success", done.getString("status"));
        JSONObject summary = done.getJSONObject("compareData").getJSONObject("diffSummary");
        // compareTo is used instead of equals so that values differing only in scale (0.5 and
        // 0.50) still count as summing to one.
        assertEquals(0, summary.getBigDecimal("variationRate").add(summary.getBigDecimal("similarity")).compareTo(java.math.BigDecimal.ONE));
        assertEquals(2, summary.getJSONObject("diffShowListV2").getJSONArray("sequenceObj").size());
        JSONObject diff = done.getJSONObject("compareData").getJSONArray("diffDetailsList").getJSONObject(0);
        // The single difference carries the old price on the base side and the new price on the
        // compare side.
        assertTrue(diff.getString("baseText").contains("100") && diff.getString("compareText").contains("120"));
        // In test mode the page images are temp copies, unlike bill mode where they are served
        // through image/download.do.
        assertTrue(done.getJSONObject("compareData").getJSONArray("baseImageList").getJSONObject(0).getString("imagePath").startsWith("tempfile/"));
    }

    @Test
    @Order(2)
    void startRefusesBadFilesAndTheBillTaskStopsAtTheLicence() throws Exception {
        // Comparing a file with itself is refused before any task starts.
        assertTrue(startError("v1.pdf", "v1.pdf").contains("同一篇"));
        // The text file fails type detection, so the start is refused with a file-type error.
        assertTrue(startError("v1.pdf", "notes.txt").contains("获取文件类型异常"));
        // a temp copy that is gone is made again from the attachment; a missing attachment is named
        assertTrue(startError("v1.pdf", "gone.pdf").endsWith("比对文档不存在，请上传后重试！"));
        // the Word pages are counted by the algorithm server, which then takes the file by its id
        String word = "custom:polling={\"taskId\":\"" + startTestTask("v1.docx", "v2.docx") + "\"}";
        // a Word page's first line is body text, not a header the plan ignores: 1 of 2 lines alike
        assertEquals("0.5000", sentAll(page("tda_test_task", word, word), "polling").get(1).getJSONObject("compareData")
                .getJSONObject("diffSummary").getString("similarity"));

        // Bill-mode start on the same files; this is the licensed route, which stops before any
        // task is saved.
        FormView bill = Main.openForm("cvp_tda_info", "kd.ai.cvp.plugin.tda.TdaInfoPlugin", "param:tda_operate_type=tda_create_task",
                "param:tda_plan_id=long:" + planId, "param:billid=" + billId, "param:businessobject=" + BILL_FORM,
                "custom:startComparison=" + startArgs("v1.pdf", "v2.pdf"));
        // Instead of a task id the control receives the marker string "validLicenseError".
        assertEquals("validLicenseError", ((CustomControl) bill.getControl("customtda")).getLastData("startComparison"));
        // The refused start saved no history row for the bill, which test 3 relies on when it
        // seeds its own.
        assertEquals(0, QueryServiceHelper.query("cvp_tda_task_history", "id", new QFilter[]{new QFilter("billid", "=", billId)}).size());
    }

    @Test
    @Order(3)
    void billTaskPollHistoryDetailAndDelete() throws Exception {
        // A task is started in test mode and a bill row is seeded by hand, because the bill-mode
        // start itself stops at the licence.
        String taskId = startTestTask("v1.pdf", "v2.pdf");
        long rowId = seedRunning(taskId);
        // The delete step runs first, while the row is still running, and is expected to fail; the
        // later delete, after polling has finished the task, succeeds.
        FormView view = billPage("custom:deleteHistoricalDetailById=" + rowId, "custom:polling={\"taskId\":\"" + taskId + "\"}",
                "custom:getHistoricalDataList=" + billId, "custom:getHistoricalDetailById=" + rowId);
        // a finished task polled again is read from the database: its images are not saved twice
        FormView again = billPage("custom:polling={\"taskId\":\"" + taskId + "\"}");
        // One page per PDF, so one base image.
        assertEquals(1, sent(again, "polling").getJSONObject("compareData").getJSONArray("baseImageList").size());
        assertFalse(sent(view, "deleteHistoricalDetailById").getBooleanValue("success"));
        JSONObject polled = sent(view, "polling");
        assertEquals("success", polled.getString("status"));
        // In bill mode the images are saved to the image file service and addressed by download
        // urls.
        assertTrue(polled.getJSONObject("compareData").getJSONArray("baseImageList").getJSONObject(0).getString("imagePath").contains("image/download.do"));
        JSONObject history = ((JSONArray) JSON.toJSON(((CustomControl) view.getControl("customtda")).getLastData("getHistoricalDataList"))).getJSONObject(0);
        assertEquals("success", history.getString("status"));
        // difNumber counts the single price change.
        assertEquals("1", history.getString("difNumber"));
        JSONObject files = sent(view, "getHistoricalDetailById").getJSONObject("fileData");
        // startsWith rather than equals, since the stored url may carry more after the path.
        assertTrue(files.getJSONObject("baseFile").getString("url").startsWith(DIR + "v1.pdf"));
        assertTrue(files.getJSONObject("compareFile").getString("url").startsWith(DIR + "v2.pdf"));

        // Two image rows: the one page of the base file and the one page of the compare file.
        List<String> images = QueryServiceHelper.query("cvp_tda_task_image", "imagepath", new QFilter[]{new QFilter("taskid", "=", taskId)})
                .stream().map(o -> o.getString("imagepath")).collect(Collectors.toList());
        assertEquals(2, images.size());
        // The image exists before the delete, so the check on the last line shows that deleting
        // the row also removed the stored file.
        assertTrue(FileServiceFactory.getImageFileService().exists(images.get(0)));
        FormView del = billPage("custom:deleteHistoricalDetailById=" + rowId);
        assertTrue(sent(del, "deleteHistoricalDetailById").getBooleanValue("success"));
        assertNull(QueryServiceHelper.queryOne("cvp_tda_task_history", "id", new QFilter[]{new QFilter("id", "=", rowId)}));
        assertFalse(FileServiceFactory.getImageFileService().exists(images.get(0)));
    }

    @Test
    @Order(4)
    void cancelOnlyARunningComparison() throws Exception {
        // The same cancel is sent twice: the first moves the running row to cancel, the second
        // finds it no longer running.
        long rowId = seedRunning(startTestTask("v1.pdf", "v2.pdf"));
        FormView view = billPage("custom:cancelComparison={\"fid\":\"" + rowId + "\"}", "custom:cancelComparison={\"fid\":\"" + rowId + "\"}");
        assertTrue(view.getNotifications().get(0).getText().startsWith("取消任务成功"));
        assertEquals("非运行中的任务，无法取消。", view.getNotifications().get(1).getText());
        assertEquals("cancel", row(rowId).getString("billstatus"));
    }

    @Test
    @Order(5)
    void attachmentListOfTheCallingBill() throws Exception {
        // Two attachments on the bill's panel; the extension is taken after the first dot, so
        // "notes.txt" gives "txt".
        for (String name : new String[]{"v1.pdf", "notes.txt"}) {
            Main.save("bos_attachment", JSON.parseObject("{\"fbilltype\":\"" + BILL_FORM + "\",\"finterid\":\"" + billId + "\",\"fattachmentpanel\":\"attachmentpanel\","
                    + "\"fextname\":\"" + name.substring(name.indexOf('.') + 1) + "\",\"fattachmentname\":\"" + name + "\",\"ffileid\":\"" + DIR + name + "\",\"fcreatetime\":\"2026-01-02 10:00:00\"}"));
        }
        // The bill step binds the page to the bill and its panel, and the bill cache adds a
        // contractAtt list with a pdf and an xlsx entry.
        FormView view = page("tda_create_task", "bill:" + BILL_FORM + "=" + billId + ",attachmentpanel",
                "billcache:contractAtt={\"data\":[{\"name\":\"t.pdf\",\"fileType\":\"pdf\"},{\"name\":\"t.xlsx\",\"fileType\":\"xlsx\"}]}",
                "custom:getAttachmentList=" + billId);
        JSONArray lists = (JSONArray) JSON.toJSON(((CustomControl) view.getControl("customtda")).getLastData("getAttachmentList"));
        // contractAtt comes first and keeps only its pdf entry; the panel list follows and keeps
        // only v1.pdf, dropping notes.txt.
        assertEquals("contractAtt", lists.getJSONObject(0).getString("key"));
        assertEquals(1, lists.getJSONObject(0).getJSONArray("data").size());
        assertEquals("attachmentpanel", lists.getJSONObject(1).getString("key"));
        assertEquals("v1.pdf", lists.getJSONObject(1).getJSONArray("data").getJSONObject(0).getString("name"));
        assertEquals(1, lists.getJSONObject(1).getJSONArray("data").size());
    }

    // ------------------------------------------------------------------ by API

    @Test
    @Order(6)
    void comparisonByApiChecksThenStopsAtTheLicence() {
        // Each call breaks one rule: an unknown plan number (40008), a missing compare file
        // (31001), a blank base url, identical files (30110) and a bill id with no bill (40009).
        assertEquals(40008, api("v1.pdf", "v2.pdf", "NO-PLAN", "").getIntValue("errorCode"));
        assertEquals(31001, api("v1.pdf", "gone.pdf", "JD-P1", "").getIntValue("errorCode"));
        // Dispatched directly because api() always prefixes DIR, and a blank base url must reach
        // the service as "".
        JSONObject blank = JSON.parseObject((String) Main.dispatch("ai", "cvp", "OcrService#createTdaTask", "", DIR + "v2.pdf", "JD-P1", ""));
        assertEquals("31001 原文档不存在，请上传后重试！", blank.getString("errorCode") + " " + blank.getString("description"));
        assertEquals(30110, api("v1.pdf", "v1.pdf", "JD-P1", "").getIntValue("errorCode"));
        assertEquals(40009, api("v1.pdf", "v2.pdf", "JD-P1", "424242").getIntValue("errorCode"));
        // An unknown task id is answered with status "error" inside data rather than with an error
        // code.
        JSONObject unknown = JSON.parseObject((String) Main.dispatch("ai", "cvp", "OcrService#queryTdaTaskResult", "987"));
        assertEquals("error", unknown.getJSONObject("data").getString("status"));
    }

    // ------------------------------------------------------------------ background sync

    @Test
    @Order(7)
    void backgroundSyncCarriesARunningComparisonToItsEnd() throws Exception {
        // Word files are used so that the sync also goes through the algorithm server's file id.
        String taskId = startTestTask("v1.docx", "v2.docx");
        long rowId = seedRunning(taskId);
        // The sync runs in the background; the loop waits at most 100 × 100 ms = 10 s while the
        // row still reads running, which is enough because seed set its poll interval to one
        // second.
        Main.runTask("kd.ai.cvp.task.TdaFlushDataExcutors#excuteTask");
        for (int i = 0; i < 100 && "running".equals(row(rowId).getString("billstatus")); i++) {
            Thread.sleep(100);
        }
        DynamicObject row = row(rowId);
        assertEquals("success", row.getString("billstatus"));
        // One difference is counted and a nonzero variation rate is stored on the row.
        assertEquals(1, row.getLong("billdifnumber"));
        assertTrue(row.getBigDecimal("variationrate").signum() > 0);
        JSONObject result = JSON.parseObject((String) Main.dispatch("ai", "cvp", "OcrService#queryTdaTaskResult", taskId));
        assertEquals("success", result.getJSONObject("data").getString("status"));
        // The one-page compare document gives one compare image.
        assertEquals(1, result.getJSONObject("data").getJSONObject("compareData").getJSONArray("compareImageList").size());

        // The scheduled check reports success while its message says no licence was found.
        TaskStatus status = (TaskStatus) Main.runTask("kd.ai.cvp.task.TdaCheckScheduledTaskUtils#check");
        assertTrue(status.isSuccess());
        assertTrue(status.getMessage().contains("无许可"));
    }

    // ------------------------------------------------------------------ tamper detection

    @Test
    void tamperDetection() throws Exception {
        // A real 40 × 30 PNG, so the format check passes and the call goes as far as the licence.
        byte[] png = png();
        store("invoice.png", png);
        TamperDetectService service = new TamperDetectService();
        // An empty path and a PDF are refused by the input checks with their own messages.
        assertTrue(JSON.parseObject(service.createTask("", "invoice")).getString("description").contains("不能为空"));
        assertTrue(JSON.parseObject(service.createTask(DIR + "v1.pdf", "invoice")).getString("description").contains("格式不支持"));
        // 20 × 1024 × 1024 + 1 = 20,971,521 bytes, one byte over the 20 MB limit.
        store("huge.png", new byte[20 * 1024 * 1024 + 1]);
        assertTrue(JSON.parseObject(service.createTask(DIR + "huge.png", "invoice")).getString("description").contains("20MB"));
        // the call record keeps what the call answered
        assertTrue(QueryServiceHelper.exists("cvp_api_invoke_info", new QFilter[]{new QFilter("resultinfo", "like", "%20MB%")}));
        // A valid PNG passes every check and stops at the licence with 40000.
        JSONObject refused = JSON.parseObject(service.createTask(DIR + "invoice.png", "invoice"));
        assertEquals(40000, refused.getIntValue("errorCode"));
        assertEquals("您没有相关视觉识别服务许可，无法使用本功能。", refused.getString("description"));
        // An empty id gives 40002, a non-numeric id 40000, and a numeric id with no task a "task
        // does not exist" message.
        assertEquals(40002, JSON.parseObject(service.queryResult("")).getIntValue("errorCode"));
        assertEquals(40000, JSON.parseObject(service.queryResult("abc")).getIntValue("errorCode"));
        assertEquals("任务不存在。", JSON.parseObject(service.queryResult("12")).getString("description"));
    }

    // ------------------------------------------------------------------ Word utilities

    @Test
    void wordUtilities() throws Exception {
        // One paragraph per string, so "[DRAFT]" and "[/DRAFT]" sit in different paragraphs and
        // the removal has to span them.
        byte[] doc = docx("Contract", "[DRAFT] internal", "note [/DRAFT] The price is 100.", "Terms apply.", "Appendix: drafts");
        // A MarkerPair with one argument has only a start marker and cuts from it onward, here
        // removing the appendix paragraph.
        byte[] cut = PoiWordUtils.removeContentWithMarkerPairs(doc, Arrays.asList(
                new PoiWordUtils.MarkerPair("[DRAFT]", "[/DRAFT]"), new PoiWordUtils.MarkerPair("Appendix:")));
        String text = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(cut))).getText();
        // The text after the end marker stays, with its leading space.
        assertTrue(text.contains("Contract") && text.contains(" The price is 100.") && text.contains("Terms apply."));
        assertFalse(text.contains("DRAFT") || text.contains("internal") || text.contains("Appendix"));
        // An empty marker list is refused with an exception rather than returning the document
        // unchanged.
        assertThrows(KDBizException.class, () -> PoiWordUtils.removeContentWithMarkerPairs(doc, List.of()));
        // equal markers end at the next one (this ran forever); two starts before one end keep what follows the end
        byte[] pairs = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> PoiWordUtils.removeContentWithMarkerPairs(
                docx("keep", "## secret ##", "a [S] b [S] c [E] d"), Arrays.asList(new PoiWordUtils.MarkerPair("##", "##"), new PoiWordUtils.MarkerPair("[S]", "[E]"))));
        // "## secret ##" empties its paragraph; in "a [S] b [S] c [E] d" only "[S] c [E]" goes, so
        // the end pairs with the nearest start before it and the earlier "[S]" stays.
        assertEquals("keep\n\na [S] b  d\n", new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(pairs))).getText());
        // equal markers pair from the left; the marker that ended a pair starts none, a last stray one stays
        byte[] odd = PoiWordUtils.removeContentWithMarkerPairs(docx("A ## s1 ## b ## s2 ## c ## tail"), List.of(new PoiWordUtils.MarkerPair("##", "##")));
        // Five "##" markers pair as first with second and third with fourth, giving "A  b  c ##
        // tail"; the fifth has no partner and stays.
        assertEquals("A  b  c ## tail\n", new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(odd))).getText());
        // tables between two markers go with them, and so do those after a start with no end
        byte[] tables = PoiWordUtils.removeContentWithMarkerPairs(docx("keep [S] a", "|secret", "b [E] tail", "more", "Appendix: x", "|annex"),
                Arrays.asList(new PoiWordUtils.MarkerPair("[S]", "[E]"), new PoiWordUtils.MarkerPair("Appendix:")));
        // " [S] a", the "secret" table and "b [E]" go, leaving "keep " and " tail"; the appendix
        // paragraph is left empty and the "annex" table after it is removed too.
        assertEquals("keep \n tail\nmore\n\n", new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(tables))).getText());

        // A run of four newlines is reduced to one blank line.
        assertEquals("Title\n\nBody.\n", DocFormatUtils.documentClear("Title\n\n\n\nBody.\n"));
        String toc = "目录\n第一章 总则\n第二章 定义\n第三章 价格\n第四章 交付\n第五章 违约\n";
        // A "目录" heading followed by five chapter lines is dropped as a table of contents, while a
        // single chapter line (next) is kept.
        assertEquals("Body.\n", DocFormatUtils.documentClear(toc + "Body.\n"));
        // The "1/3" page-number line is removed.
        assertEquals("第一章 总则\nBody.\n", DocFormatUtils.documentClear("第一章 总则\n1/3\nBody.\n"));

        // the Aspose route stops at its licence: the resource is absent
        assertThrows(LinkageError.class, () -> CommonUtil.convertDoc2PdfByInputStream(new ByteArrayInputStream(doc)));
        // The first call failed while the class was being initialised, so this second call gets
        // NoClassDefFoundError, whose cause holds the message set by that failed initialisation.
        NoClassDefFoundError stop = assertThrows(NoClassDefFoundError.class, () -> CommonUtil.convertDoc2PdfByInputStream(new ByteArrayInputStream(doc)));
        assertTrue(stop.getCause().getMessage().contains("doc、docx、wps文档处理出错，请联系管理员处理。"), stop.getCause().getMessage());
    }

    // ------------------------------------------------------------------ files and checks

    @Test
    void storageTempCopiesAndTypeSniffing() throws Exception {
        // A blank name is never found, a null storage type is refused, and an empty attachment
        // path gives 31001.
        assertFalse(CvpFileServiceUtils.fileExist(StorageTypeEnum.TMP, " "));
        assertThrows(KDBizException.class, () -> CvpFileServiceUtils.getFileIn(null, "x"));
        assertEquals("31001", assertThrows(KDBizException.class, () -> CvpFileServiceUtils.attFile2TempFile("")).getErrorCode().getCode());

        // The local cache returns a key; appending by that key and reading it back gives "abc" +
        // "def".
        String local = LocalTempFileCache.saveToLocalTempPath(new ByteArrayInputStream("abc".getBytes()));
        LocalTempFileCache.saveToLocalTempPathByAppendType(new ByteArrayInputStream("def".getBytes()), local);
        try (InputStream in = LocalTempFileCache.getInputStream(local)) {
            assertEquals("abcdef", new String(in.readAllBytes()));
        }
        // After remove, reading the key gives null rather than an exception.
        assertTrue(LocalTempFileCache.remove(local));
        assertNull(LocalTempFileCache.getInputStream(local));
        // A relative path that climbs out of the cache directory is refused.
        assertThrows(KDBizException.class, () -> LocalTempFileCache.getFile("../../escape"));

        String temp = CvpFileServiceUtils.attFile2TempFile(DIR + "v1.pdf");
        // A temp id whose file still exists is returned unchanged.
        assertEquals(temp, LocalTempFileCache.updateTempFileId(temp, DIR + "v1.pdf", FileValidTypeEnum.BASE, FileServiceFactory.getAttachmentFileService()));
        // A temp id whose file is gone is replaced by a fresh temp copy of the attachment.
        String renewed = LocalTempFileCache.updateTempFileId("tempfile/download.do?id=gone", DIR + "v1.pdf", FileValidTypeEnum.BASE, FileServiceFactory.getAttachmentFileService());
        assertTrue(CvpFileServiceUtils.fileExist(StorageTypeEnum.TMP, renewed));
        // With no temp id and no attachment there is nothing to copy from, so the "base document
        // missing" message is raised.
        assertEquals("原文档不存在，请上传后重试！", assertThrows(KDBizException.class, () -> LocalTempFileCache.updateTempFileId("", DIR + "gone.pdf",
                FileValidTypeEnum.BASE, FileServiceFactory.getAttachmentFileService())).getMessage());

        // zip and OLE2 headers are told apart by their entries
        assertEquals("docx", CvpFileUtils.getFileTypeDetail("504B0304", docx("x")));
        // Real xlsx and xls bytes are built with POI, so detection sees genuine zip and OLE2
        // containers.
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook(); HSSFWorkbook old = new HSSFWorkbook()) {
            wb.createSheet("s");
            wb.write(xlsx);
            old.createSheet("s");
            old.write(xls);
        }
        assertEquals("xlsx", CvpFileUtils.getFileTypeDetail("504B0304", xlsx.toByteArray()));
        assertEquals("xls", CvpFileUtils.getFileTypeDetail("D0CF11E0", xls.toByteArray()));
        // The PDF header alone is enough, with no entries to inspect.
        assertEquals("pdf", CvpFileUtils.getFileTypeDetail("25504446", pdf("x")));
        // The url joins the first, second and third arguments with an eight-digit segment between
        // the second and third, and ends with the file name.
        assertTrue(CommonUtil.getUploadFileUrl("t", "a", "e", "f.pdf").matches("/t/a/\\d{8}/e/f\\.pdf"));
    }

    @Test
    void fileValidationRules() throws Exception {
        // The arguments are the temp id, the name, the role, the allowed types "pdf,docx", the
        // size limit 1,000,000 and the page limit 5.
        String pdf = CvpFileServiceUtils.attFile2TempFile(DIR + "v1.pdf");
        AlgoPageNumAndFileIdVO vo = CommonUtil.fileValid(pdf, "v1.pdf", FileValidTypeEnum.BASE, "pdf,docx", 1000000L, 5);
        assertEquals(1, vo.getPageNum());
        assertEquals("pdf", vo.getFileType());
        // A PDF is counted locally, so no algorithm-server file id is returned.
        assertNull(vo.getFileId());
        AlgoPageNumAndFileIdVO word = CommonUtil.fileValid(CvpFileServiceUtils.attFile2TempFile(DIR + "v1.docx"), "v1.docx",
                FileValidTypeEnum.COMPARISON, "pdf,docx", 1000000L, 5);
        assertTrue(word.getPageNum() >= 1);
        // A Word file is counted by the algorithm server, which returns the file id under which it
        // holds the file.
        assertNotNull(word.getFileId());
        // A PDF is refused when only docx is allowed (30111).
        assertEquals("30111", assertThrows(KDBizException.class, () -> CommonUtil.fileValid(pdf, "v1.pdf", FileValidTypeEnum.BASE,
                "docx", 1000000L, 5)).getErrorCode().getCode());
        // With a page limit of 0 the one-page PDF is already too long, and the message repeats the
        // limit.
        assertEquals("原文档页数超出0页,请重新上传。", assertThrows(KDBizException.class, () -> CommonUtil.fileValid(pdf, "v1.pdf", FileValidTypeEnum.BASE,
                "pdf", 1000000L, 0)).getMessage());
        // The text file passes the type list but fails header detection (42000).
        assertEquals("42000", assertThrows(KDBizException.class, () -> CommonUtil.fileValid(CvpFileServiceUtils.attFile2TempFile(DIR + "notes.txt"),
                "notes.txt", FileValidTypeEnum.BASE, "pdf", 1000000L, 5)).getErrorCode().getCode());
        assertThrows(KDBizException.class, () -> CommonUtil.fileValid("", "v1.pdf", FileValidTypeEnum.BASE, "pdf", 1000000L, 5));

        // Two temp copies of the same attachment have equal digests and are refused as the same
        // document (30110); v2 passes without throwing.
        assertEquals("30110", assertThrows(KDBizException.class,
                () -> CommonUtil.md5SumValid(pdf, CvpFileServiceUtils.attFile2TempFile(DIR + "v1.pdf"))).getErrorCode().getCode());
        CommonUtil.md5SumValid(pdf, CvpFileServiceUtils.attFile2TempFile(DIR + "v2.pdf"));

        // validFileUrl accepts both attachment urls and temp ids and returns the name and type it
        // found.
        assertEquals("v1.pdf", CommonUtil.validFileUrl(DIR + "v1.pdf").get("fileName"));
        assertEquals("pdf", CommonUtil.validFileUrl(pdf).get("fileType"));
        assertEquals("40002", assertThrows(KDBizException.class, () -> CommonUtil.validFileUrl(DIR + "gone.pdf")).getErrorCode().getCode());
        // Page counting reads the bytes directly and accepts the type in upper case: two pages
        // give 2.
        assertEquals(2, CommonUtil.getFilePageNumAndFilePath(pdf("a", "b"), "two.pdf", "PDF").getPageNum());
    }

    // ------------------------------------------------------------------ helpers

    private static FormView page(String mode, String... steps) throws Exception {
        // The mode and plan id always come first, then the steps in the order given, which is the
        // order the page runs them.
        String[] all = new String[steps.length + 2];
        all[0] = "param:tda_operate_type=" + mode;
        all[1] = "param:tda_plan_id=long:" + planId;
        System.arraycopy(steps, 0, all, 2, steps.length);
        return Main.openForm("cvp_tda_info", "kd.ai.cvp.plugin.tda.TdaInfoPlugin", all);
    }

    private static FormView billPage(String... steps) throws Exception {
        // copyOf pads the two bill parameters with nulls up to the full length, and arraycopy then
        // fills those slots with the steps.
        String[] all = Arrays.copyOf(new String[]{"param:billid=" + billId, "param:businessobject=" + BILL_FORM}, steps.length + 2);
        System.arraycopy(steps, 0, all, 2, steps.length);
        return page("tda_create_task", all);
    }

    /**
     * Only the last data sent under the key is read; repeated steps need sentAll.
     */
    private static JSONObject sent(FormView view, String key) {
        return (JSONObject) JSON.toJSON(((CustomControl) view.getControl("customtda")).getLastData(key));
    }

    /**
     * Every data item the control sent, in order, is kept if it has the key, so two polls on one
     * page can both be checked.
     */
    private static List<JSONObject> sentAll(FormView view, String key) {
        return ((CustomControl) view.getControl("customtda")).getDataList().stream()
                .map(d -> (JSONObject) JSON.toJSON(d)).filter(d -> d.containsKey(key))
                .map(d -> d.getJSONObject(key)).collect(Collectors.toList());
    }

    /**
     * The temp ids are empty, so the page must make its own temp copies from the urls.
     */
    private static String startArgs(String base, String compare) {
        return "{\"baseFile\":{\"url\":\"" + DIR + base + "\",\"fileName\":\"" + base + "\",\"tempFileId\":\"\"},"
                + "\"compareFile\":{\"url\":\"" + DIR + compare + "\",\"fileName\":\"" + compare + "\",\"tempFileId\":\"\"}}";
    }

    /** Starts a comparison on the page in its test mode and gives the algorithm server's task id. */
    private static String startTestTask(String base, String compare) throws Exception {
        FormView view = page("tda_test_task", "custom:startComparison=" + startArgs(base, compare));
        Object taskId = ((CustomControl) view.getControl("customtda")).getLastData("startComparison");
        // On failure the notifications are printed, since they hold the reason the start was
        // refused.
        assertNotNull(taskId, String.valueOf(view.getNotifications()));
        return (String) taskId;
    }

    /** The message the page shows for a test-mode start it refuses. */
    private static String startError(String base, String compare) throws Exception {
        FormView view = page("tda_test_task", "custom:startComparison=" + startArgs(base, compare));
        // A refused test-mode start sets tdaBreakOff to true instead of sending a task id.
        assertEquals(Boolean.TRUE, ((CustomControl) view.getControl("customtda")).getLastData("tdaBreakOff"));
        return view.getNotifications().get(0).getText();
    }

    /** A comparison row a bill task leaves behind (running), as the licensed start would save it. */
    private static long seedRunning(String taskId) {
        // The row is saved as running with the real task id, so polling, the background sync and
        // cancel all treat it as a live bill task.
        return (Long) Main.save("cvp_tda_task_history", JSON.parseObject("{\"billid\":" + billId + ",\"billno\":\"B-1\",\"billname\":\"bill\","
                + "\"billcreatedate\":\"2026-01-02 10:00:00\",\"billoriginaldoc\":\"v1.pdf\",\"billcomparedoc\":\"v2.pdf\","
                + "\"billoriginaldocpath\":\"" + DIR + "v1.pdf\",\"billcomparedocpath\":\"" + DIR + "v2.pdf\",\"billstatus\":\"running\","
                + "\"taskid\":\"" + taskId + "\",\"planname\":\"contract plan\",\"businessobj\":\"" + BILL_FORM + "\",\"totalpage\":2}")).getPkValue();
    }

    private static DynamicObject row(long id) {
        // Reads only the three columns the tests check; the result is null once the row is
        // deleted.
        return QueryServiceHelper.queryOne("cvp_tda_task_history", "billstatus,billdifnumber,variationrate", new QFilter[]{new QFilter("id", "=", id)});
    }

    private static JSONObject api(String base, String compare, String plan, String bill) {
        // The four arguments are the base url, the compare url, the plan number and the bill id,
        // in the order the service takes them.
        return JSON.parseObject((String) Main.dispatch("ai", "cvp", "OcrService#createTdaTask", DIR + base, DIR + compare, plan, bill));
    }

    private static void store(String name, byte[] bytes) {
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, DIR + name, new ByteArrayInputStream(bytes)));
    }

    /**
     * One page per string, each starting with "Contract of sale. " so that the versions share
     * everything but the changed words.
     */
    private static byte[] pdf(String... pages) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String text : pages) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 12);
                    cs.newLineAtOffset(50, 700);
                    cs.showText("Contract of sale. " + text);
                    cs.endText();
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /**
     * A line starting with "|" becomes a one-cell table holding the rest of the line; any other
     * line becomes a one-run paragraph.
     */
    private static byte[] docx(String... lines) throws Exception {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String line : lines) {
                if (line.startsWith("|")) {
                    doc.createTable(1, 1).getRow(0).getCell(0).setText(line.substring(1));
                } else {
                    doc.createParagraph().createRun().setText(line);
                }
            }
            doc.write(out);
            return out.toByteArray();
        }
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the PNG encoding matters here, not the pixels.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
