/*
 * Drives the cvp_ie_info extraction page and the extraction API end to end against the host stubs.
 * seed() runs once for the whole class: it saves two plans (one with common extraction, one
 * without), a currency, a business object with its label-to-field mapping and a three-page
 * contract PDF. It then registers RECEIVER as the callback service and starts one API task, so the
 * poller's rounds serve that task alongside the page tests. Page tests open the form through
 * page(), raise front-end events on the customtda control with fire, fireRaw or fireText, and read
 * back the control's last data and the view's notifications. The API test reads apiTaskId, so it
 * depends on the start in seed() having returned a task id.
 */
package kd.ai.cvp.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;


import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.HostTest;
import kd.ai.cvp.plugin.ie.InfoExtractPlugin;
import kd.ai.cvp.task.TieCallBackTask;
import kd.ai.cvp.task.TiePullResultService;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.IeUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import stubs.host.Main;

/**
 * Information extraction: the page cvp_ie_info through its plug-in, the OcrService extraction API, the
 * result poller and the business callback. The licence stand-in refuses, so extractions run through the
 * code's own test modes (the page's ie_test_task, the API's isTest).
 */
public class ExtractionPageAndApiTest extends HostTest {

    /**
     * BILL is the business object the relate config is saved for and the bill the bill-opened
     * pages use; PDF is the file-service path that most starts and the API task read.
     */
    private static final String BILL = "jc1_contract";
    private static final String PDF = "jc1/contract.pdf";
    private static Object planId;
    private static Object emptyPlanId;
    private static Object currencyId;
    /** The business service an API task calls back: it receives the query result as its argument. */
    private static final CompletableFuture<Object> RECEIVER = new CompletableFuture<>();
    /**
     * Task id of the callback API task started in seed(); only
     * apiTaskIsPolledToResultAndCalledBack reads it.
     */
    private static String apiTaskId;

    @BeforeAll
    static void seed() throws Exception {
        // jc1_plan sets commonextract, so it carries an extraction config. jc1_empty below does
        // not, which is what the empty-plan refusals on the page and from the API rely on.
        planId = Main.save("cvp_ie_mouldplan", JSON.parseObject("{\"number\":\"jc1_plan\",\"name\":\"Contract\",\"status\":\"C\","
                + "\"businessconfig\":\"A\",\"commonextract\":true}")).getPkValue();
        emptyPlanId = Main.save("cvp_ie_mouldplan", JSON.parseObject("{\"number\":\"jc1_empty\",\"name\":\"Empty\",\"status\":\"C\","
                + "\"businessconfig\":\"A\"}")).getPkValue();
        // The USD currency is the row the currency F7 test picks and then expects back with number
        // USD.
        currencyId = Main.save("bd_currency", JSON.parseObject("{\"number\":\"USD\",\"name\":\"US Dollar\",\"status\":\"C\",\"enable\":\"1\"}")).getPkValue();
        Main.save("bos_businessobject", JSON.parseObject("{\"id\":\"" + BILL + "\",\"number\":\"" + BILL + "\",\"name\":\"Contract\"}"));
        // Keyed by the plan id, each entry maps a label to a bill field. A dotted target such as
        // entryentity.amount names a field of the entry entity entryentity, which the import test
        // expects under tablesOcr rather than textOcr.
        JSONObject mapping = new JSONObject();
        mapping.put(String.valueOf(planId), JSON.parseObject("{\"value\":[{\"Contract No\":\"contractno\"},{\"Party\":\"partyname\"},"
                + "{\"Amount\":\"entryentity.amount\"}]}"));
        JSONObject relate = new JSONObject();
        relate.put("businessobj", BILL);
        relate.put("relateconfig", mapping.toJSONString());
        // mulieplan links jc1_plan to the bill, which is why a page opened from the bill lists
        // this plan in its planList.
        relate.put("mulieplan", JSON.parseArray("[{\"fbasedataid\":" + planId + "}]"));
        Main.save("cvp_ie_relateconfig", relate);
        // Page n of this file prints the amount n000.00, so an asserted 2000.00 or 3000.00 shows
        // which page the extraction read.
        attach(PDF, contractPdf(3));
        // Started here so that the poller's rounds (5 s apart) serve this task and the page's together.
        DispatchServiceHelper.register("jc1", "biz", "TieReceiver", RECEIVER);
        // The map names the cloud, app, service and method that TieCallBackTask later dispatches
        // to, matching the registration above; the trailing true runs the task in the API's test
        // mode.
        String created = IeUtils.ieStartTaskWitchCallBack(PDF, "L1", "jc1_plan", "", "", "G",
                Map.of("bizCloudId", "jc1", "bizAppId", "biz", "bizCallBackService", "TieReceiver", "bizCallBackMethod", "complete"), true);
        // The start reply is JSON whose data object carries the new taskId.
        apiTaskId = JSON.parseObject(created).getJSONObject("data").getString("taskId");
    }

