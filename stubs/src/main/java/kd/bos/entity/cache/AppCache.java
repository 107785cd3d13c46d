// Stand-in for the host platform: app caches as maps, fresh for each scenario; the scenario's "appCache" section seeds what other apps wrote.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.standin.Journal;
import kd.bos.standin.Scenario;

public class AppCache {
    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();
    private static final Object REMOVED = new Object();
    private static Object scenario;

    public static synchronized IAppCache get(String appId) {
        if (scenario != Scenario.current()) {
            scenario = Scenario.current();
            CACHES.clear();
        }
        return CACHES.computeIfAbsent(appId, a -> new IAppCache() {
            private final Map<String, Object> own = new ConcurrentHashMap<>();

            @Override
            public <T> T get(String key, Class<T> type) {
                JSONObject seeded = Scenario.section("appCache").getJSONObject(a);
                Object v = own.containsKey(key) ? own.get(key) : seeded == null ? null : seeded.get(key);
                return v == REMOVED ? null : TypeUtils.castToJavaBean(v, type);
            }

            @Override
            public void put(String key, Object value) {
                own.put(key, value);
            }

            @Override
            public void remove(String key) {
                own.put(key, REMOVED);
                Journal.add("cache", "app " + a + " remove " + key);
            }
        });
    }
}
