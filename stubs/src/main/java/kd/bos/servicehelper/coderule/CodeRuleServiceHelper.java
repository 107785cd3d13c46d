// Stand-in for the host platform: numbering rules: an entity's numbers count up from 1 (<entity>-<n>).
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        return new CodeRuleInfo(entityNumber);
    }

    public static String getNumber(CodeRuleInfo rule, DynamicObject dataEntity) {
        return rule.getEntityNumber() + "-" + COUNTERS.computeIfAbsent(rule.getEntityNumber(), k -> new AtomicLong()).incrementAndGet();
    }
}