    /** A test extraction from the page, polled to its result, shown, listed and deleted. */
    @Test
    void pageExtractsAndShowsResultThenDeletesTask() throws Exception {
        // This test uploads its own file, so deleting its task leaves the shared PDF alone.
        attach("jc1/page.pdf", contractPdf(3));
        // ie_test_task is the page's test mode, which lets it extract while the licence refuses;
        // ie_plan_id presets the plan.
        FormView view = page("ie_operate_type", "ie_test_task", "ie_plan_id", planId);
        JSONObject init = fire(view, "init", null);
        assertEquals("Contract", init.getJSONArray("planList").getJSONObject(0).getString("planName"));
        // validExtractFile answers with validResult and a tempFileId, and the startExtract request
        // below carries that tempFileId in its file object.
        JSONObject valid = fire(view, "validExtractFile", "{\"url\":\"jc1/page.pdf\",\"fileName\":\"page.pdf\"}");
        assertTrue(valid.getBooleanValue("validResult"));

        // Type 3 is a free range. On this three-page file, " 2-9 " is stored trimmed as "2-9" and
        // covers pages 2 and 3, so totalPage is 2 and two images come back. A range starting past
        // the end, such as 5-9, is refused in the range test.
        String taskId = fireText(view, "startExtract", "{\"file\":{\"url\":\"jc1/page.pdf\",\"fileName\":\"page.pdf\",\"tempFileId\":\""
                + valid.getString("tempFileId") + "\"},\"pageSelection\":{\"type\":3,\"freeSelection\":\" 2-9 \"},\"planId\":\"" + planId + "\"}");
        JSONObject result = awaitEnd(() -> fire(view, "polling", "{\"taskId\":\"" + taskId + "\"}"));
        assertEquals("success", result.getString("status"));
        JSONObject data = result.getJSONObject("data");
        // 2000.00 is page 2's amount, the first page of the range.
        assertEquals("2000.00", data.getJSONObject("tieInfo").getJSONArray("Amount").getJSONObject(0).getString("text"));
        assertEquals(2, data.getJSONArray("tieImages").size());

        // The history row id is the key that the ie_show_task, ie_delhistory_task and
        // cancel-by-fid events take.
        Object pk = QueryServiceHelper.queryOne("cvp_ie_history", "id", new QFilter[]{new QFilter("taskid", "=", taskId)}).get("id");
        // Other tests' tasks may also be listed, so the row is found by this task's id and not by
        // its position.
        Object listed = fireRaw(view, "ie_history_task", "0");
        JSONObject row = ((JSONArray) listed).stream().map(o -> (JSONObject) o)
                .filter(o -> String.valueOf(pk).equals(o.getString("id"))).findFirst().get();
        assertEquals("2-9", row.getString("extractPages"));
        assertEquals(2, row.getIntValue("totalPage"));
        assertEquals("success", fire(view, "ie_show_task", String.valueOf(pk)).getString("status"));

        // The image is sent as a data URL; the reply echoes the pageNo and carries the recognized
        // text in data.
        JSONObject recognized = fire(view, "recognize", "{\"shapeId\":\"s1\",\"pageNo\":2,\"request_data\":\"data:image/png;base64,"
                + Base64.getEncoder().encodeToString(RecognitionAndDesignerTest.png("USD 2,500.00", 60, 20)) + "\"}");
        assertEquals("USD 2,500.00", recognized.getString("data"));
        assertEquals(2, recognized.getIntValue("pageNo"));

        // Deleting is allowed here because the task is no longer running.
        assertTrue(fire(view, "ie_delhistory_task", String.valueOf(pk)).getBooleanValue("success"));
        // A fresh view is used so that the notice below can only come from showing the deleted
        // task; that also sets ieBreakOff.
        FormView after = page("ie_operate_type", "ie_test_task");
        fire(after, "ie_show_task", String.valueOf(pk));
        assertTrue(notices(after).contains("该任务不存在或已取消"));
        assertEquals(Boolean.TRUE, custom(after).getLastData("ieBreakOff"));
    }

