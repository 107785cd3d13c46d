// Stand-in for the host platform: values kept for the current thread's request.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {
    private static final ThreadLocal<Map<Object, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static boolean exists(Object key) {
        return VALUES.get().containsKey(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key) {
        return (T) VALUES.get().get(key);
    }

    public static void put(Object key, Object value) {
        VALUES.get().put(key, value);
    }

    /** The value kept for the key, computed by the supplier on this thread's first request. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, java.util.function.Supplier<T> supplier) {
        return (T) VALUES.get().computeIfAbsent(key, k -> supplier.get());
    }
}
