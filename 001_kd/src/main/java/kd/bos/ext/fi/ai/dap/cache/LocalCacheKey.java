/*
 * Builds immutable keys from a prefix, an optional container and a key value; equals and hashCode
 * both use all three, so the keys work in hash maps.
 */
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Objects;

/**
 * 本地缓存键：前缀、容器与键值
 */
public class LocalCacheKey {

    private final CacheKeyPrefix prefix;
    private final String container;
    private final Object key;

    private LocalCacheKey(CacheKeyPrefix prefix, String container, Object key) {
        this.prefix = prefix;
        this.container = container;
        this.key = key;
    }

    /**
     * Leaves the container null, so this key never equals one built with a non-null container.
     */
    public static LocalCacheKey getCacheKey(CacheKeyPrefix prefix, Object key) {
        return new LocalCacheKey(prefix, null, key);
    }

    public static LocalCacheKey getCacheKey(CacheKeyPrefix prefix, String container, Object key) {
        return new LocalCacheKey(prefix, container, key);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocalCacheKey)) {
            return false;
        }
        LocalCacheKey other = (LocalCacheKey) o;
        return prefix == other.prefix && Objects.equals(container, other.container) && Objects.equals(key, other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prefix, container, key);
    }

    @Override
    public String toString() {
        // For example, USER with key 5 prints "USER_5", and with container "c" it prints
        // "USER_c_5".
        return prefix + "_" + (container == null ? "" : container + "_") + key;
    }
}
