// Stand-in for the host platform: app caches as maps; the scenario's "appCache" section seeds what other apps wrote.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.standin.Scenario;

public class AppCache {
    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, a -> new IAppCache() {
            private final Map<String, Object> own = new ConcurrentHashMap<>();

            @Override
            public <T> T get(String key, Class<T> type) {
                JSONObject seeded = Scenario.section("appCache").getJSONObject(a);
                Object v = own.containsKey(key) ? own.get(key) : seeded == null ? null : seeded.get(key);
                return TypeUtils.castToJavaBean(v, type);
            }

            @Override
            public void put(String key, Object value) {
                own.put(key, value);
            }
        });
    }
}
