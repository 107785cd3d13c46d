/*
 * Holds values in one static map for the whole process, keyed by LocalCacheKey.
 */
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本应用内的本地缓存（进程内）
 */
public class LocalCacheHelper {

    private static final Map<LocalCacheKey, Object> CACHE = new ConcurrentHashMap<>();

    public static <T> T get(LocalCacheKey key, Class<T> type) {
        Object value = CACHE.get(key);
        // An absent key and a value of another type both yield null.
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public static void put(LocalCacheKey key, Object value) {
        // ConcurrentHashMap rejects null values, so putting null removes the key instead.
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }
}
