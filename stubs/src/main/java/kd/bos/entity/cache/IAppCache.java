package kd.bos.entity.cache;

/**
 * Stand-in for the platform's app cache.
 */
public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
