// Stand-in for the host platform: the cache factory, handing out in-process cache regions.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return localCaches.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(config));
    }
}
