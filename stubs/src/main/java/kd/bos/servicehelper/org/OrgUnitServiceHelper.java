/*
 * Stand-in for the host platform's organisation service (kd.bos): one organisation tree whose
 * root is organisation 1, the default organisation of the request context.
 */
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {

    private static final long ROOT_ORG_ID = 1L;

    public static long getRootOrgId() {
        return ROOT_ORG_ID;
    }
}
