/*
 * Stand-in for the host platform's licence server client (kd.bos). It ALWAYS refuses: no group
 * is licensed, there is no product information, no total, no time range, no product version,
 * whatever the caller passes.
 */
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult();
    }

    public static Map<String, String> getProductInfo() {
        return Collections.emptyMap();
    }

    public static boolean isTemporaryLicense() {
        return false;
    }

    public static int getTotalNumber(long groupId) {
        return 0;
    }

    public static Map<String, Date> getGroupTimeRange(long groupId) {
        return Collections.emptyMap();
    }

    public static String getPubTenantType() {
        return "";
    }

    public static String getProductVersion() {
        return "";
    }

    /** The outcome of a group licence check. */
    public static class LicenseCheckResult {
        private LicenseCheckResult() {
        }

        public Boolean getHasLicense() {
            return Boolean.FALSE;
        }
    }
}
