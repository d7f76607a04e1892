/*
 * Stand-in for the host platform's permission service (kd.bos). Nothing here grants a permission item (the app
 * checks permissions only behind its licence check, which the licence stand-in refuses), so every check answers no.
 */
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {

    /**
     * All four arguments are ignored here, unlike the platform's check, whose answer depends on
     * the user, app, entity and permission item.
     */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return false;
    }
}
