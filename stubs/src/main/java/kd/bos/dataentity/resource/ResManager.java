/*
 * Stand-in for the host platform's resource manager (kd.bos): the platform would look up the
 * translated text by key; here the given text is returned, formatted with its arguments.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
