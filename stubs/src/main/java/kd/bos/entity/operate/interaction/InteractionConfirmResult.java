// Stand-in for the host platform: the user's answers to an operation's interaction (sponsor -> value), carried as JSON in the option.
package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class InteractionConfirmResult {
    private Map<String, Object> results = new HashMap<>();

    public static InteractionConfirmResult fromJsonString(String json) {
        InteractionConfirmResult r = new InteractionConfirmResult();
        if (json != null && !json.trim().isEmpty()) {
            r.results.putAll(JSON.parseObject(json));
        }
        return r;
    }

    public Map<String, Object> getResults() { return results; }
}
