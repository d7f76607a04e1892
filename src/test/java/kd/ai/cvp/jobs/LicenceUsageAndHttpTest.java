package kd.ai.cvp.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;

import kd.ai.cvp.HostTest;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.core.tamper.TamperDetectService;
import kd.ai.cvp.entity.aicc.LlmBaseInfo;
import kd.ai.cvp.entity.license.LicenseStatisticsVO;
import kd.ai.cvp.utils.AccessTokenUtils;
import kd.ai.cvp.utils.AiccServiceUtils;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.HttpUtils;
import kd.ai.cvp.utils.LicenseDosageReqUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stubs.gateway.Gateway;
import stubs.host.Main;

/** Usage quota and statistics against the licence-count paths, gateway tokens and trial lookup, signed calls and the proxy. */
class LicenceUsageAndHttpTest extends HostTest {

    private static final String REFUSED_COUNT = "请求调用量异常，请联系管理员处理。";

    private static StringEntity json(String text) {
        return new StringEntity(text, ContentType.APPLICATION_JSON);
    }

    @Test
    void quotaIsNotReservedWithoutLicenceAndNothingIsSettled() throws Exception {
        Main.save("cvp_ie_mouldplan", JSON.parseObject(
                "{\"number\":\"LUH-P1\",\"name\":\"合同\",\"status\":\"C\",\"businessconfig\":\"A\",\"commonextract\":true}"));
        byte[] pdf;
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.addPage(new PDPage());
            doc.save(out);
            pdf = out.toByteArray();
        }
        String pdfUrl = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, "a.pdf", pdf);
        JSONObject tie = JSON.parseObject((String) Main.dispatch("ai", "cvp", "OcrService#createTieTask", pdfUrl, "1", "LUH-P1", "", ""));
        assertEquals(401001, tie.getIntValue("errorCode"));

        // the forced flow-pack reservation, through image tamper detection
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        String pngUrl = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, "a.png", png.toByteArray());
        JSONObject tamper = JSON.parseObject(new TamperDetectService().createTask(pngUrl, "general"));
        assertEquals(40000, tamper.getIntValue("errorCode"));
        assertEquals("您没有相关视觉识别服务许可，无法使用本功能。", tamper.getString("description"));

        KDBizException noPages = assertThrows(KDBizException.class, () -> LicenseUtils.checkLicense(0, "AI_CVP_EXT", "", "k"));
        assertEquals("文件页数异常，请确认后重试。", noPages.getMessage());
        assertThrows(KDBizException.class, () -> LicenseUtils.checkLicenseForceFlow(0, "", "k"));

        // settling: nothing reserved under an unknown task, nothing to settle without the flow pack
        assertFalse(LicenseUtils.ensureCallNumForceFlow(true, "no-such-task"));
        assertTrue(LicenseUtils.ensureCallNumToAlgoAsync(true, "AI_CVP_EXT", "no-such-task", SourceTypeEnum.INFOEXTRACT));
    }

    @Test
    void usageStatisticsAreRefusedByTheCountingService() {
        FormView view = new FormView("cvp_apphome");
        Map<String, Long> usage = LicenseDosageReqUtils.queryLicenseRemainCount(view, false);
        assertEquals(6, usage.size());
        assertTrue(usage.values().stream().allMatch(v -> v == 0L));
        assertEquals("查询调用量异常，请联系管理员处理", view.getNotifications().get(0).getText());
        assertEquals("error", view.getNotifications().get(0).getType());

        LicenseStatisticsVO vo = new LicenseStatisticsVO();
        vo.setTenantId("t1");
        vo.setBeginTime(0L);
        vo.setEndTime(System.currentTimeMillis());
        assertEquals(REFUSED_COUNT, assertThrows(KDBizException.class, () -> LicenseDosageReqUtils.queryCurrentLicenseUsage(vo)).getMessage());
        assertThrows(KDBizException.class, () -> LicenseDosageReqUtils.queryCurrentLicenseUsage(null));
    }

    @Test
    void gatewayTokensAndTheTrialLookup() throws Exception {
        Gateway gateway = Gateway.start(0);
        String base = "http://127.0.0.1:" + gateway.getPort() + "/";
        gateway.addApp("erp-app", "s3cret");
        try {
            assertNotNull(AccessTokenUtils.getAccessTokenByTwoSteps(base, "erp-app", "s3cret", "t1", "acct", "user1", "UserName"));
            RuntimeException wrong = assertThrows(RuntimeException.class,
                    () -> AccessTokenUtils.getAccessTokenByTwoSteps(base, "erp-app", "bad", "t1", "acct", "user1", "UserName"));
            assertTrue(wrong.getMessage().startsWith("获取app_token失败: "));
            assertEquals(3, AccessTokenUtils.getJWTToken(base, "erp-app", "s3cret", "t1", "", "user1", "UserName").split("\\.").length);
            assertNotNull(AccessTokenUtils.getEnhancedToken(base, "erp-app", "s3cret", "user1", "acct", "n1", "1700000000"));
            assertNotNull(AccessTokenUtils.getERPAccessToken(base));

            // the trial lookup: a token for the current user, then the user centre's answer (no trial)
            System.setProperty("bos_svc_iga_config_info", base.substring(0, base.length() - 1) + ",acct");
            assertFalse(LicenseUtils.queryIga());
            assertFalse(LicenseUtils.checkBOSGroupLic("PROCVPRN"));
            IOException refused = assertThrows(IOException.class,
                    () -> HttpUtils.sendHttpGetWithRetry(base + "kapi/v3/secm/iga/licensetrial/acct/PROCVPRN", Map.of(), 0));
            assertTrue(refused.getCause().getMessage().contains("401"));
        } finally {
            System.clearProperty("bos_svc_iga_config_info");
            gateway.stop();
        }
        assertFalse(LicenseUtils.queryIga());
    }

    @Test
    void signedCallsGoThroughTheProxyWhileItIsSwitchedOn() throws Exception {
        String host = System.getProperty("cvp.ocr.service.host");
        String port = host.substring(host.lastIndexOf(':') + 1);
        byte[] direct = OcrHttpClientUtils.kdCloudHttpClientPostForFile("/vrsp/license/queryCallNumByType", json("{}"));
        assertEquals(40004, JSON.parseObject(new String(direct, "UTF-8")).getIntValue("errorCode"));

        DynamicObject proxy = Main.save("cvp_proxy_config", JSON.parseObject("{\"billno\":\"cvp_proxy_config\",\"billstatus\":\"C\","
                + "\"isenable\":true,\"schema\":\"http\",\"proxyhost\":\"127.0.0.1\",\"proxyport\":\"" + port + "\","
                + "\"connect_timeout\":5000,\"socket_timeout\":60000,\"version\":1}"));
        proxy.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{proxy});
        // the algorithm server is now known by a closed port only: the proxy (the server stand-in
        // itself, answering requests for any host) is the only way there
        System.setProperty("cvp.ocr.service.host", "http://127.0.0.1:1");
        try {
            LicenseStatisticsVO vo = new LicenseStatisticsVO();
            assertEquals(REFUSED_COUNT, assertThrows(KDBizException.class, () -> LicenseDosageReqUtils.queryCurrentLicenseUsage(vo)).getMessage());

            proxy.set("isenable", false);
            SaveServiceHelper.save(new DynamicObject[]{proxy});
            KDBizException noRoute = assertThrows(KDBizException.class,
                    () -> OcrHttpClientUtils.kdCloudHttpClientPostForFile("/vrsp/license/queryCallNumByType", json("{}")));
            assertEquals("视觉识别服务请求异常,请重试", noRoute.getMessage());
        } finally {
            System.setProperty("cvp.ocr.service.host", host);
            proxy.set("isenable", false);
            SaveServiceHelper.save(new DynamicObject[]{proxy});
        }
    }

    @Test
    void aiccModelList() {
        List<LlmBaseInfo> models = AiccServiceUtils.getAiccLlmList();
        assertEquals(3, models.size());
        LlmBaseInfo vision = models.stream().filter(m -> "DOUBAO_VISION_PRO".equals(m.getNumber())).findFirst().orElseThrow();
        assertTrue(vision.getActive());
        assertEquals("image_captioning", vision.getModelTags().getJSONObject(0).getString("tagKey"));
        assertTrue(models.stream().filter(m -> !"DOUBAO_VISION_PRO".equals(m.getNumber())).allMatch(m -> m.getModelTags() == null));
    }
}
