package kd.ai.cvp.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ai.cvp.HostTest;
import kd.ai.cvp.common.Enum.OcrHandleTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.Enum.perset.IDCBEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.OcrTempReferenVO;
import kd.ai.cvp.entity.distinguish.AlgoData;
import kd.ai.cvp.entity.distinguish.OcrAlgoDistingshInfo;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.utils.ClsUtils;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.LocalTempFileCache;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.PresetTemplateUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stubs.host.Main;

/**
 * Template recognition (custom and preset, the chunked PDF worker), combined classifier management, the classifier
 * designer helpers and publishing, preset-template mapping, and the template designer and image/PDF helpers.
 * The algorithm stand-in reads no pixels: images carry their text (a PNG iTXt chunk; a WebP XMP chunk for the paths
 * that re-encode PNG/JPEG before sending, as only WebP passes through untouched).
 */
class RecognitionAndDesignerTest extends HostTest {

    private static Object invoiceTplId;
    private static Object receiptTplId;
    private static Path invoiceWebp;
    private static Path idcardPng;

    @BeforeAll
    static void seed() throws Exception {
        // Published (bound) custom templates, as the template designer leaves them.
        invoiceTplId = Main.save("cvp_template", JSON.parseObject(
                "{\"number\":\"JB2-INV\",\"name\":\"发票模板\",\"status\":\"C\",\"bindingdata\":\"1\",\"algoid\":\"ocr-jb2-inv\"}")).getPkValue();
        receiptTplId = Main.save("cvp_template", JSON.parseObject(
                "{\"number\":\"JB2-RCPT\",\"name\":\"收据模板\",\"status\":\"C\",\"bindingdata\":\"1\",\"algoid\":\"ocr-jb2-rcpt\"}")).getPkValue();
        invoiceWebp = file("invoice.webp", webp("发票号码：12345678\n税额：13.00"));
        idcardPng = file("idcard.png", png("name：张三\nsex：男\nidNum：110101199001011234\n备注：x", 200, 100));
    }

    // ------------------------------------------------------------------ template recognition

