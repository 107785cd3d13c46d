// Stand-in for the host platform: calls other apps' services; the scenario's "services" section serves the replies.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.exception.KDBizException;
import kd.bos.standin.Journal;
import kd.bos.standin.Scenario;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... paras) {
        return invoke(cloudId + "." + appId + "." + serviceName + "." + methodName, methodName, paras);
    }

    public static Object invokeService(String factoryQualifiedPrefix, String appId, String serviceName, String methodName,
            Object... paras) {
        return invoke(factoryQualifiedPrefix + "." + appId + "." + serviceName + "." + methodName, methodName, paras);
    }

    /** Looks up the reply registered under the key and journals the call. */
    public static Object invoke(String key, String methodName, Object[] paras) {
        Journal.add("service", key + " " + JSON.toJSONString(paras == null ? new Object[0] : paras));
        JSONObject entry = Scenario.section("services").getJSONObject(key);
        if (entry == null) {
            return null;
        }
        if (entry.containsKey("throw")) {
            throw new KDBizException(entry.getString("throw"));
        }
        try {
            if (entry.containsKey("class")) {
                return callClass(Class.forName(entry.getString("class")), methodName, paras);
            }
            Object reply = entry.get("reply");
            String type = entry.getString("type");
            // Each call gets its own copy of the reply.
            return reply == null ? null : type == null ? JSON.parse(JSON.toJSONString(reply), Feature.OrderedField)
                    : JSON.parseObject(JSON.toJSONString(reply), Class.forName(type));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object callClass(Class<?> type, String methodName, Object[] paras) {
        int n = paras == null ? 0 : paras.length;
        for (Method m : type.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == n) {
                try {
                    return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null
                            : type.getDeclaredConstructor().newInstance(), paras);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " with " + n + " arguments on " + type
                + " " + Arrays.toString(paras));
    }
}
