/*
 * Stand-in for the host platform's string helpers (kd.bos).
 */
package kd.bos.util;

public class StringUtils {

    public static String getEmpty() {
        return "";
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
