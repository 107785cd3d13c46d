package kd.bos.ext.hr.metadata.prop;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A local cache of this node, for counters kept while query entity types load.
 */
public class QueryLocalCacheMgr {

    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    public static Object getCache(String key) {
        return CACHE.get(key);
    }

    public static void putCache(String key, String value) {
        CACHE.put(key, value);
    }
}
