/*
 * Stand-in for the host platform's temporary file cache (kd.bos): files kept for a number of
 * seconds and handed out as URLs that this cache reads back.
 */
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

    String saveAsUrl(String fileName, byte[] bytes, int timeoutSeconds);

    String saveAsUrl(String fileName, InputStream in, int timeoutSeconds);

    String saveAsFullUrl(String fileName, byte[] bytes, int timeoutSeconds);

    InputStream getInputStream(String url);

    boolean exists(String url);
}