    /** The extraction page opened from a bill: its plans, preset file and attachments, then the licence refusal. */
    @Test
    void billPageListsPlansAndFilesButLicenceStopsExtraction() throws Exception {
        // An attachment of bill 1001 in panel attachmentpanel pointing at PDF, which
        // getAttachmentList must return below.
        Main.save("bos_attachment", new JSONObject(Map.of("fbilltype", BILL, "finterid", "1001", "fattachmentpanel", "attachmentpanel",
                "fextname", "pdf", "fnumber", "A1", "fcreatetime", new Date(), "ffileid", PDF, "fattachmentname", "contract.pdf", "fattachmentsize", 2000L)));

        // mouldId names planId, so that plan comes back flagged isDefault. The preset file info
        // carries PDF, which init offers as initAttData.
        FormView view = page(params("ie_operate_type", "ie_create_task", "mouldId", planId), "bill:" + BILL + "=long:1001,attachmentpanel",
                "billcache:tieFileInfo={\"url\":\"" + PDF + "\",\"fileName\":\"contract.pdf\",\"fileSize\":\"2000\"}");
        JSONObject init = fire(view, "init", null);
        JSONObject plan = init.getJSONArray("planList").getJSONObject(0);
        assertEquals(String.valueOf(planId), plan.getString("planId"));
        assertTrue(plan.getBooleanValue("isDefault"));
        assertEquals(PDF, init.getJSONObject("initAttData").getString("url"));
        // a preset file that fails its check is not offered
        FormView gone = page(params("ie_operate_type", "ie_create_task"), "bill:" + BILL + "=long:1001,attachmentpanel",
                "billcache:tieFileInfo={\"url\":\"jc1/gone.pdf\",\"fileName\":\"gone.pdf\",\"fileSize\":\"1\"}");
        // gone.pdf was never uploaded, so its check fails and initAttData has no url.
        assertNull(fire(gone, "init", null).getJSONObject("initAttData").getString("url"));
        JSONArray panels = (JSONArray) fireRaw(view, "getAttachmentList", "1001");
        assertEquals(PDF, panels.getJSONObject(0).getJSONArray("data").getJSONObject(0).getString("fileId"));

        // Type 2 page selection, used unchanged for both starts below.
        String start = "{\"file\":{\"url\":\"" + PDF + "\",\"fileName\":\"contract.pdf\"},\"pageSelection\":{\"type\":2},\"planId\":\"" + planId + "\"}";
        // ie_create_task is not the test mode, so the licence check refuses the start with
        // validLicenseError.
        assertEquals("validLicenseError", fireText(view, "startExtract", start));

        // jc1_other has no relate config, so the start stops with a notice and sets ieBreakOff.
        FormView unrelated = page("ie_operate_type", "ie_create_task", "businessobject", "jc1_other", "billid", 1L);
        fire(unrelated, "startExtract", start);
        assertTrue(notices(unrelated).contains("未做提取关联设置"));
        assertEquals(Boolean.TRUE, custom(unrelated).getLastData("ieBreakOff"));
    }

