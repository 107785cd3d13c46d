// Stand-in for the host platform: the shared cache of each app (a map per app, emptied per scenario; the scenario's "appCache": {"<app>": {key: value}} seeds it).
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.Journal;
import kd.bos.standin.Scenario;

public class AppCache implements IAppCache {
    private static final Map<String, AppCache> APPS = new ConcurrentHashMap<>();
    private static Object scenario;
    private final String appId;
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private AppCache(String appId) {
        this.appId = appId;
        JSONObject seed = Scenario.section("appCache").getJSONObject(appId);
        if (seed != null) {
            values.putAll(seed);
        }
    }

    public static synchronized IAppCache get(String appId) {
        if (scenario != Scenario.current()) {
            scenario = Scenario.current();
            APPS.clear();
        }
        return APPS.computeIfAbsent(appId, AppCache::new);
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        Object v = values.get(key);
        return type.isInstance(v) ? type.cast(v) : null;
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
        Journal.add("cache", "app " + appId + " remove " + key);
    }
}
