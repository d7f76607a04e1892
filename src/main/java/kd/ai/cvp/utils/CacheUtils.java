/*
 * Hands out cache handles: local in-memory caches partitioned by the current account and a caller
 * key, an app cache per chat session, and a key builder for source code entries.
 */
package kd.ai.cvp.utils;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;

public class CacheUtils {

    private static final Map<String, LocalMemoryCache> cacheMap=new ConcurrentHashMap<>();

    /**
     * Random region generated once when the class loads, so the local caches made here belong to
     * this process and a new region is used after each restart.
     */
    private static final String region = UUID.randomUUID().toString();

    /**
     * 获取本地缓存
     *
     * 动态分区 + 动态Key
     *
     * @param key  缓存key
     * @return 分区缓存
     */
    public static LocalMemoryCache getLocalCache(String key) {
        // A null key raises a localized business exception; an empty key is accepted.
        if (Objects.isNull(key)) {
            throw new KDBizException(ResManager.loadKDString("APP cache 一级缓存key为空", "CacheUtils_1", "ai-cvp-common", new Object[0]));
        } else {
            CacheConfigInfo cacheConfigInfo = new CacheConfigInfo();
            // Each local cache holds at most 40000 items with a timeout of 600 in the cache
            // library's units.
            cacheConfigInfo.setMaxItemSize(40000);
            cacheConfigInfo.setTimeout(600);
            // 动态生成类型
            String type = CacheKeyUtil.getAcctId() + '.' + key + "_cvp_localcache_";
            // Returns the existing cache for this region and type or creates one, so calls with
            // the same account and key share a cache; for example, account 100 with key "llm"
            // gives type "100.llm_cvp_localcache_".
            LocalMemoryCache localMemoryCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(region, type, cacheConfigInfo);
            return localMemoryCache;
        }
    }







    /**
     * 获取AI问答相关
     *
     * @param chatSessionId 会话ID
     * @return IAppCache
     */
    public static IAppCache getAppCache(String chatSessionId){
        // A null session id raises a business exception; otherwise each session maps to the app
        // cache named "gai-" followed by the id.
        if (Objects.isNull(chatSessionId)) {
            throw new KDBizException(ResManager.loadKDString("APP cache 一级缓存key为空", "GptasCache_0", "bos-gptas-common", new Object[0]));
        } else {
            return AppCache.get("gai-" + chatSessionId);
        }
    }



    /**
     * 源代码相关
     */
    public static String getSourceCoceKey(String traceId){
        // A null traceId yields "sourcecode_null" through string concatenation.
        return "sourcecode_" + traceId;
    }




}
