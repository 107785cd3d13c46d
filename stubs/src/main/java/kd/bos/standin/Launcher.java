// Stand-in for the host platform: the launcher; it loads a scenario and does the host's part of starting each job.
package kd.bos.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.entity.RefEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Launcher {
    private static final Map<String, AtomicInteger> RUNNING = new ConcurrentHashMap<>();

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Launcher <scenario.json>");
            System.exit(2);
        }
        for (String line : run(args[0])) {
            System.out.println(line);
        }
    }

    /** Runs a scenario file and returns the printed lines: each step's result, then the journal. */
    public static List<String> run(String path) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        return run(JSON.parseObject(text, Feature.OrderedField));
    }

    public static synchronized List<String> run(JSONObject scenario) {
        Scenario.set(scenario);
        Journal.clear();
        FormView.resetSequence();
        RequestContext.set(null);
        DataStore.reset();
        DataStore.load(scenario);
        Designs.load(scenario);
        EsMemoryStorage.reset();
        List<String> out = new ArrayList<>();
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            String kind = step.getString("step");
            String head = "step " + (i + 1) + " " + kind + ": ";
            try {
                for (String line : runStep(kind, step)) {
                    out.add(head + line);
                }
            } catch (RuntimeException e) {
                Throwable t = e instanceof StepFailure ? e.getCause() : e;
                out.add(head + "threw " + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }
        Background.awaitIdle(10_000L);
        out.add("journal:");
        for (String line : Journal.lines()) {
            out.add("  " + line);
        }
        return out;
    }

    private static List<String> runStep(String kind, JSONObject step) {
        List<String> out = new ArrayList<>();
        switch (kind) {
            case "operation":
                OperateOption option = OperateOption.create();
                JSONObject vars = step.getJSONObject("option");
                if (vars != null) {
                    vars.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
                }
                out.add(String.valueOf(OperationServiceHelper.executeOperate(step.getString("key"),
                        step.getString("entity"), step.getJSONArray("ids").toArray(), option)));
                break;
            case "form":
                out.addAll(FormSteps.run(step));
                break;
            case "action":
                out.addAll(ActionSteps.run(step));
                break;
            case "call":
                out.add(call(step));
                break;
            case "control":
                out.addAll(ControlSteps.run(step));
                break;
            case "field":
                out.addAll(FieldSteps.run(step));
                break;
            case "convert":
                out.addAll(ConvertSteps.run(step));
                break;
            case "function":
                out.addAll(FunctionSteps.run(step));
                break;
            case "sql":
                // {"step": "sql", "query": "select ..."}: the rows the tables hold now; other SQL is run.
                if (!step.getString("query").trim().toLowerCase().startsWith("select")) {
                    DB.execute(DBRoute.of("sys"), step.getString("query"));
                    out.add("done");
                    break;
                }
                try (DataSet rows = DB.queryDataSet("sql step", DBRoute.of("sys"), step.getString("query"))) {
                    List<Object> shown = new ArrayList<>();
                    String[] names = ((RowSet) rows).getFieldNames();
                    for (Object[] r : ((RowSet) rows).rows()) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        for (int i = 0; i < names.length; i++) {
                            m.put(names[i].toLowerCase(), r[i]);
                        }
                        shown.add(m);
                    }
                    out.add(JSON.toJSONString(shown));
                }
                break;
            case "print":
                out.addAll(PrintSteps.run(step));
                break;
            case "workflow":
                out.addAll(step.containsKey("bill") ? WorkflowSteps.validate(step) : WorkflowSteps.run(step));
                break;
            case "notification":
                out.addAll(WorkflowSteps.click(step));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + kind);
        }
        return out;
    }

    /**
     * Calls a public method by class and name with the step's arguments. A Runnable or Callable parameter gets a
     * task that journals where and for whom it ran; a Callable's task returns the step's "value". A Future
     * result is waited for.
     */
    private static String call(JSONObject step) {
        JSONArray args = step.getJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args");
        int times = step.getIntValue("times") == 0 ? 1 : step.getIntValue("times");
        try {
            Class<?> type = Class.forName(step.getString("class"));
            Method method = null;
            // "paramTypes": [simple class names] picks one of several overloads with as many parameters.
            JSONArray paramTypes = step.getJSONArray("paramTypes");
            for (Method m : type.getMethods()) {
                if (m.getName().equals(step.getString("method")) && m.getParameterCount() == args.size()
                        && (paramTypes == null || paramTypes.equals(simpleNames(m)))) {
                    if (method != null) {
                        throw new IllegalArgumentException("several " + m.getName() + "/" + args.size() + ": give paramTypes");
                    }
                    method = m;
                }
            }
            if (method == null) {
                throw new IllegalArgumentException("no method " + step.getString("method") + "/" + args.size());
            }
            // "ctor" also makes the instance for a static method, to pass it as the argument "$target".
            // "on": {"method", "args"}: the target is the instance that public static method of the class hands out.
            Object target = step.containsKey("ctor") ? construct(type, step.getJSONArray("ctor"))
                    : step.containsKey("on") ? factory(type, step.getJSONObject("on"))
                    : java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null : instance(type);
            // "set": {bean property: value} sets the new instance up first.
            if (target != null && step.getJSONObject("set") != null) {
                setBeans(target, step.getJSONObject("set"));
            }
            List<Object> results = new ArrayList<>();
            Object[] lastArgs = new Object[0];
            Object txSpec = step.get("tx");
            // "tx": true or {"route": key, "sql": [..]} calls inside a transaction, after that SQL was written in it.
            try (TXHandle h = txSpec == null || Boolean.FALSE.equals(txSpec) ? null : TX.required()) {
                JSONArray txSql = txSpec instanceof JSONObject ? ((JSONObject) txSpec).getJSONArray("sql") : null;
                for (int k = 0; txSql != null && k < txSql.size(); k++) {
                    DB.execute(new DBRoute(((JSONObject) txSpec).getString("route")), txSql.getString(k));
                }
                for (int t = 0; t < times; t++) {
                    Object[] values = new Object[args.size()];
                    for (int i = 0; i < values.length; i++) {
                        // Repeated calls number their tasks: "label#1", "label#2", ...
                        Class<?> p = method.getParameterTypes()[i];
                        boolean task = p == Runnable.class || p == Callable.class;
                        Object arg = times > 1 && task ? args.get(i) + "#" + (t + 1) : args.get(i);
                        values[i] = "$target".equals(arg) ? target : argument(p, method.getGenericParameterTypes()[i], arg, step.get("value"));
                    }
                    results.add(method.invoke(target, values));
                    lastArgs = values;
                }
            }
            List<Object> shown = new ArrayList<>();
            for (Object r : results) {
                shown.add(r instanceof Future ? ((Future<?>) r).get() : r);
            }
            Object one = shown.size() == 1 ? shown.get(0) : shown;
            // "nulls": true shows the null values of a returned map (fastjson leaves them out).
            String text = method.getReturnType() == void.class ? "done" : one instanceof QFilter ? one.toString()
                    : step.getBooleanValue("nulls") ? JSON.toJSONString(one, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue)
                    : JSON.toJSONString(one);
            // "filterOn": entity shows which of its rows a returned filter selects.
            if (one instanceof QFilter && step.getString("filterOn") != null) {
                text += " -> " + step.getString("filterOn") + " " + QueryServiceHelper.queryPrimaryKeys(step.getString("filterOn"),
                        new QFilter[] {(QFilter) one}, "id", -1);
            }
            // "then": [getter names] shows what the instance holds afterwards.
            JSONArray then = step.getJSONArray("then");
            for (int i = 0; then != null && i < then.size(); i++) {
                Object v = type.getMethod(then.getString(i)).invoke(target);
                text += "; " + then.getString(i) + " = " + (v instanceof DynamicObjectType ? describe((DynamicObjectType) v) : JSON.toJSONString(v));
            }
            text += step.getBooleanValue("showArgs") ? " | args " + JSON.toJSONString(entityArgs(lastArgs)) : "";
            text += step.containsKey("ctor") ? " | target " + JSON.toJSONString(target) : "";
            return text;
        } catch (InvocationTargetException e) {
            throw new StepFailure(e.getCause());
        } catch (ExecutionException e) {
            throw new StepFailure(e.getCause());
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A type as the host holds it: name, alias, route and its properties. */
    private static String describe(DynamicObjectType t) {
        List<String> props = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            props.add(p.getName());
        }
        return t.getClass().getSimpleName() + " " + t.getName() + " alias " + t.getAlias() + " route " + t.getDBRouteKey()
                + (t instanceof RefEntityType ? " name " + ((RefEntityType) t).getNameProperty() + " number "
                        + ((RefEntityType) t).getNumberProperty() : "") + " " + props;
    }

    private static Object factory(Class<?> type, JSONObject on) throws ReflectiveOperationException {
        JSONArray args = on.getJSONArray("args") == null ? new JSONArray() : on.getJSONArray("args");
        for (Method m : type.getMethods()) {
            if (m.getName().equals(on.getString("method")) && m.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = argument(m.getParameterTypes()[i], m.getGenericParameterTypes()[i], args.get(i), null);
                }
                return m.invoke(null, values);
            }
        }
        throw new IllegalArgumentException("no method " + on.getString("method") + "/" + args.size());
    }

    /** A new instance, or the singleton a class without a public constructor hands out by getInstance(). */
    private static Object instance(Class<?> type) throws ReflectiveOperationException {
        try {
            return type.getConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            return type.getMethod("getInstance").invoke(null);
        }
    }

    /** Bean setters by property name, the values cast to the setter's type. */
    static void setBeans(Object target, JSONObject settings) throws ReflectiveOperationException {
        for (String k : settings.keySet()) {
            String setter = "set" + Character.toUpperCase(k.charAt(0)) + k.substring(1);
            Method m = null;
            for (Method c : target.getClass().getMethods()) {
                if (c.getName().equals(setter) && c.getParameterCount() == 1) {
                    m = c;
                }
            }
            if (m == null) {
                throw new IllegalArgumentException(target.getClass().getName() + " has no " + setter);
            }
            m.invoke(target, new Object[] {TypeUtils.cast(settings.get(k), m.getGenericParameterTypes()[0], ParserConfig.getGlobalInstance())});
        }
    }

    private static List<String> simpleNames(Method m) {
        List<String> names = new ArrayList<>();
        for (Class<?> c : m.getParameterTypes()) {
            names.add(c.getSimpleName());
        }
        return names;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object argument(Class<?> type, Type generic, Object arg, Object value) {
        if (type == Runnable.class) {
            String label = String.valueOf(arg);
            return (Runnable) () -> task(label);
        }
        if (type == Callable.class) {
            String label = String.valueOf(arg);
            return (Callable<Object>) () -> {
                task(label);
                return value;
            };
        }
        if (type == RequestContext.class) {
            // {"userId": …} gives a context of its own; any other value the scenario's context.
            return arg instanceof JSONObject ? new RequestContext((JSONObject) arg) : arg == null ? null : RequestContext.get();
        }
        if (type.isEnum() && arg instanceof String) {
            return Enum.valueOf((Class<Enum>) type, (String) arg);
        }
        if (type == DBRoute.class && arg instanceof String) {
            return new DBRoute((String) arg);
        }
        if (arg instanceof JSONObject && ((JSONObject) arg).getString("from") != null) {
            // {"from": "class#method"} is what that public static method gives (a storage, a service),
            // {"from": "class#CONSTANT"} that public static field (a constant of a class or interface).
            String[] from = ((JSONObject) arg).getString("from").split("#");
            try {
                Class<?> c = Class.forName(from[0]);
                try {
                    return c.getMethod(from[1]).invoke(null);
                } catch (NoSuchMethodException e) {
                    return c.getField(from[1]).get(null);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (IDataEntityType.class.isAssignableFrom(type) && arg instanceof String) {
            // "ref:<entity>" is the empty reference type the host hands a reference property before it fills it.
            String name = (String) arg;
            return name.startsWith("ref:") ? new RefEntityType(name.substring(4)) : EntityMetadataCache.getDataEntityType(name);
        }
        if (type == QueryEntity.class && arg instanceof String) {
            return Designs.queryEntity((String) arg);
        }
        if (arg instanceof JSONArray && (type == QFilter[].class || generic.getTypeName().equals("java.util.List<kd.bos.orm.query.QFilter>"))) {
            // [[property, compare, value], …] are those filters.
            List<QFilter> filters = new ArrayList<>();
            for (Object f : (JSONArray) arg) {
                filters.add(new QFilter(((JSONArray) f).getString(0), ((JSONArray) f).getString(1), ((JSONArray) f).get(2)));
            }
            return type == QFilter[].class ? filters.toArray(new QFilter[0]) : filters;
        }
        if (type == DynamicObject[].class && arg instanceof JSONArray) {
            // [{"entity", "id"}, …] are those stored rows.
            JSONArray rows = (JSONArray) arg;
            DynamicObject[] objects = new DynamicObject[rows.size()];
            for (int i = 0; i < objects.length; i++) {
                objects[i] = DataStore.find(rows.getJSONObject(i).getString("entity"), rows.getJSONObject(i).get("id"));
            }
            return objects;
        }
        if (type == EntityMetadata.class && arg instanceof String) {
            return MetadataDao.readMeta((String) arg, MetaCategory.Entity);
        }
        if (type == IFormView.class && FormView.page(String.valueOf(arg)) != null) {
            // The page of that id still open from an earlier form step.
            return FormView.page(String.valueOf(arg));
        }
        if (type == IFormView.class) {
            // A view of its own, journaling what it shows.
            FormView view = new FormView();
            FormShowParameter p = new FormShowParameter();
            p.setFormId(String.valueOf(arg));
            view.initialize(p, null, null);
            return view;
        }
        if (type == kd.bos.entity.botp.ConvertRuleElement.class && arg instanceof JSONObject) {
            // A conversion rule as the convert step's "rule" gives it.
            return ConvertSteps.rule((JSONObject) arg);
        }
        if (Map.class.isAssignableFrom(type) && arg instanceof JSONObject && entityMap(generic)) {
            // {"<id>": {"entity": …, "id": …}}: data entities by their Long id.
            Map<Long, DynamicObject> map = new java.util.LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) arg).entrySet()) {
                map.put(Long.valueOf(e.getKey()), (DynamicObject) argument(DynamicObject.class, DynamicObject.class, e.getValue(), null));
            }
            return map;
        }
        if (type == DynamicObject.class || type == DynamicObject[].class || entityList(generic)) {
            // {"entity": …, "id": …} is the stored data entity, {"entity": …, "data": {…}} a new one; an array gives several.
            List<DynamicObject> list = new ArrayList<>();
            for (Object a : arg instanceof JSONArray ? (JSONArray) arg : java.util.Collections.singletonList(arg)) {
                JSONObject ref = (JSONObject) a;
                list.add(ref == null ? null : ref.containsKey("data") ? DataStore.build(ref.getString("entity"), ref.getJSONObject("data"))
                        : BusinessDataServiceHelper.loadSingle(ref.get("id"), ref.getString("entity")));
            }
            return type == DynamicObject.class ? list.get(0) : type == DynamicObject[].class ? list.toArray(new DynamicObject[0]) : list;
        }
        if ((type == DynamicObject.class || type == Object.class) && arg instanceof JSONObject && ((JSONObject) arg).containsKey("entity")) {
            // {"entity": name, "id": pk} is that stored row, its references loaded.
            return DataStore.find(((JSONObject) arg).getString("entity"), ((JSONObject) arg).get("id"));
        }
        if (arg instanceof JSONObject && !type.isInterface()) {
            // An object becomes the parameter's bean as the parser builds it from the client's JSON;
            // a date given as "today", "today+N" or "today-N" is that day, as in data.
            return JSON.parseObject(JSON.toJSONString(arg, (ValueFilter) (o, k, v) ->
                    v instanceof String && ((String) v).matches("today([+-]\\d+)?") ? DataStore.asDate(v).getTime() : v), generic);
        }
        return TypeUtils.cast(arg, generic, ParserConfig.getGlobalInstance());
    }

    /** "ctor": [args] builds the target with the public constructor of as many parameters. */
    private static Object construct(Class<?> type, JSONArray args) throws ReflectiveOperationException {
        for (java.lang.reflect.Constructor<?> c : type.getConstructors()) {
            if (c.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = argument(c.getParameterTypes()[i], c.getGenericParameterTypes()[i], args.get(i), null);
                }
                return c.newInstance(values);
            }
        }
        throw new IllegalArgumentException("no constructor " + type.getSimpleName() + "/" + args.size());
    }

    /** "showArgs": the data entities the call was given, as they are after it (non-empty values). */
    private static List<Object> entityArgs(Object[] values) {
        List<Object> shown = new ArrayList<>();
        for (Object v : values) {
            if (v instanceof DynamicObject) {
                shown.add(ConvertSteps.compact((DynamicObject) v));
            } else if (v instanceof DynamicObject[] || v instanceof List) {
                List<Object> rows = new ArrayList<>();
                for (Object o : v instanceof List ? (List<?>) v : java.util.Arrays.asList((Object[]) v)) {
                    rows.add(o instanceof DynamicObject ? ConvertSteps.compact((DynamicObject) o) : o);
                }
                shown.add(rows);
            }
        }
        return shown;
    }

    private static boolean entityMap(Type generic) {
        return generic instanceof java.lang.reflect.ParameterizedType
                && ((java.lang.reflect.ParameterizedType) generic).getActualTypeArguments().length == 2
                && ((java.lang.reflect.ParameterizedType) generic).getActualTypeArguments()[1] == DynamicObject.class;
    }

    private static boolean entityList(Type generic) {
        return generic instanceof java.lang.reflect.ParameterizedType
                && ((java.lang.reflect.ParameterizedType) generic).getActualTypeArguments()[0] == DynamicObject.class;
    }

    private static void task(String label) {
        String base = label.split("#")[0];
        AtomicInteger count = RUNNING.computeIfAbsent(base, k -> new AtomicInteger());
        int running = count.incrementAndGet();
        Journal.add("task", label + " started on " + Thread.currentThread().getName() + " for user "
                + RequestContext.get().getUserId() + ", running " + running + " of " + base);
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            count.decrementAndGet();
        }
    }

    /** Carries the exception a step's job threw. */
    private static final class StepFailure extends RuntimeException {
        StepFailure(Throwable cause) {
            super(cause);
        }
    }
}
