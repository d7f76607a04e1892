/*
 * Stand-in for the host platform's system-parameter service (kd.bos): app parameters by app id,
 * as set with setAppParameter (by tests; the example program sets none, so the code reads its own
 * defaults). Every organisation and account book of an app reads the same values.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    private static final Map<String, Map<String, Object>> APP_PARAMETERS = new ConcurrentHashMap<>();

    /** Settings: one parameter of an app. */
    public static void setAppParameter(String appId, String key, Object value) {
        APP_PARAMETERS.computeIfAbsent(appId, k -> new ConcurrentHashMap<>()).put(key, value);
    }

    /** A copy of the app's parameters; empty when none are set. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        return new HashMap<>(APP_PARAMETERS.getOrDefault(appParam.getAppId(), Map.of()));
    }
}
