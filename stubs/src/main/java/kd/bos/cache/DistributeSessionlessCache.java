// Stand-in for the host platform: a shared cache region kept as a map for the scenario's run; time-outs are recorded, not enforced.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final String region;
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public boolean contains(String key) {
        return values().containsKey(key);
    }

    public void remove(String key) {
        values().remove(key);
        CacheFactory.record("cache " + region + " remove " + key);
    }

    public <T> void put(String key, T value, int timeoutSeconds) {
        values().put(key, value);
        CacheFactory.record("cache " + region + " put " + key + "=" + value + " (" + timeoutSeconds + "s)");
    }

    public <T> void put(String key, T value) {
        values().put(key, value);
        CacheFactory.record("cache " + region + " put " + key + "=" + value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values().get(key);
    }

    private Map<String, Object> values() {
        CacheFactory.freshForScenario();
        return values;
    }

    void clear() {
        values.clear();
    }
}
