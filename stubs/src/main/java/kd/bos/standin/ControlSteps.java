// Stand-in for the host platform: runs a scenario's "control" step: builds a control's designer metadata and, from it, the client map, the custom schema and the runtime control, as the designer and runtime do.
package kd.bos.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

/** {"step": "control", "class": control metadata class, "key": "…", "set": {bean property: value}}. */
public final class ControlSteps {
    private ControlSteps() {
    }

    public static List<String> run(JSONObject step) {
        ControlAp<?> ap = ap(step.getString("class"), step.getString("key"), step.getJSONObject("set"));
        List<String> out = new ArrayList<>();
        out.add("control " + JSON.toJSONString(new TreeMap<>(ap.createControl())));
        if (Boolean.TRUE.equals(call(ap, "getIsCustom"))) {
            out.add("custom schema " + JSON.toJSONString(call(ap, "getCustomCtlSchemaInfo")));
        }
        Control c = (Control) call(ap, "createRuntimeControl");
        c.setKey(ap.getKey());
        out.add("runtime " + c.getClass().getName() + " " + state(c));
        return out;
    }

    /** The runtime control that a form's control of {"ap": class, "set": {…}} binds. */
    public static Control runtimeControl(String className, String key, JSONObject settings) {
        return (Control) call(ap(className, key, settings), "createRuntimeControl");
    }

    /** What a control holds, as its getters give it. */
    public static String state(Control c) {
        SimplePropertyPreFilter filter = new SimplePropertyPreFilter();
        filter.getExcludes().add("view");
        filter.getExcludes().add("model");
        filter.getExcludes().add("clickListeners");
        return JSON.toJSONString(c, filter, SerializerFeature.MapSortField, SerializerFeature.SortField);
    }

    /** The client calls a control's public method by name with its arguments (an object becomes a map). */
    public static Object invoke(Control c, JSONArray call) {
        String name = call.getString(1);
        for (Method m : c.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == call.size() - 2) {
                Object[] args = new Object[m.getParameterCount()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = TypeUtils.cast(call.get(i + 2), m.getGenericParameterTypes()[i], null);
                }
                try {
                    Object r = m.invoke(c, args);
                    return m.getReturnType() == void.class ? "done" : JSON.toJSONString(r, SerializerFeature.MapSortField);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(c.getClass().getName() + " has no " + name + "/" + (call.size() - 2));
    }

    private static ControlAp<?> ap(String className, String key, JSONObject settings) {
        try {
            ControlAp<?> ap = (ControlAp<?>) Class.forName(className).getDeclaredConstructor().newInstance();
            ap.setKey(key);
            if (settings != null) {
                Launcher.setBeans(ap, settings);
            }
            return ap;
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build control " + className, e);
        }
    }

    private static Object call(ControlAp<?> ap, String name) {
        for (Class<?> c = ap.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name);
                m.setAccessible(true);
                return m.invoke(ap);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(ap.getClass().getName() + " has no " + name);
    }
}
