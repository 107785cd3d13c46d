/*
 * Forwards reads and writes straight to LocalCacheHelper's process-wide map, so both classes share
 * one store.
 */
package kd.bos.ext.fi.ai.dap.cache;

/**
 * 生成凭证用的本地缓存
 */
public class DapBuildVoucherLocalCache {

    public static <T> T get(LocalCacheKey key, Class<T> type) {
        return LocalCacheHelper.get(key, type);
    }

    public static void put(LocalCacheKey key, Object value) {
        LocalCacheHelper.put(key, value);
    }
}
