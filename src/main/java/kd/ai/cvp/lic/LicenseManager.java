/*
 * Lazily created single instance that hands out license applications: apply gives a new
 * SyncLicApplication, applyAsync returns 0, and getLicApplication returns a new
 * AsyncLicApplication for any handler.
 */
package kd.ai.cvp.lic;

public class LicenseManager {
    /**
     * license管理单例
     */
    private static LicenseManager instance;

    public static LicenseManager current() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    private LicenseManager() {
    }

    public LicApplication apply() {
        return new SyncLicApplication();
    }

    public int applyAsync() {
        return 0;
    }

    public LicApplication getLicApplication(int handler) {
        return new AsyncLicApplication();
    }

}
