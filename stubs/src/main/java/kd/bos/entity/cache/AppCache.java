/*
 * Stand-in for the host platform's app cache (kd.bos): one in-memory map per app name.
 */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache implements IAppCache {

    private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();

    private final String appName;
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private AppCache(String appName) {
        this.appName = appName;
    }

    public static IAppCache get(String appName) {
        return CACHES.computeIfAbsent(appName, AppCache::new);
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return key == null ? null : type.cast(values.get(key));
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public String toString() {
        return "AppCache[" + appName + "]";
    }
}
