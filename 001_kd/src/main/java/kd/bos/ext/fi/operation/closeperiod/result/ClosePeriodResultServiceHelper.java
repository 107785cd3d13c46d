package kd.bos.ext.fi.operation.closeperiod.result;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Keeps the check results of close runs by key (the close-check list's cache key, or the close
 * event and book) for the close-check list to show.
 */
public class ClosePeriodResultServiceHelper {

    private static final String REGION = "fi-closeperiod";

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    public static void clear(String key) {
        cache().remove(key);
    }

    /**
     * Adds the results to those already kept under the key.
     */
    public static synchronized void recordItemResult(String key, List<CloseCheckItemResult> results) {
        String kept = cache().get(key);
        List<CloseCheckItemResult> all = new ArrayList<>();
        if (kept != null) {
            all.addAll(JSON.parseObject(kept, new TypeReference<List<CloseCheckItemResult>>() {
            }, Feature.SupportNonPublicField));
        }
        all.addAll(results);
        cache().put(key, JSON.toJSONString(all));
    }
}
