/*
 * Wraps the sessionless distributed cache of one CacheModule region, which the constructor fetches
 * once; get, put and remove pass string keys and values straight through.
 */
package kd.bos.ext.fi.ai.dap.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 按分区读写的分布式缓存，值为字符串
 */
public class DistributeCache {

    private final DistributeSessionlessCache cache;

    public DistributeCache(CacheModule module) {
        this.cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(module.getRegion());
    }

    public String get(String key) {
        return cache.get(key);
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
