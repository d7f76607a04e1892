/*
 * Tests drive the cvp_mservice_test console form and the licence helpers through the host stub. A
 * BeforeAll step saves a mould plan, a user business object and user, and a comparison plan, and
 * writes two blank PDFs; these are kept in static fields that every test shares. Each test opens a
 * fresh console through console(), which puts the cloud, app and service selection ahead of its
 * own steps, then reads the result field or the notification tips. Every licence check here
 * answers false, so the task services are expected to stop with licence error codes or messages.
 */
package kd.ai.cvp.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ai.cvp.HostTest;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.IeUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stubs.host.Main;

/** The microservice test console (cvp_mservice_test) and the licence check services. */
class ConsoleAndLicenceTest extends HostTest {

    /**
     * Two-page temporary PDF; pdf2 below has three pages, so the two uploads in the comparison
     * task differ.
     */
    private static Path pdf;
    private static Path pdf2;
    /**
     * Primary keys of the saved plan CON-P1 and user u1, passed to the console as multieplan and
     * billid.
     */
    private static Object planId;
    private static Object userId;

    @BeforeAll
    static void data() throws Exception {
        planId = Main.save("cvp_ie_mouldplan", JSON.parseObject(
                "{\"number\":\"CON-P1\",\"name\":\"合同\",\"status\":\"C\",\"businessconfig\":\"A\",\"commonextract\":true}")).getPkValue();
        // The bos_user business object entry is saved before the user and before CON-T1, whose
        // businessobject field names it.
        Main.save("bos_businessobject", JSON.parseObject("{\"id\":\"bos_user\",\"number\":\"bos_user\",\"name\":\"人员\"}"));
        userId = Main.save("bos_user", JSON.parseObject("{\"number\":\"u1\",\"name\":\"张三\"}")).getPkValue();
        Main.save("cvp_tda_plan", JSON.parseObject("{\"number\":\"CON-T1\",\"name\":\"比对\",\"businessobject\":\"bos_user\"}"));
        pdf = pdf(2);
        pdf2 = pdf(3);
    }

