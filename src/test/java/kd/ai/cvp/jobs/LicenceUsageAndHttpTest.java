package kd.ai.cvp.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.junit.jupiter.api.Test;

import kd.ai.cvp.HostTest;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.license.LicenseStatisticsVO;
import kd.ai.cvp.utils.AccessTokenUtils;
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
    void quotaIsNotReservedWithoutLicenceAndNothingIsSettled() {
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
            assertNotNull(AccessTokenUtils.getEnhancedToken(base, "erp-app", "s3cret", "user1", "acct", "n1", "1700000000"));
            assertNotNull(AccessTokenUtils.getERPAccessToken(base));
        } finally {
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
}
