// Stand-in for the host platform: calls other apps' services; the scenario's "services" section serves the replies.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.alibaba.fastjson.util.ParameterizedTypeImpl;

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

    /**
     * A dispatch service's call: a factory that is a class of the project hands out the service by name (its static
     * getService(String)), whose method is called, as the host's dispatch resolves it; other factories answer with
     * the scenario's reply. Journaled either way.
     */
    public static Object dispatch(String factory, String serviceName, String methodName, Object... paras) {
        String key = factory + "." + serviceName + "." + methodName;
        Method getService;
        try {
            getService = Class.forName(factory).getMethod("getService", String.class);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            return invoke(key, methodName, paras);
        }
        journal(key, paras);
        try {
            Object service = getService.invoke(null, serviceName);
            return callClass(service.getClass(), service, methodName, paras);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void journal(String key, Object[] paras) {
        Journal.add("service", key + " " + JSON.toJSONString(paras == null ? new Object[0] : paras));
    }

    /** Looks up the reply registered under the key and journals the call. */
    public static Object invoke(String key, String methodName, Object[] paras) {
        journal(key, paras);
        JSONObject entry = Scenario.section("services").getJSONObject(key);
        // In this stub, a call with no entry under its key gives null. The platform would instead
        // run the named service and return its result.
        if (entry == null) {
            return null;
        }
        if (entry.containsKey("throw")) {
            // "throwType": the exception class (a String constructor), a business exception by default.
            if (entry.getString("throwType") != null) {
                try {
                    Class<?> thrown = Class.forName(entry.getString("throwType"));
                    // One without a String constructor (UndeclaredThrowableException) wraps the remote failure as a proxy does.
                    if (java.util.Arrays.stream(thrown.getConstructors()).noneMatch(c -> java.util.Arrays.equals(c.getParameterTypes(), new Class<?>[] {String.class}))) {
                        throw (RuntimeException) thrown.getConstructor(Throwable.class).newInstance(
                                new java.lang.reflect.InvocationTargetException(new KDBizException(entry.getString("throw"))));
                    }
                    throw (RuntimeException) thrown.getConstructor(String.class).newInstance(entry.getString("throw"));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            throw new KDBizException(entry.getString("throw"));
        }
        try {
            if (entry.containsKey("class")) {
                return callClass(Class.forName(entry.getString("class")), null, methodName, paras);
            }
            Object reply = entry.get("reply");
            String type = entry.getString("type");
            // Each call gets its own copy of the reply; "longs": true makes its whole numbers Long, as a Java service's are.
            // A Pair type takes its reply as [left, right].
            if (type != null && type.startsWith(Pair.class.getName() + "<") && reply instanceof JSONArray) {
                Type[] lr = ((ParameterizedTypeImpl) type(type)).getActualTypeArguments();
                JSONArray pair = (JSONArray) reply;
                return Pair.of(TypeUtils.cast(pair.get(0), lr[0], ParserConfig.getGlobalInstance()),
                        TypeUtils.cast(pair.get(1), lr[1], ParserConfig.getGlobalInstance()));
            }
            // A data entity reply names stored rows: {"entity": "…", "id": 1} or, for a collection, {"entity": "…", "ids": [..]}.
            if (reply instanceof JSONObject && ((JSONObject) reply).containsKey("entity") && type != null && type.startsWith("kd.bos.dataentity.entity.DynamicObject")) {
                return storedEntities((JSONObject) reply, type.endsWith("Collection"));
            }
            Object copy = reply == null ? null : type == null ? JSON.parse(JSON.toJSONString(reply), Feature.OrderedField)
                    : JSON.parseObject(JSON.toJSONString(reply), type(type));
            return entry.getBooleanValue("longs") ? longs(copy) : copy;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A type name, generic ones too: "java.util.Map<java.lang.Long,com.alibaba.fastjson.JSONObject>". */
    private static Type type(String name) throws ClassNotFoundException {
        int lt = name.indexOf('<');
        if (lt < 0) {
            return Class.forName(name.trim());
        }
        List<Type> args = new ArrayList<>();
        int depth = 0;
        int start = lt + 1;
        for (int i = start; i < name.length() - 1; i++) {
            char c = name.charAt(i);
            depth += c == '<' ? 1 : c == '>' ? -1 : 0;
            if (c == ',' && depth == 0) {
                args.add(type(name.substring(start, i)));
                start = i + 1;
            }
        }
        args.add(type(name.substring(start, name.lastIndexOf('>'))));
        return new ParameterizedTypeImpl(args.toArray(new Type[0]), null, Class.forName(name.substring(0, lt).trim()));
    }

    private static Object storedEntities(JSONObject reply, boolean collection) {
        String entity = reply.getString("entity");
        if (!collection) {
            return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(reply.getLong("id"), entity);
        }
        kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection();
        rows.addAll(Arrays.asList(kd.bos.servicehelper.BusinessDataServiceHelper.load(((List<?>) longs(reply.getJSONArray("ids"))).toArray(),
                kd.bos.entity.EntityMetadataCache.getDataEntityType(entity))));
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static Object longs(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof Map) {
            ((Map<Object, Object>) v).replaceAll((k, x) -> longs(x));
        } else if (v instanceof List) {
            ((List<Object>) v).replaceAll(DispatchServiceHelper::longs);
        }
        return v;
    }

    /** Calls the method on the target, else statically or on a new instance of the class. */
    private static Object callClass(Class<?> type, Object target, String methodName, Object[] paras) {
        int n = paras == null ? 0 : paras.length;
        for (Method m : type.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == n) {
                try {
                    return m.invoke(target != null ? target : java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null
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