    @Test
    void recognisesAPageWithCustomAndPresetTemplates() throws Exception {
        FormView view = console("OcrService#distinguishOcrByUrl", "set:templatenumber=" + invoiceTplId,
                "upload:attachmentfield=" + invoiceWebp);
        JSONObject result = result(view);
        assertEquals(0, result.getIntValue("errorCode"));
        JSONObject fields = result.getJSONObject("data").getJSONObject("ocrResult").getJSONObject("ocrData");
        assertEquals("12345678", fields.getString("发票号码"));
        assertEquals("13.00", fields.getString("税额"));

        // A preset template number goes to its preset API (PerRecImpl) and comes back under the enum's field names.
        String url = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, "card.webp", webp("name：李四\nsex：女"));
        AlgoResultData preset = (AlgoResultData) Main.dispatch("ai", "cvp", "OcrService#distinguishOcrByUrl", "bos_user", "OPM-IdCardBack", url);
        assertEquals(0, preset.getErrorCode());
        Map<String, Object> expected = new HashMap<>();
        expected.put("姓名", "李四");
        expected.put("性别", "女");
        assertEquals(expected, ((AlgoData) preset.getData()).getOcrResult().getOcrData());
        // A preset template with no API of its own goes to the general recognition API.
        String quota = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, "quota.webp", webp("fphm：87654321"));
        AlgoResultData quotaResult = (AlgoResultData) Main.dispatch("ai", "cvp", "OcrService#distinguishOcrByUrl", "bos_user", "OPM-QuataInvoice", quota);
        assertEquals("87654321", ((AlgoData) quotaResult.getData()).getOcrResult().getOcrData().get("发票号码"));
    }

    @Test
    void recognitionFailuresNameTheTemplate() throws Exception {
        String url = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, "draft.webp", webp("发票号码：1"));
        // A template that was never published has no bound copy, so no algorithm id: the custom path refuses.
        Main.save("cvp_template", JSON.parseObject("{\"number\":\"JB2-UNPUB\",\"name\":\"未发布\",\"bindingdata\":\"0\"}"));
        KDBizException unpublished = assertThrows(KDBizException.class,
                () -> Main.dispatch("ai", "cvp", "OcrService#distinguishOcrByUrl", "bos_user", "JB2-UNPUB", url));
        assertTrue(unpublished.getMessage().startsWith("模版编号：JB2-UNPUB - 自定义模板算法端识别异常"), unpublished.getMessage());
        // A PDF is not an image: the page converter refuses it before anything is sent.
        String pdfUrl = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, "three.pdf", pdf(1));
        assertThrows(KDBizException.class, () -> Main.dispatch("ai", "cvp", "OcrService#distinguishOcrByUrl", "bos_user", "JB2-INV", pdfUrl));
        // The preset path hides the cause behind its own message.
        KDBizException preset = assertThrows(KDBizException.class,
                () -> Main.dispatch("ai", "cvp", "OcrService#distinguishOcrByUrl", "bos_user", "OPM-IdCardBack", pdfUrl));
        assertEquals("视觉识别-组合识别，预置模板识别异常", preset.getMessage());
    }

    @Test
    void chunkedPdfWorkerMergesPagesInOrder() throws Exception {
        // 12 pages at the default split size of 10: two chunks, each page sent on its own, merged in page order.
        String tempId = LocalTempFileCache.saveToLocalTempPath(new ByteArrayInputStream(pdf(12)));
        AlgoResultData merged = CommonUtil.requestAlgoForResult(new HashMap<>(), "", tempId, "imageData",
                "OPM-GeneralTablePreset", "jb2-trace", 2, OcrHandleTypeEnum.TYPE_PDF_ALLPAGES);
        assertEquals(0, merged.getErrorCode());
        assertEquals("jb2-trace", merged.getRequestId());
        JSONArray pages = JSON.parseArray(JSON.toJSONString(merged.getData()));
        assertEquals(12, pages.size());
        for (int i = 0; i < pages.size(); i++) {
            // The worker renumbers pages from its chunk's offset, so the merged list runs on from page 1 without a gap.
            assertEquals(i + 1, pages.getJSONObject(i).getIntValue("pageNumber"));
            assertTrue(pages.getJSONObject(i).containsKey("tables"));
        }
        // A page the algorithm refuses (here a parameter key that builds no request body) fails the whole file with its code.
        String badId = LocalTempFileCache.saveToLocalTempPath(new ByteArrayInputStream(pdf(2)));
        AlgoResultData refused = CommonUtil.requestAlgoForResult(new HashMap<>(), "", badId, "unknownKey",
                "OPM-GeneralTablePreset", "jb2-bad", 2, OcrHandleTypeEnum.TYPE_PDF_ALLPAGES);
        assertEquals(40000, refused.getErrorCode());
        assertEquals("处理失败：No image in the request.", refused.getDescription());
    }

    // ------------------------------------------------------------------ combined classifier management

    @Test
    void combinedClassifierServicesStopAtTheLicence() throws Exception {
        String create = "[{\"clsNumber\":\"JB2-C1\",\"clsName\":\"票据\",\"clsMethod\":\"3\",\"clsLlmType\":\"multimodal_model\","
                + "\"templateInfos\":[{\"llmDocType\":\"发票\",\"llmDeclare\":\"含税额\"}]}]";
        JSONObject reply = result(console("OcrClassifierService#updateClassifierInfoLlms", "set:largetext_json_tag=" + create));
        // The licence refusal's own code reaches the caller.
        assertEquals(401001, reply.getIntValue("errorCode"));
        assertEquals("您没有相关视觉识别服务许可，无法使用本功能。", reply.getString("description"));
        JSONObject deleted = result(console("OcrClassifierService#deleteClassifierInfos", "set:largetext_json_tag=[\"JB2-C1\"]"));
        assertEquals("无视觉服务相关许可，无法使用该服务。", deleted.getString("description"));
        assertNull(QueryServiceHelper.queryOne("cvp_cls_info", "id", new QFilter[]{new QFilter("number", "=", "JB2-C1")}));
        // The licence groups are worked out from the templates first: an unknown method is refused by name.
        JSONObject picture = JSON.parseObject((String) Main.dispatch("ai", "cvp", "OcrClassifierService#updateClassifierInfos",
                create.replace("\"clsMethod\":\"3\"", "\"clsMethod\":\"2\"")));
        assertEquals("not support ClsMethod :2", picture.getString("description"));
    }

    // ------------------------------------------------------------------ classifier designer and publishing

    @Test
    void classifierDesignerChecksKeywordsAndPublishes() throws Exception {
        FormView view = Main.openForm("cvp_cls_info", null);
        EntryGrid grid = view.getControl("template_infos");
        IDataModel model = view.getModel();
        model.setValue("number", "JB2-CLS");
        model.setValue("name", "票据分类");
        model.setValue("classifier_method", "1");
        model.getEntryEntity("template_infos").addNew().set("included_template", BusinessDataServiceHelper.loadSingle(invoiceTplId, "cvp_template"));
        model.getEntryEntity("template_infos").addNew().set("included_template", BusinessDataServiceHelper.loadSingle(receiptTplId, "cvp_template"));

        assertTrue(typeKeywords(view, grid, 0, "发票号码,税额"));
        assertFalse(typeKeywords(view, grid, 1, "收据;金额"));
        assertFalse(typeKeywords(view, grid, 1, "a,b,c,d,e,f"));
        assertFalse(typeKeywords(view, grid, 1, "收据,收据"));
        assertFalse(typeKeywords(view, grid, 1, "收据,税额"));
        assertEquals(Arrays.asList("模版分类关键字【第2行】输入数据不合规", "模版分类关键字【第2行】最多支持输入5个关键词",
                "模版分类关键字【第2行】关键词重复", "模版分类关键字【第2行】关键词重复"), tips(view));
        assertEquals("", model.getEntryEntity("template_infos").get(1).getString("keyoword"));
        assertTrue(typeKeywords(view, grid, 1, "收据,金额"));
        assertEquals("收据,金额", model.getEntryEntity("template_infos").get(1).getString("keyoword"));
        // the row typed into is checked and reset, whichever row is selected
        grid.selectRows(0);
        model.setValue("keyoword", "税额", 1);
        assertFalse(ClsUtils.checkKeywords(new ChangeData(1, "收据,金额", "税额"), view));
        assertEquals("收据,金额", model.getEntryEntity("template_infos").get(1).getString("keyoword"));

        ClsUtils.initDescData(view);
        assertFalse(view.isVisible("operationcolumnap"));

        // Save, then publish (twice: a republish replaces the published rows).
        DynamicObject cls = model.getDataEntity();
        SaveServiceHelper.save(new DynamicObject[]{cls});
        assertTrue(ClsUtils.complete(cls));
        assertTrue(ClsUtils.complete(cls));
        assertEquals(2, QueryServiceHelper.query("cvp_cls_push_template", "id",
                new QFilter[]{new QFilter("classifyid", "=", cls.getPkValue())}).size());
    }

    @Test
    void classifierDesignerShowsTemplateTypesOfContentClassifiers() throws Exception {
        FormView view = Main.openForm("cvp_cls_info", null);
        IDataModel model = view.getModel();
        model.setValue("classifier_method", "3");
        DynamicObject row = model.getEntryEntity("template_infos").addNew();
        row.set("tempid", invoiceTplId);
        row.set("keycode", "custom");
        model.getEntryEntity("template_infos").addNew().set("doctypename", "合同");
        ClsUtils.initDescData(view);
        assertEquals("发票模板-自定义模板", row.getString("temptypename"));
        assertTrue(view.isVisible("operationcolumnap"));
        // Clearing the keywords of a row stores an empty text.
        assertTrue(typeKeywords(view, view.getControl("template_infos"), 1, " "));
        assertEquals("", model.getEntryEntity("template_infos").get(1).getString("keyoword"));
    }

    // ------------------------------------------------------------------ preset templates

    @Test
    void presetTemplateTestMapsFieldNames() throws Exception {
        FormView view = console("OcrService#distinguishOcrImageWithParam", "set:checkboxfield=true",
                "set:generaltablepreset=OPM-IdCardBack", "upload:attachmentfield=" + idcardPng);
        JSONObject result = result(view);
        assertEquals(0, result.getIntValue("errorCode"));
        JSONObject fields = result.getJSONObject("data").getJSONObject("ocrData").getJSONObject("ocrResult").getJSONObject("ocrData");
        assertEquals(JSON.parseObject("{\"姓名\":\"张三\",\"性别\":\"男\",\"身份证号\":\"110101199001011234\"}"), fields);
        assertEquals("张三", result.getJSONObject("data").getJSONObject("jsonData").getString("name"));
        // The five-copy invoice API takes the image as a file part: the console's data-URI header is dropped first.
        JSONObject invoice = result(console("OcrService#distinguishOcrImageWithParam", "set:checkboxfield=true",
                "set:generaltablepreset=OPM-Invoice", "upload:attachmentfield=" + file("inv.png", png("fphm：12345678", 10, 10))));
        assertEquals("12345678", invoice.getJSONObject("data").getJSONObject("ocrData").getJSONObject("ocrResult")
                .getJSONObject("ocrData").getString("发票号码"));
        // A preset template with no API of its own goes to the general recognition API.
        JSONObject quota = result(console("OcrService#distinguishOcrImageWithParam", "set:checkboxfield=true",
                "set:generaltablepreset=OPM-QuataInvoice", "upload:attachmentfield=" + file("quota.png", png("fphm：87654321", 10, 10))));
        assertEquals("87654321", quota.getJSONObject("data").getJSONObject("ocrData").getJSONObject("ocrResult")
                .getJSONObject("ocrData").getString("发票号码"));
        // The URL service takes the preset box as well.
        JSONObject byUrl = result(console("OcrService#distinguishOcrByUrl", "set:checkboxfield=true",
                "set:generaltablepreset=OPM-IdCardBack", "upload:attachmentfield=" + file("card.webp", webp("name：李四"))));
        assertEquals("李四", byUrl.getJSONObject("data").getJSONObject("ocrResult").getJSONObject("ocrData").getString("姓名"));
        // With the preset box off, the chosen custom template is recognised by its own algorithm id.
        JSONObject custom = result(console("OcrService#distinguishOcrImageWithParam", "set:templatenumber=" + invoiceTplId,
                "upload:attachmentfield=" + idcardPng));
        assertEquals("110101199001011234", custom.getJSONObject("data").getString("idNum"));
    }

    @Test
    void presetMappingRules() throws Exception {
        // Nothing maps: every field of the enum is returned, empty.
        Map<String, Object> empty = PresetTemplateUtils.presetDistinguishTestNew("/presetocr/idcard/recognize", IDCBEnum.class,
                base64(png("foo：1", 10, 10)), null).getOcrData().getOcrResult().getOcrData();
        assertEquals(6, empty.size());
        assertTrue(empty.containsKey("身份证号") && empty.values().stream().allMatch(v -> v == null));
        // The general table preset keeps the page list as it is.
        JSONObject table = JSON.parseObject((String) Main.dispatch("ai", "cvp", "OcrService#distinguishOcrImageWithParam",
                "bos_user", "OPM-GeneralTablePreset", base64(png("| 品名 | 金额 |\n| 笔 | 5 |", 10, 10)), "{}"));
        JSONArray tables = table.getJSONObject("data").getJSONObject("ocrData").getJSONObject("ocrResult")
                .getJSONArray("ocrGeneralTableResultList").getJSONObject(0).getJSONArray("tables");
        assertEquals(1, tables.size());
        // An algorithm error becomes the test's own message; a platform (-1) error keeps the cloud's text.
        JSONObject failed = JSON.parseObject((String) Main.dispatch("ai", "cvp", "OcrService#distinguishOcrImageWithParam",
                "bos_user", "OPM-IdCardBack", Base64.getEncoder().encodeToString(new byte[]{(byte) 0xFF, (byte) 0xFE, 0}), "{}"));
        assertEquals("预置模板测试异常，算法接口异常。", failed.getString("description"));
        OcrAlgoDistingshInfo cloud = PresetTemplateUtils.algoInfoConvert(IDCBEnum.class,
                "{\"errorCode\":-1,\"errcode\":401,\"description\":\"签名错误\"}");
        assertEquals("KDCloud info:签名错误", cloud.getDescription());
        assertNull(cloud.getData());
    }

    @Test
    void presetTemplateTestFormShowsTheResult() throws Exception {
        FormView view = Main.openForm("cvp_template", null);
        CustomControl table = view.getControl("customtexttable");
        PresetTemplateUtils.persetDistinguish(view, base64(Files.readAllBytes(idcardPng)), "/presetocr/idcard/recognize", IDCBEnum.class);
        AlgoData shown = (AlgoData) ((Map<?, ?>) table.getLastData("modelTest")).get("ocrData");
        // Keys the enum does not map (the image's other text) are left out, as in the API's mapping.
        assertEquals(Map.of("姓名", "张三", "性别", "男", "身份证号", "110101199001011234"), shown.getOcrResult().getOcrData());
    }

    // ------------------------------------------------------------------ template designer, conversion

    @Test
    void templateDesignerStepsLoadTheReferenceImage() throws Exception {
        FormView view = Main.openForm("cvp_template", null);
        CustomControl renfence = view.getControl("customrenfence");
        CustomControl distinguish = view.getControl("customdistinguish");
        CustomControl complete = view.getControl("customcomlete");
        String imageUrl = OcrControlUtils.base64ToImage(view, "data:image/png;base64," + base64(Files.readAllBytes(idcardPng)));
        Main.save("cvp_template", JSON.parseObject("{\"number\":\"JB2-DRAFT\",\"name\":\"草稿\",\"bindingdata\":\"0\",\"referenceimg\":\""
                + imageUrl + "\",\"temptageinfo\":\"{\\\"fields\\\":[\\\"发票号码\\\"],\\\"distinguishPos\\\":{}}\","
                + "\"temprenfenceinfo\":\"{\\\"referenceData\\\":{\\\"anchors\\\":1},\\\"anchor\\\":[]}\"}"));
        IDataModel model = view.getModel();
        model.setValue("number", "JB2-DRAFT");
        model.setValue("name", "草稿");
        model.setValue("referenceimg", imageUrl);

        OcrControlUtils.setCustRenfData(view, model);
        OcrControlUtils.setCustDistData(view, model);
        OcrControlUtils.setRenfDistData(view, model);
        Map<?, ?> step1 = (Map<?, ?>) renfence.getLastData("dataFromSql");
        assertEquals("", step1.get("referenceData"));
        assertTrue(JSON.toJSONString(step1.get("image")).contains("data:image/png;base64,"));
        Map<?, ?> step2 = (Map<?, ?>) distinguish.getLastData("dataFromSql");
        assertFalse(step2.containsKey("distinguishPos"));
        assertEquals(JSONArray.parseArray("[\"发票号码\"]"), step2.get("fields"));
        Map<?, ?> step3 = (Map<?, ?>) complete.getLastData("dataFromSql");
        assertEquals("JB2-DRAFT", step3.get("tempCode"));
        assertEquals(JSON.parseObject("{\"anchors\":1}"), step3.get("referenceData"));
        assertEquals(RequestContext.get().getUserName(), step3.get("createName"));

        // Without a reference image the first step starts from the template image.
        model.setValue("referenceimg", "");
        model.setValue("templateimg", imageUrl);
        OcrControlUtils.setCustRenfData(view, model);
        assertTrue(renfence.getLastData("init") instanceof OcrTempReferenVO);

        assertEquals(3, OcrControlUtils.getGuideSize(view));
        assertEquals("step1", OcrControlUtils.getGuideCurrenName(view));
        assertTrue(OcrControlUtils.checkWebStatus(view, "resultData", "{\"code\":\"100\",\"message\":\"保存成功\"}"));
        assertTrue(OcrControlUtils.checkWebStatus(view, "resultData", "{\"code\":\"0\"}"));
        assertFalse(OcrControlUtils.checkWebStatus(view, "other", "{}"));
        assertEquals(Arrays.asList("success: 保存成功", "tip: 未知错误，请联系管理员查看。"),
                view.getNotifications().stream().map(Object::toString).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void imageAndPdfConversionAndUsageLog() throws Exception {
        List<String> chunks = OcrControlUtils.splitPdfNew(new ByteArrayInputStream(pdf(11)), "jb2", 5);
        assertEquals(3, chunks.size());
        assertTrue(chunks.get(0).endsWith("jb2-1_5-1_3.pdf") && chunks.get(2).endsWith("jb2-11_11-3_3.pdf"), chunks.toString());
        try (InputStream last = LocalTempFileCache.getInputStream(chunks.get(2)); PDDocument doc = PDDocument.load(last)) {
            assertEquals(1, doc.getNumberOfPages());
        }
        LocalTempFileCache.batchRemove(chunks);

        List<Long> pageIds = OcrControlUtils.getImageClsFileIdByPdfInputStream(new ByteArrayInputStream(pdf(2)), "scan.pdf");
        DynamicObject page2 = BusinessDataServiceHelper.loadSingle(pageIds.get(1), "cvp_cls_file");
        assertEquals("scan_2.png", page2.getString("filename"));
        assertEquals(2, page2.getInt("pagenum"));

        byte[] pngBytes = Files.readAllBytes(idcardPng);
        assertTrue(OcrControlUtils.getFileBase64ByStream(new ByteArrayInputStream(pngBytes)).startsWith("data:image/png;base64,"));
        assertThrows(KDBizException.class, () -> OcrControlUtils.getFileBase64ByStream(new ByteArrayInputStream(pdf(1))));
        byte[] zipped = OcrControlUtils.getZipImageInputStream(new ByteArrayInputStream(pngBytes), true).readAllBytes();
        assertEquals((byte) 0xFF, zipped[0]);
        byte[] webp = webp("x");
        assertArrayEquals(webp, OcrControlUtils.getZipImageInputStream(new ByteArrayInputStream(webp), true).readAllBytes());

        // Images over 4,194,304 pixels are scaled down for the LLM, keeping the aspect ratio.
        ConversionAlgoInfo big = new ConversionAlgoInfo(1L, "", 2400, 1800, 1);
        big.setPreviewPath(CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, "big.png", png("", 2400, 1800)));
        OcrControlUtils.resizeImage(big);
        assertEquals(2364, big.getImageWidth());
        assertEquals(1773, big.getImageHeight());
        assertTrue(big.getPreviewPath().startsWith("data:image/jpeg;base64,"));

        assertEquals("发票 ok", OcrControlUtils.unicodeDecode("\\u53d1\\u7968 ok"));

        OcrControlUtils.saveApiInfo("G", 0, 7L, "JB2-发票模板", 12L, RequestContext.get(), "bos_user", "task-1");
        DynamicObject log = QueryServiceHelper.queryOne("cvp_api_invoke_info", "status,errorcode,templatename,calltime",
                new QFilter[]{new QFilter("templatename", "=", "JB2-发票模板")});
        assertEquals("G", log.getString("status"));
        assertEquals("0", log.getString("errorcode"));
        assertEquals(12L, log.getLong("calltime"));
    }

    // ------------------------------------------------------------------ helpers

    /** The user types keywords into a row of the keyword grid; the form's change handler checks them. */
    private static boolean typeKeywords(FormView view, EntryGrid grid, int row, String keywords) {
        grid.selectRows(row);
        Object old = view.getModel().getEntryEntity("template_infos").get(row).get("keyoword");
        view.getModel().setValue("keyoword", keywords, row);
        return ClsUtils.checkKeywords(new ChangeData(row, old, keywords), view);
    }

    private static FormView console(String service, String... steps) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("set:cloudid=ai", "set:appid=cvp", "set:interface_service=" + service));
        all.addAll(Arrays.asList(steps));
        all.add("click:btnok");
        return Main.openForm("cvp_mservice_test", "kd.ai.cvp.msdemo.CvpMserviceTestPlugin", all.toArray(new String[0]));
    }

    private static JSONObject result(FormView view) {
        return JSON.parseObject(JSON.parseArray((String) view.getModel().getValue("resultap")).getString(0));
    }

    private static List<String> tips(FormView view) {
        List<String> tips = new ArrayList<>();
        view.getNotifications().forEach(n -> tips.add(n.getText()));
        return tips;
    }

    private static Path file(String name, byte[] bytes) throws IOException {
        Path dir = Files.createTempDirectory("jb2");
        return Files.write(dir.resolve(name), bytes);
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** A PNG carrying its text in an iTXt chunk. */
    static byte[] png(String text, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
        IIOMetadataNode entry = new IIOMetadataNode("iTXtEntry");
        entry.setAttribute("keyword", "Description");
        entry.setAttribute("compressionFlag", "FALSE");
        entry.setAttribute("compressionMethod", "0");
        entry.setAttribute("languageTag", "");
        entry.setAttribute("translatedKeyword", "");
        entry.setAttribute("text", text);
        IIOMetadataNode itxt = new IIOMetadataNode("iTXt");
        itxt.appendChild(entry);
        IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
        root.appendChild(itxt);
        meta.mergeTree("javax_imageio_png_1.0", root);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(new IIOImage(image, null, meta));
        }
        return out.toByteArray();
    }

    /** A WebP container (200x100 canvas) carrying its text in an XMP chunk. */
    static byte[] webp(String text) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes("WEBP".getBytes(StandardCharsets.ISO_8859_1));
        chunk(body, "VP8X", new byte[]{0x04, 0, 0, 0, (byte) 199, 0, 0, 99, 0, 0});
        chunk(body, "XMP ", ("<x:xmpmeta><dc:description>" + text + "</dc:description></x:xmpmeta>").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.ISO_8859_1));
        le32(out, body.size());
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String fourcc, byte[] data) {
        out.writeBytes(fourcc.getBytes(StandardCharsets.ISO_8859_1));
        le32(out, data.length);
        out.writeBytes(data);
        if ((data.length & 1) == 1) {
            out.write(0);
        }
    }

    private static void le32(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    /** A PDF with a line of text on each page. */
    static byte[] pdf(int pages) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 1; i <= pages; i++) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 14);
                    cs.newLineAtOffset(60, 700);
                    cs.showText("Page " + i + " Invoice No: " + (1000 + i));
                    cs.endText();
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }
}
