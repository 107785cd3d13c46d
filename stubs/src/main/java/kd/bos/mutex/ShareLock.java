// Stand-in for the host platform: a lock by key that several shared holders or one exclusive holder may hold; release frees what this lock took. Journaled.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;

import kd.bos.standin.Journal;

public class ShareLock {
    /** key -> number of shared holders, or -1 when held exclusively. */
    private static final Map<String, Integer> HELD = new HashMap<>();
    private String key;
    private boolean shared;
    private long timeout;

    public void setTimeout(long seconds) {
        this.timeout = seconds;
    }

    private static Object scenario;

    public boolean requireLock(String key, boolean shared) {
        boolean got;
        synchronized (HELD) {
            // A new scenario starts with no lock held.
            if (scenario != kd.bos.standin.Scenario.current()) {
                scenario = kd.bos.standin.Scenario.current();
                HELD.clear();
            }
            int holders = HELD.getOrDefault(key, 0);
            got = shared ? holders >= 0 : holders == 0;
            if (got) {
                HELD.put(key, shared ? holders + 1 : -1);
                this.key = key;
                this.shared = shared;
            }
        }
        Journal.add("lock", (shared ? "shared " : "exclusive ") + key + (got ? " taken" : " refused") + " (" + timeout + "s)");
        return got;
    }

    public void release() {
        if (key == null) {
            return;
        }
        synchronized (HELD) {
            int holders = HELD.getOrDefault(key, 0);
            if (shared && holders > 1) {
                HELD.put(key, holders - 1);
            } else {
                HELD.remove(key);
            }
        }
        Journal.add("lock", "released " + key);
        key = null;
    }
}
