package kd.fi.iep.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class IntellCacheHelper {

    private static final String REGION = "fi-iep";

    /**
     * The shared cache that holds the progress of running schemes.
     */
    public static DistributeSessionlessCache getDistributeCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }
}
