/*
 * Tests the licence helpers and the HTTP client against stubs: quota checks that refuse zero
 * pages, usage queries the counting service refuses, token calls on a local gateway, and the OCR
 * client's proxy routing and retry. The proxy test changes the cvp.ocr.service.host system
 * property and a saved cvp_proxy_config record. Both are restored in finally blocks, so later
 * tests see the original host and a disabled proxy. serve() builds short-lived local HTTP servers
 * whose handler picks the status for each request.
 */
package kd.ai.cvp.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import stubs.gateway.Gateway;
import stubs.host.Main;

/** Usage quota and statistics against the licence-count paths, gateway tokens and trial lookup, signed calls and the proxy. */
class LicenceUsageAndHttpTest extends HostTest {

    /**
     * The message expected whenever the counting service refuses a request, shared by two tests.
     */
    private static final String REFUSED_COUNT = "请求调用量异常，请联系管理员处理。";

    private static StringEntity json(String text) {
        return new StringEntity(text, ContentType.APPLICATION_JSON);
    }

    @Test
    void quotaIsNotReservedWithoutLicenceAndNothingIsSettled() {
        // A page count of 0 is refused with the page-count message; the force-flow check also
        // throws for 0.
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
        // A refused query still yields six usage entries, all 0, plus one error notification on
        // the view.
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
        // Port 0 lets the gateway take a free port; the base URL ends in a slash for the token
        // paths.
        Gateway gateway = Gateway.start(0);
        String base = "http://127.0.0.1:" + gateway.getPort() + "/";
        gateway.addApp("erp-app", "s3cret");
        try {
            // The right secret yields a token; a wrong one throws with the app_token prefix in its
            // message.
            assertNotNull(AccessTokenUtils.getAccessTokenByTwoSteps(base, "erp-app", "s3cret", "t1", "acct", "user1", "UserName"));
            RuntimeException wrong = assertThrows(RuntimeException.class,
                    () -> AccessTokenUtils.getAccessTokenByTwoSteps(base, "erp-app", "bad", "t1", "acct", "user1", "UserName"));
            assertTrue(wrong.getMessage().startsWith("获取app_token失败: "));
            assertNotNull(AccessTokenUtils.getJWTToken(base, "erp-app", "s3cret", "t1", "", "user1", "UserName"));
            assertNotNull(AccessTokenUtils.getEnhancedToken(base, "erp-app", "s3cret", "user1", "acct", "n1", "1700000000"));
            assertNotNull(AccessTokenUtils.getERPAccessToken(base));
        } finally {
            gateway.stop();
        }
        // The trial lookup is checked after the gateway has stopped.
        assertFalse(LicenseUtils.queryIga());
    }

    @Test
    void signedCallsGoThroughTheProxyWhileItIsSwitchedOn() throws Exception {
        // The original host is kept for restoring. Its port, taken after the last colon, lets the
        // proxy point at that same server.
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
            // The counting service's refusal message shows the request reached the server through
            // the proxy.
            assertEquals(REFUSED_COUNT, assertThrows(KDBizException.class, () -> LicenseDosageReqUtils.queryCurrentLicenseUsage(vo)).getMessage());

            // With the proxy off and the host on a closed port, the client throws its
            // request-error message.
            proxy.set("isenable", false);
            SaveServiceHelper.save(new DynamicObject[]{proxy});
            KDBizException noRoute = assertThrows(KDBizException.class,
                    () -> OcrHttpClientUtils.kdCloudHttpClientPostForFile("/vrsp/license/queryCallNumByType", json("{}")));
            assertEquals("视觉识别服务请求异常,请重试", noRoute.getMessage());

            // a proxy with a user name answers 407 until the request carries its Basic credentials
            String basic = "Basic " + Base64.getEncoder().encodeToString("u1:p1".getBytes(StandardCharsets.UTF_8));
            HttpServer guarded = serve(ex -> basic.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization")) ? 200 : 407);
            proxy.set("proxyport", String.valueOf(guarded.getAddress().getPort()));
            proxy.set("username", "u1");
            proxy.set("pwd", "p1");
            proxy.set("version", 2);
            proxy.set("isenable", true);
            SaveServiceHelper.save(new DynamicObject[]{proxy});
            try {
                byte[] viaGuarded = OcrHttpClientUtils.kdCloudHttpClientPostForFile("/vrsp/license/queryCallNumByType", json("{}"));
                // Getting {"errorCode":0} proves the client answered the 407 challenge with the
                // saved user name and password.
                assertEquals("{\"errorCode\":0}", new String(viaGuarded, StandardCharsets.UTF_8));
            } finally {
                guarded.stop(0);
            }
        } finally {
            System.setProperty("cvp.ocr.service.host", host);
            proxy.set("isenable", false);
            SaveServiceHelper.save(new DynamicObject[]{proxy});
        }

        // an upload from a stream that fails once is sent again whole, with the key of the first try
        List<byte[]> bodies = new CopyOnWriteArrayList<>();
        List<String> keys = new CopyOnWriteArrayList<>();
        HttpServer flaky = serve(ex -> {
            if (!"/jc-upload".equals(ex.getRequestURI().getPath())) {
                return 404;
            }
            bodies.add(ex.getRequestBody().readAllBytes());
            keys.add(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
            // The first upload gets 503 and the retry gets 200.
            return bodies.size() == 1 ? 503 : 200;
        });
        System.setProperty("cvp.ocr.service.host", "http://127.0.0.1:" + flaky.getAddress().getPort());
        // The apikey app parameter is what the client sends as a Bearer token; it is reset to
        // empty in the finally block.
        SystemParamServiceHelper.setAppParameter("1/J7/D=83VB9", "apikey", "jc-key");
        try {
            OcrHttpClientUtils.kdVLLMHttpClientPostWithAuth("/jc-upload", OcrHttpClientUtils.getHttpFileEntity(
                    new ByteArrayInputStream("file-content".getBytes(StandardCharsets.UTF_8)), "file"));
        } finally {
            SystemParamServiceHelper.setAppParameter("1/J7/D=83VB9", "apikey", "");
            System.setProperty("cvp.ocr.service.host", host);
            flaky.stop(0);
        }
        // Both tries carried the same key, and the retry's body equals the first, so the stream
        // was sent again in full.
        assertEquals(Arrays.asList("Bearer jc-key", "Bearer jc-key"), keys);
        assertTrue(new String(bodies.get(1), StandardCharsets.UTF_8).contains("file-content"));
        assertArrayEquals(bodies.get(0), bodies.get(1));
    }

    private interface Status {
        /**
         * Lets the handler lambda throw IOException while reading the request.
         */
        int of(HttpExchange exchange) throws IOException;
    }

    /** A local HTTP server answering every request with the status the handler picks; a 407 asks for Basic proxy credentials. */
    private static HttpServer serve(Status status) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            int code = status.of(ex);
            if (code == 407) {
                ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
            }
            // The body holds errorCode 0 for a 200 and the status itself otherwise, which is what
            // the guarded-proxy check compares.
            byte[] body = ("{\"errorCode\":" + (code == 200 ? 0 : code) + "}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
            // Closing the exchange ends the response after its fixed-length body.
            ex.close();
        });
        server.start();
        return server;
    }
}
