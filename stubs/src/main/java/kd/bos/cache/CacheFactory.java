// Stand-in for the host platform: hands out the shared cache regions (maps emptied when a new scenario is loaded).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.standin.Journal;
import kd.bos.standin.Scenario;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private static Object scenario;
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();
    private final Map<String, LocalMemoryCache> locals = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return TempFileCache.INSTANCE;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return getDistributeSessionlessCache("default");
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, DistributeSessionlessCache::new);
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String accountId, String region, CacheConfigInfo info) {
        return locals.computeIfAbsent(accountId + "/" + region, k -> new LocalMemoryCache());
    }

    /** Empties every region once per loaded scenario: a run starts with an empty cache. */
    static synchronized void freshForScenario() {
        if (scenario != Scenario.current()) {
            scenario = Scenario.current();
            COMMON.regions.values().forEach(DistributeSessionlessCache::clear);
            COMMON.locals.clear();
        }
    }

    static void record(String text) {
        Journal.add("cache", text);
    }
}
