/*
 * LicApplication returned by LicenseManager.apply; commit and rollback both return false.
 */
package kd.ai.cvp.lic;

public class SyncLicApplication implements LicApplication{

    @Override
    public boolean commit() {
        return false;
    }

    @Override
    public boolean rollback() {
        return false;
    }
}
