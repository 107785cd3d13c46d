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

    // Typed entries: a hash per type, as the host's cache keeps them.
    @SuppressWarnings("unchecked")
    private Map<String, String> hash(String type) {
        return (Map<String, String>) values().computeIfAbsent("hash:" + type, k -> new ConcurrentHashMap<String, String>());
    }

    public void put(String type, String key, String value, int timeoutSeconds) {
        hash(type).put(key, value);
        CacheFactory.record("cache " + region + " put " + type + "/" + key + "=" + value + " (" + timeoutSeconds + "s)");
    }

    public void put(String type, Map<String, String> entries, int timeoutSeconds) {
        hash(type).putAll(entries);
        CacheFactory.record("cache " + region + " put " + type + "/" + entries.keySet() + " (" + timeoutSeconds + "s)");
    }

    public String get(String type, String key) {
        return hash(type).get(key);
    }

    public Map<String, String> getAll(String type) {
        return new java.util.HashMap<>(hash(type));
    }

    public java.util.List<String> getKeysWithPrefix(String type, String prefix) {
        java.util.List<String> keys = new java.util.ArrayList<>();
        hash(type).keySet().stream().filter(k -> k.startsWith(prefix)).forEach(keys::add);
        return keys;
    }

    public void remove(String type, String key) {
        hash(type).remove(key);
        CacheFactory.record("cache " + region + " remove " + type + "/" + key);
    }

    public void remove(String type, String[] keys) {
        for (String key : keys) {
            remove(type, key);
        }
    }

    public void removeType(String type) {
        values().remove("hash:" + type);
        CacheFactory.record("cache " + region + " remove " + type);
    }

    /**
     * Every read and write passes through here, so a newly loaded scenario clears the region
     * first. The host's shared cache keeps its entries across runs until they time out.
     */
    private Map<String, Object> values() {
        CacheFactory.freshForScenario();
        return values;
    }

    void clear() {
        values.clear();
    }
}