    /**
     * Builds a document of the given number of blank pages in memory and copies its bytes to a new
     * temp file, so pdf(3) yields a three-page file.
     */
    private static Path pdf(int pages) throws Exception {
        Path path = Files.createTempFile("contract", ".pdf");
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage());
            }
            doc.save(out);
            Files.write(path, out.toByteArray());
        }
        return path;
    }

    /** Opens the console for cloud ai, app cvp, chooses the service and runs the steps. */
    private static FormView console(String service, String... steps) throws Exception {
        // The three set steps come first so the service is chosen before the caller's steps run,
        // which then follow in order and usually end with click:btnok.
        List<String> all = new ArrayList<>(Arrays.asList("set:cloudid=ai", "set:appid=cvp", "set:interface_service=" + service));
        all.addAll(Arrays.asList(steps));
        return Main.openForm("cvp_mservice_test", "kd.ai.cvp.msdemo.CvpMserviceTestPlugin", all.toArray(new String[0]));
    }

    private static String resultText(FormView view) {
        // The console writes a JSON array as text here, or leaves an empty string when it only
        // shows a tip.
        return (String) view.getModel().getValue("resultap");
    }

    /** The first result the console wrote, as JSON. */
    private static JSONObject result(FormView view) {
        // Only element 0 is read, and its string form is parsed again as an object.
        return JSON.parseObject(JSON.parseArray(resultText(view)).getString(0));
    }

    private static List<String> tips(FormView view) {
        List<String> tips = new ArrayList<>();
        // Keeps the notification texts in the order the form raised them.
        view.getNotifications().forEach(n -> tips.add(n.getText()));
        return tips;
    }

    @Test
    void licenceChecksThroughTheConsoleAndTheDispatcherAreRefused() throws Exception {
        FormView view = console("OcrService#checkCVPLicense", "click:btnok");
        // The result is an array holding the single boolean false.
        assertEquals("[false]", resultText(view));

        view = console("OcrService#checkCVPLicense8", "set:txtgroups=AI_CVP_EXT,AI_CVP_DIF",
                "set:txttemplates=OPM-GeneralSpotting", "click:btnok");
        assertEquals("[false]", resultText(view));
        // The group-and-template check also raises exactly one tip, the text returned by
        // LicenseUtils.getVer().
        assertEquals(List.of(LicenseUtils.getVer()), tips(view));

        // The same services called through the dispatcher, without the form; the second call
        // passes a group array and an empty template array as JSON text.
        assertEquals(false, Main.dispatch("ai", "cvp", "OcrService#checkCVPLicense"));
        assertEquals(false, Main.dispatch("ai", "cvp", "OcrService#checkCVPLicense8", "[\"AI_CVP_COM\"]", "[]"));
    }

    @Test
    void templatesMapToTheirLicenceGroups() {
        Main.save("cvp_template", JSON.parseObject("{\"number\":\"OPM-GeneralSpotting\",\"name\":\"通用\",\"isvalid\":true}"));
        Main.save("cvp_template", JSON.parseObject("{\"number\":\"LIC-INVOICE\",\"name\":\"发票\",\"isvalid\":true}"));
        Main.save("cvp_template", JSON.parseObject("{\"number\":\"LIC-OWN\",\"name\":\"自定义\",\"isvalid\":false}"));
        // A single valid template gives one group, while the four mixed numbers below, including
        // an invalid template and an unknown one, give three.
        assertEquals(Set.of("AI_CVP_COM"), LicenseUtils.getLicGroupsByTemplates(new String[]{"OPM-GeneralSpotting"}));
        assertEquals(Set.of("AI_CVP_COM", "AI_CVP_LIC", "AI_CVP_EXT"),
                LicenseUtils.getLicGroupsByTemplates(new String[]{"OPM-GeneralSpotting", "LIC-INVOICE", "LIC-OWN", "NO-SUCH"}));
        assertFalse(LicenseUtils.checkLicense(new String[]{"AI_CVP_COM"}, new String[]{"LIC-INVOICE"}));
    }

    @Test
    void taskQueryNeedsATaskIdAndAnswersForATestTask() throws Exception {
        FormView view = console("OcrService#queryTieTaskResult", "click:btnok");
        // Without a task id the console gives only this tip and leaves the result empty.
        assertEquals(List.of("任务id为空，请求失败。"), tips(view));
        assertEquals("", resultText(view));

        String url = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, "contract.pdf", Files.readAllBytes(pdf));
        // The task is created directly through IeUtils with plan number CON-P1, not through the
        // console, and its id is read from data.taskId.
        String created = IeUtils.ieStartTaskForClassifier(url, "all", "CON-P1", "", "", "G");
        String taskId = JSON.parseObject(created).getJSONObject("data").getString("taskId");

        JSONObject answer = result(console("OcrService#queryTieTaskResult", "set:taskid=" + taskId, "click:btnok"));
        assertEquals(0, answer.getIntValue("errorCode"));
        assertEquals(taskId, answer.getJSONObject("data").getString("taskId"));
        // The file name sits three objects deep, under data, data and fileData.
        assertEquals("contract.pdf", answer.getJSONObject("data").getJSONObject("data").getJSONObject("fileData").getString("fileName"));
    }

    @Test
    void uploadedFilesGoToTheServiceWhichStopsAtTheLicence() throws Exception {
        FormView view = console("OcrService#createTieTask", "set:multieplan=" + planId, "set:pagestr=1-2",
                "upload:attachmentfield=" + pdf, "click:btnok");
        JSONObject answer = result(view);
        // Error 401001 with this message means no recognition licence at all; the field checks
        // then confirm the layout createTieTask shows.
        assertEquals(401001, answer.getIntValue("errorCode"));
        assertEquals("您没有任何视觉识别许可，无法使用本功能，请立即购买，谢谢。", answer.getString("description"));
        assertTrue(view.isVisible("attachmentfield") && view.isVisible("pagestr") && !view.isVisible("templatenumber"));

        answer = result(console("OcrService#createTdaTask", "set:tdaplannumber=CON-T1", "set:billid=" + userId,
                "upload:attachmentfield=" + pdf, "upload:attachmentpanelap=" + pdf2, "click:btnok"));
        // The comparison task with both uploads stops with its own licence code, 40011.
        assertEquals(40011, answer.getIntValue("errorCode"));

        // the simple extraction takes the upload from attachment storage when asked, under its own name
        String taskId = JSON.parseArray(console("OcrService#createSimpleComplexDocExtract", "set:useattachpath=true",
                "upload:attachmentfield=" + pdf, "click:btnok").getModel().getValue("taskid").toString()).getString(0);
        DynamicObject task = null;
        // Polls every 100 ms for up to 20 seconds until the history record exists and its
        // extractstatus is no longer running.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && (task == null || "running".equals(task.getString("extractstatus"))); Thread.sleep(100)) {
            task = BusinessDataServiceHelper.loadSingle(taskId, "cvp_simple_ctie_history");
        }
        assertEquals(pdf.getFileName().toString(), task.getString("docname"));

        // no upload: the console reports the failure itself
        view = console("OcrService#createTieTask", "set:multieplan=" + planId, "click:btnok");
        // With no upload the service is not reached and the console raises its own failure tip.
        assertEquals(List.of("请求失败，系统异常，请查看日志。"), tips(view));
    }

    @Test
    void combinedClassifierJsonIsPassedOnAndRefusedWithoutLicence() throws Exception {
        // chosen after a service that shows the bill id field, which this one hides again
        FormView view = console("OcrService#createTieTask", "set:interface_service=OcrClassifierService#updateClassifierInfos",
                "set:largetext_json_tag=[{\"clsNumber\":\"C1\",\"clsName\":\"合同分类\",\"clsMethod\":\"1\",\"templateInfos\":[{\"keywordTempNum\":\"K1\"}]}]",
                "click:btnok");
        // The classifier JSON reaches the service, which refuses it with the message for a missing
        // service licence.
        JSONObject answer = result(view);
        assertEquals("您没有相关视觉识别服务许可，无法使用本功能。", answer.getString("description"));
        assertFalse(view.isVisible("billid"));
    }

    @Test
    void unknownServiceGivesItsTip() throws Exception {
        // An unknown method name gives only the tip, with no result.
        FormView view = console("OcrService#noSuchMethod", "click:btnok");
        assertEquals(List.of("未知处理，请联系管理员处理。"), tips(view));
    }
}
