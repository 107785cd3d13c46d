package kd.bos.ext.tmc.utils.helper;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * The shared cache that holds the schedule schemes' progress.
 */
public class ScheduleCacheHelper {
    private static final String REGION = "tmc";

    public static DistributeSessionlessCache getDistributeCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }
}
