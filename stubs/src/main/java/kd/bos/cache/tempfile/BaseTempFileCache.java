/*
 * Stand-in for the host platform's temporary file cache (kd.bos): the bytes are kept in memory
 * under a generated id until their timeout passes. saveAsUrl gives "tempfile/download.do?id=<id>",
 * saveAsFullUrl the same behind the domain URL; reads take such a URL (or the bare id).
 */
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.TempFileCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.url.UrlService;

public class BaseTempFileCache implements TempFileCache {

    private final Map<String, Entry> files = new ConcurrentHashMap<>();

    private static class Entry {
        final byte[] bytes;
        /** Expiry in epoch milliseconds. */
        final long expireAt;

        Entry(byte[] bytes, long expireAt) {
            this.bytes = bytes;
            this.expireAt = expireAt;
        }
    }

    @Override
    public String saveAsUrl(String fileName, byte[] bytes, int timeoutSeconds) {
        return "tempfile/download.do?id=" + save(bytes, timeoutSeconds);
    }

    @Override
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        try {
            return saveAsUrl(fileName, in.readAllBytes(), timeoutSeconds);
        } catch (IOException e) {
            throw new KDBizException(e, BosErrorCode.uploadFailed);
        }
    }

    @Override
    public String saveAsFullUrl(String fileName, byte[] bytes, int timeoutSeconds) {
        return UrlService.getDomainContextUrl() + "/" + saveAsUrl(fileName, bytes, timeoutSeconds);
    }

    @Override
    public InputStream getInputStream(String url) {
        Entry entry = find(url);
        if (entry == null) {
            throw new KDBizException(BosErrorCode.downloadFailed, "id: " + idOf(url));
        }
        return new ByteArrayInputStream(entry.bytes);
    }

    @Override
    public boolean exists(String url) {
        return find(url) != null;
    }

    private String save(byte[] bytes, int timeoutSeconds) {
        String id = "tempfile-" + UUID.randomUUID();
        files.put(id, new Entry(bytes, System.currentTimeMillis() + timeoutSeconds * 1000L));
        return id;
    }

    private Entry find(String url) {
        if (url == null) {
            return null;
        }
        String id = idOf(url);
        Entry entry = files.get(id);
        if (entry != null && entry.expireAt <= System.currentTimeMillis()) {
            files.remove(id, entry);
            return null;
        }
        return entry;
    }

    /** The "id" parameter of the URL, or the whole text when it has none. */
    private static String idOf(String url) {
        int start = url.indexOf("id=");
        while (start > 0 && url.charAt(start - 1) != '?' && url.charAt(start - 1) != '&') {
            start = url.indexOf("id=", start + 1);
        }
        if (start < 0) {
            return url;
        }
        int end = url.indexOf('&', start);
        return url.substring(start + 3, end < 0 ? url.length() : end);
    }
}
