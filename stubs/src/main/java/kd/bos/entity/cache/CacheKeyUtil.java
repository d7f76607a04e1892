/*
 * Stand-in for the host platform's cache-key helper (kd.bos).
 */
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    /** The account of the current request. */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
