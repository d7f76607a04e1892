/*
 * Stand-in for the host platform's session manager (kd.bos): one CSRF token per session id,
 * made on first request.
 */
package kd.bos.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {

    private static final Map<String, String> CSRF_TOKENS = new ConcurrentHashMap<>();

    public static String getCSRFTokenValue(String sessionId) {
        return CSRF_TOKENS.computeIfAbsent(String.valueOf(sessionId), id -> UUID.randomUUID().toString().replace("-", ""));
    }
}
