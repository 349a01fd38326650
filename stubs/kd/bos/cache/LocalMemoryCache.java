// Stand-in for the host platform: a cache region in this process's memory.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {
    private final CacheConfigInfo config;
    private final Map<String, Object[]> map;

    LocalMemoryCache(CacheConfigInfo config) {
        this.config = config;
        this.map = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                return config.getMaxItemSize() > 0 && size() > config.getMaxItemSize();
            }
        };
    }

    public synchronized boolean contains(String key) {
        Object[] e = map.get(key);
        if (e != null && config.getTimeout() > 0 && (long) e[1] < System.currentTimeMillis()) {
            map.remove(key);
            return false;
        }
        return e != null;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(String key) {
        return contains(key) ? (T) map.get(key)[0] : null;
    }

    public synchronized void put(String key, Object value) {
        map.put(key, new Object[]{value, System.currentTimeMillis() + config.getTimeout() * 1000L});
    }

    public synchronized void remove(String key) {
        map.remove(key);
    }

    public synchronized void clear() {
        map.clear();
    }
}
