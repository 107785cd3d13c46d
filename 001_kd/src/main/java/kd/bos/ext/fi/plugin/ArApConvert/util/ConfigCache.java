package kd.bos.ext.fi.plugin.ArApConvert.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Configuration values cached by region in the shared cache, so that a config table is read once.
 */
public class ConfigCache {

    private static final int TIMEOUT_SECONDS = 3600;

    private static DistributeSessionlessCache region(String region) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region);
    }

    public static <T> T get(String region, String key, Class<T> type) {
        return type.cast(region(region).get(key));
    }

    public static void put(String region, String key, Object value) {
        region(region).put(key, value, TIMEOUT_SECONDS);
    }
}
