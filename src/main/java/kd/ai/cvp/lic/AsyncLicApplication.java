/*
 * LicApplication handed out by LicenseManager.getLicApplication; commit and rollback both return
 * false.
 */
package kd.ai.cvp.lic;

public class AsyncLicApplication implements LicApplication{
    @Override
    public boolean commit() {
        return false;
    }

    @Override
    public boolean rollback() {
        return false;
    }
}
