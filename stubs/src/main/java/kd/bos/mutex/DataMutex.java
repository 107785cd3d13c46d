// Stand-in for the host platform: network locks on data; a lock is held by one holder, release frees it.
package kd.bos.mutex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.standin.Journal;

/**
 * Locks live in this process's static set, which is emptied whenever the scenario changes, unlike
 * the platform's network locks; a repeated require gets false until it is released.
 */
public class DataMutex implements AutoCloseable {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(Map<String, Object> p) {
        return p.get("entityKey") + "/" + p.get("dataObjId") + "/" + p.get("groupId");
    }

    private static Object scenario;

    public Map<String, Boolean> batchRequire(List<Map<String, Object>> params) {
        synchronized (HELD) {
            // A new scenario starts with no lock held.
            if (scenario != kd.bos.standin.Scenario.current()) {
                scenario = kd.bos.standin.Scenario.current();
                HELD.clear();
            }
        }
        Map<String, Boolean> r = new LinkedHashMap<>();
        for (Map<String, Object> p : params) r.put(String.valueOf(p.get("dataObjId")), HELD.add(key(p)));
        return r;
    }

    public Map<String, Boolean> batchRelease(List<Map<String, Object>> params) {
        Map<String, Boolean> r = new LinkedHashMap<>();
        for (Map<String, Object> p : params) {
            r.put(String.valueOf(p.get("dataObjId")), HELD.remove(key(p)));
            Journal.add("mutex", "release " + key(p));
        }
        return r;
    }

    public Map<String, Boolean> batchrequire(List<Map<String, Object>> params) {
        return batchRequire(params);
    }

    @Override
    public void close() throws java.io.IOException {
    }
}
