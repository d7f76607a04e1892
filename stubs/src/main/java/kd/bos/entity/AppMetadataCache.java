/*
 * Stand-in for the host platform's app metadata cache (kd.bos): an app's info by its number; the
 * app's id is its number.
 */
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber, appNumber);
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
