// Stand-in for the host platform: the loaded scenario (context, metadata, data, replies, registrations).
package kd.bos.standin;

import com.alibaba.fastjson.JSONObject;

public final class Scenario {
    private static volatile JSONObject current = new JSONObject();

    private Scenario() {
    }

    public static JSONObject current() {
        return current;
    }

    public static void set(JSONObject scenario) {
        current = scenario == null ? new JSONObject() : scenario;
    }

    public static JSONObject section(String name) {
        JSONObject s = current.getJSONObject(name);
        return s == null ? new JSONObject() : s;
    }
}
