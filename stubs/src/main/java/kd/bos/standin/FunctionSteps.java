// Stand-in for the host platform: runs a scenario's "function" step: a formula calls an expression function by name.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * {"step": "function", "class": function class, "args": [...]}: the host makes the function's instance for a
 * formula's context and calls it, on a request thread of its own. A whole number is a Long (ids are longs), an
 * object {"entity": …, "id": …} the stored data entity.
 */
public final class FunctionSteps {
    private FunctionSteps() {
    }

    public static List<String> run(JSONObject step) {
        JSONArray given = step.getJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args");
        Object[] args = new Object[given.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = argument(given.get(i));
        }
        AtomicReference<Object> result = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread request = new Thread(() -> {
            try {
                BOSUDFunction f = (BOSUDFunction) Class.forName(step.getString("class")).getDeclaredConstructor().newInstance();
                ExpressionContext context = context(step.getJSONObject("option"));
                // "activeRow": {"entity": …, "id": …} (or "data": {…} for an unsaved row) is the conversion's source row.
                JSONObject row = step.getJSONObject("activeRow");
                if (row != null) {
                    kd.bos.entity.botp.runtime.CRExpressionContext cr = context instanceof kd.bos.entity.botp.runtime.CRExpressionContext
                            ? (kd.bos.entity.botp.runtime.CRExpressionContext) context
                            : new kd.bos.entity.botp.runtime.CRExpressionContext(kd.bos.dataentity.OperateOption.create());
                    cr.setActiveRow(row.containsKey("data") ? DataStore.build(row.getString("entity"), row.getJSONObject("data"))
                            : DataStore.find(row.getString("entity"), row.get("id")));
                    context = cr;
                }
                BOSUDFunction instance = f.getInstance(context);
                result.set(instance.getName() + " = " + JSON.toJSONString(instance.call(args)));
            } catch (Throwable t) {
                failure.set(t);
            }
        }, "request");
        request.start();
        try {
            request.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Throwable t = failure.get();
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t != null) {
            throw new IllegalStateException(t);
        }
        List<String> out = new ArrayList<>();
        out.add(String.valueOf(result.get()));
        return out;
    }

    /** "option": {variables} makes the formula one of a conversion rule, whose context carries the run's option. */
    private static ExpressionContext context(JSONObject vars) {
        if (vars == null) {
            return new ExpressionContext();
        }
        kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();
        vars.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        return new kd.bos.entity.botp.runtime.CRExpressionContext(option);
    }

    private static Object argument(Object arg) {
        if (arg instanceof Integer) {
            return ((Integer) arg).longValue();
        }
        if (arg instanceof JSONObject && ((JSONObject) arg).containsKey("entity")) {
            JSONObject ref = (JSONObject) arg;
            return BusinessDataServiceHelper.loadSingle(ref.getLong("id"), ref.getString("entity"));
        }
        return arg;
    }
}