    /** The file, page-range and plan checks that stop a start before any task is made. */
    @Test
    void startIsRefusedForBadFileRangeOrPlan() throws Exception {
        // A one-cell spreadsheet is built in memory so that an existing file of an unsupported
        // format can be tried.
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            book.createSheet().createRow(0).createCell(0).setCellValue("Amount: 5");
            book.write(xlsx);
        }
        attach("jc1/sheet.xlsx", xlsx.toByteArray());
        // Each row gives a file, a page selection and the notice it must raise: a file that does
        // not exist, a spreadsheet, a range starting past page 3, a range with the wrong separator
        // and an unknown selection type. All of them return validFileError.
        String[][] cases = {
                {"jc1/missing.pdf", "{\"type\":2}", "提取文件不存在"},
                {"jc1/sheet.xlsx", "{\"type\":2}", "格式不是系统支持的格式"},
                {PDF, "{\"type\":3,\"freeSelection\":\"5-9\"}", "自定义提取范围不符合规范"},
                {PDF, "{\"type\":3,\"freeSelection\":\"1;2\"}", "自定义提取范围输入错误"},
                {PDF, "{\"type\":7}", "提取范围无效"}};
        for (String[] c : cases) {
            // A fresh view for each case keeps notices from earlier cases out of the contains
            // check.
            FormView view = page("ie_operate_type", "ie_test_task");
            String result = fireText(view, "startExtract", "{\"file\":{\"url\":\"" + c[0] + "\",\"fileName\":\"f\"},\"pageSelection\":" + c[1]
                    + ",\"planId\":\"" + planId + "\"}");
            assertEquals("validFileError", result, c[2]);
            assertTrue(notices(view).contains(c[2]), notices(view));
        }
        FormView view = page("ie_operate_type", "ie_test_task");
        // The empty plan has no extraction config, so the start raises a notice and sets
        // ieBreakOff instead of returning a task.
        fire(view, "startExtract", "{\"file\":{\"url\":\"" + PDF + "\"},\"pageSelection\":{\"type\":2},\"planId\":\"" + emptyPlanId + "\"}");
        assertTrue(notices(view).contains("未勾选任何提取配置"));
        assertEquals(Boolean.TRUE, custom(view).getLastData("ieBreakOff"));
        JSONObject invalid = fire(page("ie_operate_type", "ie_test_task"), "validExtractFile", "{\"url\":\"jc1/missing.pdf\",\"fileName\":\"m.pdf\"}");
        assertFalse(invalid.getBooleanValue("validResult"));
    }

    /** Only a running task can be cancelled, and a running task cannot be deleted. */
    @Test
    void cancelAndDeleteFollowTaskState() throws Exception {
        // A separate two-page file, so cancelling and deleting this task touches nothing other
        // tests use.
        attach("jc1/cancel.pdf", contractPdf(2));
        FormView view = page("ie_operate_type", "ie_test_task");
        String taskId = fireText(view, "startExtract", "{\"file\":{\"url\":\"jc1/cancel.pdf\",\"fileName\":\"cancel.pdf\"},"
                + "\"pageSelection\":{\"type\":2},\"planId\":\"" + planId + "\"}");
        Object pk = QueryServiceHelper.queryOne("cvp_ie_history", "id", new QFilter[]{new QFilter("taskid", "=", taskId)}).get("id");
        // Right after the start the task is still running, because results only arrive after
        // poller rounds, so deletion is refused.
        assertEquals("文档信息提取任务进行中，不可删除。", fire(view, "ie_delhistory_task", String.valueOf(pk)).getString("message"));

        // cancelExtract accepts a taskId or the history row's fid. After the first cancel the task
        // is in state cancel, so cancelling it again by fid is refused, and empty arguments are
        // refused separately.
        fireRaw(view, "cancelExtract", "{\"taskId\":\"" + taskId + "\"}");
        assertTrue(notices(view).contains("取消任务成功，任务编码：" + taskId));
        assertEquals("cancel", history(taskId).getString("extractstatus"));
        fireRaw(view, "cancelExtract", "{\"fid\":\"" + pk + "\"}");
        assertTrue(notices(view).contains("非运行中的任务，无法取消。"));
        fireRaw(view, "cancelExtract", "{}");
        assertTrue(notices(view).contains("必要参数为空"));
        // A cancelled task cannot be shown but can be deleted.
        fire(view, "ie_show_task", String.valueOf(pk));
        assertTrue(notices(view).contains("该任务不存在或已取消"));
        assertTrue(fire(view, "ie_delhistory_task", String.valueOf(pk)).getBooleanValue("success"));
    }

    /** Corrections are saved on the task and imported, mapped, into the parent bill. */
    @Test
    void importSendsMappedFieldsToParentBill() throws Exception {
        // The classifier start binds the task to bill 1001 of BILL, which the import needs to find
        // the mapping.
        String created = IeUtils.ieStartTaskForClassifier(PDF, "1", "jc1_plan", BILL, "1001", "G");
        String taskId = JSON.parseObject(created).getJSONObject("data").getString("taskId");
        Object pk = history(taskId).getPkValue();
        // The page is opened from the history show parameter of this task, with 1001 as its parent
        // bill.
        FormView view = page(IeUtils.getHistoryShowParameter((Long) pk), "bill:" + BILL + "=1001");
        JSONObject init = fire(view, "init", null);
        assertEquals("ie_show_task", init.getString("viewType"));
        assertEquals(taskId, init.getJSONObject("tieData").getString("taskId"));

        // Saving stores updateData encoded in updatedata and sets isupdate;
        // CommonUtil.decodeString reverses the encoding for the comparison.
        fire(view, "saveExtractInfo", "{\"taskId\":\"" + taskId + "\",\"updateData\":{\"Amount\":\"1200.00\"}}");
        assertTrue(notices(view).contains("保存成功"));
        DynamicObject saved = history(taskId);
        assertTrue(saved.getBoolean("isupdate"));
        assertEquals("{\"Amount\":\"1200.00\"}", CommonUtil.decodeString(saved.getString("updatedata")));

        // The seed mapping turns each label in importData into a field. Contract No and Party go
        // to textOcr, while Amount becomes an entryentity row under tablesOcr. The data is
        // returned to the parent and the page closes.
        JSONObject imported = fire(view, "importExtractInfo", "{\"taskId\":\"" + taskId + "\",\"updateData\":{\"Amount\":\"1200.00\"},"
                + "\"importData\":[{\"Contract No\":{\"value\":\"HT-009\"},\"Party\":{\"value\":\"ACME\"}},{\"Amount\":{\"value\":\"1200.00\"}}]}");
        assertTrue(imported.getBooleanValue("success"));
        JSONObject toBill = JSON.parseObject((String) view.getReturnedData()).getJSONObject("data");
        assertEquals("HT-009", toBill.getJSONObject("textOcr").getString("contractno"));
        assertEquals("ACME", toBill.getJSONObject("textOcr").getString("partyname"));
        assertEquals("1200.00", toBill.getJSONObject("tablesOcr").getJSONArray("entryentity").getJSONObject(0).getString("entryentity.amount"));
        assertTrue(view.isClosed());

        FormView other = page("ie_operate_type", "ie_test_task");
        // Task 404 does not exist, so saving fails. Without a taskId the parameter check fails.
        // Neither returns data to the parent.
        fireRaw(other, "importExtractInfo", "{\"taskId\":\"404\",\"updateData\":{}}");
        assertTrue(notices(other).contains("保存失败"));
        fireRaw(other, "importExtractInfo", "{\"updateData\":{}}");
        assertTrue(notices(other).contains("参数校验异常"));
        assertNull(other.getReturnedData());
    }

    /** The currency F7 opens the base-data list and hands the row picked back to the control; closed without a pick it changes nothing. */
    @Test
    void currencyPickerReturnsChosenCurrency() throws Exception {
        // The steps send showF7, then close the F7 callback twice: first with no value, then with
        // currencyId.
        String close = "close:" + IeUtils.SHOW_F7_ACTIONID + "=";
        FormView view = page(params("ie_operate_type", "ie_test_task"), "custom:showF7={\"type\":\"currency\"}", close, close + currencyId);
        // The shown form is the list F7 over bd_currency, whose close callback comes back to the
        // plug-in under SHOW_F7_ACTIONID.
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("bos_listf7", list.getFormId());
        assertEquals("bd_currency", list.getBillFormId());
        assertEquals(InfoExtractPlugin.class.getName(), list.getCloseCallBack().getClassName());
        assertEquals(IeUtils.SHOW_F7_ACTIONID, list.getCloseCallBack().getActionId());

        // Only one entry is sent to the control, so the close with no pick sent nothing.
        assertEquals(1, custom(view).getDataList().size());
        JSONObject chosen = (JSONObject) JSON.toJSON(custom(view).getLastData("showF7"));
        assertEquals("USD", chosen.getString("number"));
        assertEquals("currency", chosen.getString("type"));

        FormView other = page("ie_operate_type", "ie_test_task");
        // country is not a supported type, so a notice is raised and no list opens.
        fireRaw(other, "showF7", "{\"type\":\"country\"}");
        assertTrue(notices(other).contains("不存在的基础资料选项"));
        assertTrue(other.getShownForms().isEmpty());
    }

    /** The API refuses without a licence; its test mode runs to a result the poller fetches and the callback sends. */
    @Test
    void apiTaskIsPolledToResultAndCalledBack() throws Exception {
        // Called outside test mode, the API is refused with 401001 by the licence check.
        String refused = (String) Main.dispatch("ai", "cvp", "OcrService#createTieTaskV2", PDF, "1", "jc1_plan", "{}", "{}");
        assertEquals(401001, JSON.parseObject(refused).getIntValue("errorCode"), refused);
        // Each row gives a file, a range, a plan number and the description it must produce; every
        // one comes back with errorCode 40002.
        String[][] bad = {{"jc1/missing.pdf", "all", "jc1_plan", "文件不存在"}, {PDF, "all", "jc1_none", "信息提取方案不存在"},
                {PDF, "all", "jc1_empty", "未找到提取配置信息"}, {PDF, "5-9", "jc1_plan", "自定义提取范围不符合规范"}};
        for (String[] b : bad) {
            JSONObject reply = JSON.parseObject(IeUtils.ieStartTaskForClassifier(b[0], b[1], b[2], "", "", "G"));
            assertEquals(40002, reply.getIntValue("errorCode"), b[3]);
            assertTrue(reply.getString("description").contains(b[3]), reply.toJSONString());
        }

        // apiTaskId was set in seed(), whose task has been polled since then.
        String taskId = apiTaskId;
        JSONObject result = awaitEnd(() -> JSON.parseObject((String) Main.dispatch("ai", "cvp", "OcrService#queryTieTaskResult", taskId))
                .getJSONObject("data"));
        assertEquals("success", result.getString("status"));
        // 3000.00 is the amount printed on page 3 of the seed PDF.
        assertEquals("3000.00", result.getJSONObject("data").getJSONObject("tieInfo").getJSONArray("Amount").getJSONObject(0).getString("text"));
        // billieresult is stored encoded; decoded, its tieDocContents hold the extracted page
        // text.
        String stored = CommonUtil.decodeString(QueryServiceHelper.queryOne("cvp_ie_history", "billieresult",
                new QFilter[]{new QFilter("taskid", "=", taskId)}).getString("billieresult"));
        assertTrue(JSON.parseObject(stored).getJSONArray("tieDocContents").getJSONObject(0).getString("content").contains("Amount: 3000.00"), stored);
        // An unknown task id answers with status error instead of throwing.
        assertEquals("error", JSON.parseObject((String) Main.dispatch("ai", "cvp", "OcrService#queryTieTaskResult", "404"))
                .getJSONObject("data").getString("status"));

        // Running the callback task directly for this history row dispatches to RECEIVER, which
        // completes with the JSON argument. The row's callresult then reads "true".
        new TieCallBackTask(history(taskId).getPkValue()).run();
        JSONObject sent = JSON.parseObject((String) RECEIVER.get(1, TimeUnit.SECONDS));
        assertEquals(0, sent.getIntValue("errorCode"));
        assertEquals(taskId, sent.getJSONObject("data").getString("taskId"));
        assertEquals("success", sent.getJSONObject("data").getString("status"));
        assertEquals("true", QueryServiceHelper.queryOne("cvp_ie_history", "callresult",
                new QFilter[]{new QFilter("taskid", "=", taskId)}).getString("callresult"));

        // A caller's task still running after two hours is timed out and called back once. The poller's lock is held
        // while the task is made and aged, so that its first poll sees it so.
        BlockingQueue<Object> late = new LinkedBlockingQueue<>();
        DispatchServiceHelper.register("jc1", "biz", "LateReceiver", late);
        // The lock has the poller's name for this tenant, so holding it keeps the poller out until
        // the task has been created and aged.
        DLock lock = DLock.create("ai_cvp_updateTieTask_" + RequestContext.get().getTenantCode(), "test");
        assertTrue(lock.tryLock(60000));
        String lateId = JSON.parseObject(IeUtils.ieStartTaskWitchCallBack(PDF, "L1", "jc1_plan", "", "", "G",
                Map.of("bizCloudId", "jc1", "bizAppId", "biz", "bizCallBackService", "LateReceiver", "bizCallBackMethod", "add"), true))
                .getJSONObject("data").getString("taskId");
        // With istest cleared and a create date three hours back, the task counts as a caller's
        // task older than two hours.
        DynamicObject aged = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(history(lateId).getPkValue(), "cvp_ie_history", "istest,billcreatedate");
        aged.set("istest", false);
        aged.set("billcreatedate", new Date(System.currentTimeMillis() - 3 * 3600000L));
        kd.bos.servicehelper.operation.SaveServiceHelper.update(aged);
        // Once the lock is released, the explicit sync pull times the task out. The first callback
        // carries status error, and nothing more arrives within two seconds, so it was called back
        // once.
        lock.close();
        TiePullResultService.syncPullTieResult(RequestContext.get());
        assertEquals("error", JSON.parseObject((String) late.poll(20, TimeUnit.SECONDS)).getJSONObject("data").getString("status"));
        assertNull(late.poll(2, TimeUnit.SECONDS));
    }

    // ------------------------------------------------------------------ helpers

    private interface Poll {
        /**
         * Unlike a Supplier, this lets the polled lambda throw checked exceptions.
         */
        JSONObject get() throws Exception;
    }

    /** Polls until the task leaves "running" (the poller needs two rounds, 5 s apart). */
    private static JSONObject awaitEnd(Poll poll) throws Exception {
        // Capped at 25 s. A result still running at the deadline is returned as is, and the
        // caller's status check then fails.
        long end = System.currentTimeMillis() + 25000;
        JSONObject result = poll.get();
        while ("running".equals(result.getString("status")) && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            result = poll.get();
        }
        return result;
    }

    private static FormView page(Object... params) throws Exception {
        return page(params(params));
    }

    private static FormShowParameter params(Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        // Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException,
        // and a key that is not a String throws ClassCastException.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return parameter;
    }

    /** The page as the example program opens it, from the show parameter, with its steps. */
    private static FormView page(FormShowParameter parameter, String... steps) throws Exception {
        parameter.setFormId("cvp_ie_info");
        return Main.openForm(parameter, InfoExtractPlugin.class.getName(), steps);
    }

    private static Object fireRaw(FormView view, String event, String args) {
        // The event goes to the first plug-in, as if raised by the customtda control. The result
        // is the last data sent to that control under the same event key, so an event that sends
        // nothing returns what an earlier call sent, or null.
        view.getPlugins().get(0).customEvent(new CustomEventArgs(custom(view), "customtda", event, args));
        return JSON.toJSON(custom(view).getLastData(event));
    }

    private static JSONObject fire(FormView view, String event, String args) {
        // Throws ClassCastException when the event answers with an array or text.
        return (JSONObject) fireRaw(view, event, args);
    }

    private static String fireText(FormView view, String event, String args) {
        // String.valueOf turns a missing answer into "null".
        return String.valueOf(fireRaw(view, event, args));
    }

    private static CustomControl custom(FormView view) {
        return view.getControl("customtda");
    }

    private static String notices(FormView view) {
        // All notifications the view has gathered, so a contains check matches a notice from any
        // earlier event on it.
        return view.getNotifications().toString();
    }

    private static DynamicObject history(String taskId) {
        // Only these fields are loaded, and the callers read nothing else besides the primary key.
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("cvp_ie_history", "id,extractstatus,isupdate,updatedata",
                new QFilter[]{new QFilter("taskid", "=", taskId)});
    }

    private static void attach(String path, byte[] bytes) {
        // The same path serves as both the file name and its location in the attachment file
        // service.
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(path, path, new ByteArrayInputStream(bytes)));
    }

    /** A PDF whose page n reads "Contract No: HT-00n", "Amount: n000.00", "Party: ACME Ltd". */
    private static byte[] contractPdf(int pages) throws Exception {
        // Each page writes three lines from (72, 700), 20 points apart. The page number is
        // appended to "HT-00", so page 1 reads HT-001.
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int p = 1; p <= pages; p++) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                    text.beginText();
                    text.setFont(PDType1Font.HELVETICA, 12);
                    text.newLineAtOffset(72, 700);
                    for (String line : new String[]{"Contract No: HT-00" + p, "Amount: " + p + "000.00", "Party: ACME Ltd"}) {
                        text.showText(line);
                        text.newLineAtOffset(0, -20);
                    }
                    text.endText();
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }
}
