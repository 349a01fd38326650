// Stand-in for the host platform: the cache of one request, cleared when a request context is set.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> loader) {
        Map<String, Object> map = CACHE.get();
        if (!map.containsKey(key)) {
            map.put(key, loader.get());
        }
        return (T) map.get(key);
    }

    public static void clear() {
        CACHE.get().clear();
    }
}
