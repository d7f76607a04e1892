/*
 * Stand-in for the host platform's app metadata cache (kd.bos): app ids by app number, from
 * settings the example program fills (setAppId); an app not set has its number as id.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMetadataCache {

    private static final Map<String, String> APP_IDS = new ConcurrentHashMap<>();

    /** Settings: the id of the app with this number. */
    public static void setAppId(String appNumber, String appId) {
        APP_IDS.put(appNumber, appId);
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber, APP_IDS.getOrDefault(appNumber, appNumber));
    }

    /** An app's number and id. */
    public static class AppInfo {
        private final String number;
        private final String appId;

        public AppInfo(String number, String appId) {
            this.number = number;
            this.appId = appId;
        }

        public String getNumber() {
            return number;
        }

        public String getAppId() {
            return appId;
        }
    }
}
