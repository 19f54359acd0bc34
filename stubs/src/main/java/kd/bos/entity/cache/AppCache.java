package kd.bos.entity.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.servicehelper.MemoryStore;

/**
 * Stand-in for the platform's app caches: in memory, one per app.
 */
public class AppCache {

    public static IAppCache get(String app) {
        return new IAppCache() {
            private Map<String, Object> cache() {
                return MemoryStore.CACHES.computeIfAbsent(app, k -> new LinkedHashMap<>());
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                Object value = cache().get(key);
                return type.cast(value != null && type == String.class ? value.toString() : value);
            }

            @Override
            public void put(String key, Object value) {
                cache().put(key, value);
            }

            @Override
            public void remove(String key) {
                cache().remove(key);
            }
        };
    }
}
