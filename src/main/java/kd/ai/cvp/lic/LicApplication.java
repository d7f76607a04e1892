/*
 * Contract with two boolean operations, commit and rollback, implemented by SyncLicApplication and
 * AsyncLicApplication.
 */
package kd.ai.cvp.lic;

public interface LicApplication {

    boolean commit();

    boolean rollback();

}
