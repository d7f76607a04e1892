/*
 * Stand-in for the platform's OpenAPI gateway and user centre (outside code): a small HTTP server on
 * 127.0.0.1 (JDK com.sun.net.httpserver), started in the host's process (Gateway.start; the example
 * program does so when asked). It signs in the apps added to it (two-step login, JWT login, OAuth2
 * client) and the tickets the host's login service issued, each with an opaque token it keeps and
 * looks up again. Its trial-licence lookup always refuses: no account has a trial.
 */
package stubs.gateway;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.login.service.impl.LoginAuthenticationServiceImpl;

public class Gateway {
    private static final String TRIAL_PATH = "/kapi/v3/secm/iga/licensetrial/";

    private final HttpServer server;
    /** app id -> secret */
    private final Map<String, String> apps = new ConcurrentHashMap<>();
    /** app token -> app id */
    private final Map<String, String> appTokens = new ConcurrentHashMap<>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

    private Gateway(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a gateway on 127.0.0.1; port 0 takes a free port. */
    public static Gateway start(int port) throws IOException {
        Gateway g = new Gateway(port);
        g.server.start();
        return g;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers a third-party app (also an OAuth2 client) with its secret. */
    public void addApp(String appId, String secret) {
        apps.put(appId, secret);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(TRIAL_PATH)) {
                if (!accessTokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("accessToken")))) {
                    send(ex, 401, new JSONObject().fluentPut("status", false).fluentPut("message", "invalid access token"));
                } else {
                    send(ex, 200, new JSONObject().fluentPut("status", true).fluentPut("errorCode", "0").fluentPut("data", false));
                }
                return;
            }
            JSONObject body = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body = body == null ? new JSONObject() : body;
            switch (path) {
                case "/api/getAppToken.do":
                    send(ex, 200, data(appValid(body, "appId", "appSecuret"), "app_token", appTokens, body.getString("appId")));
                    break;
                case "/api/login.do":
                    if (body.containsKey("apptoken")) {
                        boolean ok = appTokens.containsKey(String.valueOf(body.getString("apptoken"))) && body.getString("user") != null;
                        send(ex, 200, data(ok, "access_token", null, null));
                    } else {
                        send(ex, 200, data("JWT".equals(body.getString("keytype")) && appValid(body, "appId", "appSecuret"), "access_token", null, null));
                    }
                    break;
                case "/kapi/oauth2/getToken":
                    send(ex, 200, data(appValid(body, "client_id", "client_secret"), "access_token", null, null));
                    break;
                case "/kapi/v3/oauth/access_token":
                    if (LoginAuthenticationServiceImpl.redeem(body.getString("ticket")) != null
                            && "authorization_ticket".equals(body.getString("grant_type"))) {
                        String token = newAccessToken();
                        // The answer gives expires_in 7200, which under OAuth 2.0 is the token's
                        // lifetime in seconds, but this stub keeps the token in accessTokens until
                        // the gateway stops and never expires it.
                        send(ex, 200, new JSONObject().fluentPut("access_token", token).fluentPut("expires_in", 7200));
                    } else {
                        send(ex, 200, new JSONObject().fluentPut("error", "invalid_ticket"));
                    }
                    break;
                default:
                    send(ex, 404, new JSONObject().fluentPut("message", "No such path: " + path));
            }
        } catch (Exception e) {
            send(ex, 500, new JSONObject().fluentPut("message", String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    private boolean appValid(JSONObject body, String idKey, String secretKey) {
        String secret = apps.get(String.valueOf(body.getString(idKey)));
        return secret != null && secret.equals(body.getString(secretKey));
    }

    /** {data: {error_code "0", key: new token}} (the token also kept in tokens for owner), or the error. */
    private JSONObject data(boolean ok, String key, Map<String, String> tokens, String owner) {
        JSONObject data = new JSONObject();
        if (ok) {
            String token = tokens == null ? newAccessToken() : UUID.randomUUID().toString();
            if (tokens != null) {
                tokens.put(token, owner);
            }
            data.put("error_code", "0");
            data.put(key, token);
        } else {
            data.put("error_code", "1");
            data.put("error_desc", "认证失败：应用、密钥或令牌无效");
        }
        return new JSONObject().fluentPut("data", data);
    }

    private String newAccessToken() {
        String token = UUID.randomUUID().toString();
        accessTokens.add(token);
        return token;
    }

    private static void send(HttpExchange ex, int code, JSONObject answer) throws IOException {
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
