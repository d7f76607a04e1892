/*
 * Stand-in for the host platform's permission service (kd.bos): a user has a permission item on
 * an entity of an app only once it is granted (grant, for the example program and tests).
 */
package kd.bos.servicehelper.permission;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionServiceHelper {

    private static final Set<String> GRANTED = ConcurrentHashMap.newKeySet();

    /** Settings: gives the user the permission item on the entity of the app. */
    public static void grant(long userId, String appId, String entityNum, String permItemId) {
        GRANTED.add(key(userId, appId, entityNum, permItemId));
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return GRANTED.contains(key(userId, appId, entityNum, permItemId));
    }

    private static String key(long userId, String appId, String entityNum, String permItemId) {
        return userId + "|" + appId + "|" + entityNum + "|" + permItemId;
    }
}
