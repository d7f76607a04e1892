/*
 * Stand-in for the host platform's local memory cache (kd.bos). The project only creates it
 * (CacheUtils.getLocalCache) and reads nothing from it, so it holds just its settings.
 */
package kd.bos.cache;

public class LocalMemoryCache {

    private final CacheConfigInfo config;

    public LocalMemoryCache(CacheConfigInfo config) {
        this.config = config;
    }
}
