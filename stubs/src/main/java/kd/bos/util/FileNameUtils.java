/*
 * Stand-in for the host platform's file-name helpers (kd.bos): the storage paths the file
 * services keep attachments and bill images under.
 */
package kd.bos.util;

public class FileNameUtils {

    /** "/tenant/account/app/entity/pk/fileName". */
    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String entityId,
                                               long pk, String fileName) {
        return "/" + String.join("/", tenantId, accountId, appId, entityId, String.valueOf(pk), fileName);
    }

    /** "/tenant/account/entity/fileName". */
    public static String getBillImageFileName(String tenantId, String accountId, String entityId, String fileName) {
        return "/" + String.join("/", tenantId, accountId, entityId, fileName);
    }
}
