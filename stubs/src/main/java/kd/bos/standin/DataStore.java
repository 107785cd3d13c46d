// Stand-in for the host platform: the in-memory data store (types, rows per entity, filters, selects) and the H2 database behind DB.
package kd.bos.standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntryType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    public static final long FIRST_ID = 1_000_000L;
    private static final String URL = "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1";
    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> ROWS = new HashMap<>();
    private static final AtomicLong SEQ = new AtomicLong(FIRST_ID);
    private static final int REF_DEPTH = 3;
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    private static final Pattern LONG = Pattern.compile("-?\\d{1,18}");

    private DataStore() {
    }

    // ---------------------------------------------------------------- scenario

    public static synchronized void reset() {
        TYPES.clear();
        ROWS.clear();
        SEQ.set(FIRST_ID);
        try (Connection c = openConnection(); Statement s = c.createStatement()) {
            s.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the scenario's "entities" (types), "data" (rows; refs by id or inline object) and runs its "sql". */
    public static synchronized void load(JSONObject scenario) {
        JSONObject entities = scenario.getJSONObject("entities");
        if (entities != null) {
            for (String name : entities.keySet()) {
                defineType(name, entities.getJSONObject(name));
            }
        }
        JSONObject data = scenario.getJSONObject("data");
        if (data != null) {
            for (String name : data.keySet()) {
                if (type(name) == null) {
                    inferType(name, data.getJSONArray(name));
                }
            }
        }
        for (MainEntityType t : new ArrayList<>(TYPES.values())) {
            addRefTypes(t);
        }
        if (data != null) {
            for (String name : data.keySet()) {
                JSONArray rows = data.getJSONArray(name);
                for (int i = 0; i < rows.size(); i++) {
                    putStored(fromJson(type(name), rows.getJSONObject(i), null));
                }
            }
        }
        JSONArray sql = scenario.getJSONArray("sql");
        if (sql != null) {
            try (Connection c = openConnection(); Statement s = c.createStatement()) {
                for (int i = 0; i < sql.size(); i++) {
                    s.execute(sql.getString(i));
                }
            } catch (SQLException e) {
                throw new IllegalArgumentException("scenario sql failed: " + e.getMessage(), e);
            }
        }
    }

    public static Connection openConnection() throws SQLException {
        return DriverManager.getConnection(URL, "sa", "");
    }

    public static long nextId() {
        return SEQ.getAndIncrement();
    }

    // ---------------------------------------------------------------- types

    public static synchronized MainEntityType type(String name) {
        return name == null ? null : TYPES.get(name.toLowerCase());
    }

    public static boolean hasType(String name) {
        return type(name) != null;
    }

    /** decl: {"fields": {name: word}, "entries": {name: decl}, "mainOrg": field, "dbRoute": key (default "sys"), "basedata": true,
     *  "bill": true, "permission": {"dimension": "DIM_ORG", "field": org field}, "appId": app, "alias": table, "displayName",
     *  "billNo": the bill-number field (a bill type)}. */
    public static synchronized MainEntityType defineType(String name, JSONObject decl) {
        MainEntityType t = decl != null && decl.getBooleanValue("basedata") ? new BasedataEntityType(name)
                : decl != null && (decl.getBooleanValue("bill") || decl.getString("billNo") != null) ? new BillEntityType(name) : new MainEntityType(name);
        if (t instanceof BillEntityType && decl.getString("billNo") != null) ((BillEntityType) t).setBillNo(decl.getString("billNo"));
        build(t, decl == null ? new JSONObject() : decl, true);
        if (t instanceof BillEntityType && decl.getString("billNo") != null) ((BillEntityType) t).setBillNo(decl.getString("billNo"));
        JSONObject perm = decl == null ? null : decl.getJSONObject("permission");
        if (perm != null) t.setPermissionControlType(new PermissionControlType(perm.getString("dimension"), perm.getString("field")));
        t.setAlias(decl == null ? null : decl.getString("alias"));
        t.setMainOrg(decl == null ? null : decl.getString("mainOrg"));
        t.setDisplayName(decl == null ? null : decl.getString("displayName"));
        t.setAppId(decl == null ? null : decl.getString("appId"));
        t.setDBRouteKey(decl == null || decl.getString("dbRoute") == null ? "sys" : decl.getString("dbRoute"));
        if (decl != null) {
            declare(t, decl);
        }
        return register(t);
    }

    /** Makes a type known (an entity or query entity type). */
    public static synchronized MainEntityType register(MainEntityType t) {
        TYPES.put(t.getName().toLowerCase(), t);
        ROWS.computeIfAbsent(t.getName().toLowerCase(), k -> new LinkedHashMap<>());
        return t;
    }

    /** Storage settings of a type: "alias" (table), "columns" {field: column}, "encrypted" [fields], "tableGroups" {field: group}, "refIdProps": true (each reference's <name>_id is a property of its own). */
    private static void declare(MainEntityType t, JSONObject decl) {
        t.setAlias(decl.getString("alias"));
        JSONObject columns = decl.getJSONObject("columns");
        if (columns != null) columns.forEach((f, c) -> t.getProperty(f).setAlias((String) c));
        JSONObject groups = decl.getJSONObject("tableGroups");
        if (groups != null) groups.forEach((f, g) -> t.getProperty(f).setTableGroup((String) g));
        JSONArray encrypted = decl.getJSONArray("encrypted");
        for (int i = 0; encrypted != null && i < encrypted.size(); i++) {
            ((DynamicSimpleProperty) t.getProperty(encrypted.getString(i))).setEncrypt(true);
        }
        if (decl.getBooleanValue("refIdProps")) {
            for (IDataEntityProperty p : new ArrayList<>(t.getProperties())) {
                if (p instanceof DynamicComplexProperty) t.registerProperty(new RefIdProp((DynamicComplexProperty) p));
            }
        }
    }

    private static void build(DynamicObjectType t, JSONObject decl, boolean main) {
        LongProp id = new LongProp();
        id.setName("id");
        t.registerProperty(id);
        if (!main) {
            t.registerProperty(new FieldProp("seq", Integer.class, 0));
        }
        JSONObject fields = decl.getJSONObject("fields");
        if (fields != null) {
            for (String f : fields.keySet()) {
                t.registerProperty(createProp(f, fields.getString(f)));
            }
        }
        JSONObject entries = decl.getJSONObject("entries");
        if (entries != null) {
            for (String e : entries.keySet()) {
                EntryType et = e.endsWith("_lk") ? new LinkEntryType(e) : main ? new EntryType(e) : new SubEntryType(e);
                et.setParent(t);
                build(et, entries.getJSONObject(e), false);
                EntryProp ep = main ? new EntryProp() : new SubEntryProp();
                ep.setName(e);
                ep.setItemType(et);
                t.registerProperty(ep);
                // An entry's "displayName" is the name both its type and its property show.
                String shown = entries.getJSONObject(e).getString("displayName");
                if (shown != null) {
                    et.setDisplayName(new LocaleString(shown));
                    ep.setDisplayName(new LocaleString(shown));
                }
            }
        }
        // "names": {field or entry: the name shown to the user}
        JSONObject names = decl.getJSONObject("names");
        for (String n : names == null ? Collections.<String>emptySet() : names.keySet()) {
            ((DynamicProperty) t.getProperty(n)).setDisplayName(new LocaleString(names.getString(n)));
        }
    }

    private static DynamicProperty createProp(String name, String word) {
        String w = word == null ? "text" : word.trim();
        String lw = w.toLowerCase();
        DynamicProperty p;
        if (lw.equals("text")) {
            p = new TextProp();
        } else if (lw.startsWith("text=")) {
            // A text field with a default value (as a combo field's metadata gives it).
            p = new TextProp();
            p.setDefaultValue(w.substring(5));
        } else if (lw.equals("localetext")) {
            p = new LocaleProp(name);
        } else if (lw.equals("long")) {
            p = new LongProp();
        } else if (lw.equals("int") || lw.equals("integer")) {
            p = new FieldProp(name, Integer.class, 0);
        } else if (lw.equals("decimal")) {
            p = new FieldProp(name, BigDecimal.class, BigDecimal.ZERO);
        } else if (lw.equals("boolean")) {
            p = new FieldProp(name, Boolean.class, Boolean.FALSE);
        } else if (lw.equals("date")) {
            p = new FieldProp(name, Date.class, null);
        } else if (lw.startsWith("ref:")) {
            BasedataProp b = new BasedataProp();
            b.setBaseEntityId(w.substring(4));
            p = b;
        } else if (lw.startsWith("prop:")) {
            String[] parts = w.split(":");
            try {
                p = (DynamicProperty) Class.forName(parts[1]).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("field " + name + ": cannot create " + parts[1], e);
            }
            if (p instanceof DynamicComplexProperty && parts.length > 2) {
                ((DynamicComplexProperty) p).setBaseEntityId(parts[2]);
            } else if (p.getPropertyType() == Object.class) {
                p.setPropertyType(String.class);
            }
            // "prop:<class>:<entity>:<name>=<value>;…" also sets the property's own settings.
            for (int i = 0; parts.length > 3 && i < parts[3].split(";").length; i++) {
                String[] kv = parts[3].split(";")[i].split("=", 2);
                try {
                    Launcher.setBeans(p, new JSONObject().fluentPut(kv[0], kv[1]));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("field " + name + ": cannot set " + kv[0], e);
                }
            }
        } else {
            throw new IllegalArgumentException("field " + name + ": unknown type " + word);
        }
        p.setName(name);
        return p;
    }

    /** A multi-language field: it holds a LocaleString, one text per language. */
    private static final class LocaleProp extends FieldProp implements ILocaleProperty {
        LocaleProp(String name) {
            super(name, LocaleString.class, null);
        }
    }

    private static void inferType(String name, JSONArray rows) {
        defineType(name, inferDecl(rows));
    }

    private static JSONObject inferDecl(JSONArray rows) {
        JSONObject fields = new JSONObject(true);
        JSONObject entries = new JSONObject(true);
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONObject r = rows.getJSONObject(i);
            for (String k : r.keySet()) {
                Object v = r.get(k);
                if (k.equalsIgnoreCase("id") || v == null || fields.containsKey(k) || entries.containsKey(k)) {
                    continue;
                }
                if (v instanceof JSONArray) {
                    entries.put(k, inferDecl((JSONArray) v));
                } else {
                    fields.put(k, v instanceof Boolean ? "boolean" : v instanceof Integer || v instanceof Long ? "long"
                            : v instanceof Number ? "decimal" : v instanceof JSONObject ? "localetext" : "text");
                }
            }
        }
        return new JSONObject().fluentPut("fields", fields).fluentPut("entries", entries);
    }

    private static void addRefTypes(DynamicObjectType t) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicComplexProperty) {
                String base = ((DynamicComplexProperty) p).getBaseEntityId();
                if (base != null && type(base) == null) {
                    defineType(base, new JSONObject().fluentPut("fields",
                            new JSONObject().fluentPut("number", "text").fluentPut("name", "text")));
                }
            } else if (p instanceof DynamicCollectionProperty) {
                addRefTypes(((DynamicCollectionProperty) p).getItemType());
            }
        }
    }

    // ---------------------------------------------------------------- rows

    private static LinkedHashMap<Object, DynamicObject> rowsOf(String entity) {
        return ROWS.computeIfAbsent(entity.toLowerCase(), k -> new LinkedHashMap<>());
    }

    private static DynamicObject stored(String entity, Object id) {
        if (entity == null || id == null) {
            return null;
        }
        LinkedHashMap<Object, DynamicObject> rows = ROWS.get(entity.toLowerCase());
        return rows == null ? null : rows.get(key(id));
    }

    /** A new, unsaved data entity of the type with the given values (references by id). */
    public static synchronized DynamicObject build(String entity, JSONObject values) {
        DynamicObject o = fromJson(requireType(entity), values, null);
        loadReferences(o);
        return o;
    }

    private static DynamicObject fromJson(DynamicObjectType t, JSONObject j, Object parent) {
        DynamicObject o = new DynamicObject(t);
        o.setParent(parent);
        for (String k : j.keySet()) {
            Object v = j.get(k);
            DynamicProperty p = t.getProperty(k);
            if (p == null && k.toLowerCase().endsWith("_id")
                    && t.getProperty(k.substring(0, k.length() - 3)) instanceof DynamicComplexProperty) {
                o.setRefId(t.getProperty(k.substring(0, k.length() - 3)), v);
            } else if (p == null) {
                throw new IllegalArgumentException("data: " + t.getName() + " has no field " + k);
            } else if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection c = (DynamicObjectCollection) o.get(p);
                JSONArray arr = (JSONArray) v;
                for (int i = 0; arr != null && i < arr.size(); i++) {
                    DynamicObject row = fromJson(((DynamicCollectionProperty) p).getItemType(), arr.getJSONObject(i), o);
                    if (row.containsProperty("seq") && row.getInt("seq") == 0) {
                        row.set("seq", i + 1);
                    }
                    c.add(row);
                }
            } else if (p instanceof DynamicComplexProperty) {
                String base = ((DynamicComplexProperty) p).getBaseEntityId();
                if (v instanceof JSONObject) {
                    JSONObject jo = (JSONObject) v;
                    if (jo.get("id") == null) {
                        jo = new JSONObject(jo).fluentPut("id", nextId());
                    }
                    if (stored(base, jo.get("id")) == null || jo.size() > 1) {
                        putStored(fromJson(type(base), jo, null));
                    }
                    v = jo.get("id");
                }
                o.setRefId(p, v);
            } else if (v instanceof JSONObject && p.getPropertyType() == LocaleString.class) {
                LocaleString ls = new LocaleString();
                for (String lang : ((JSONObject) v).keySet()) {
                    ls.put(lang, ((JSONObject) v).getString(lang));
                }
                o.set(p, ls);
            } else {
                o.set(p, v);
            }
        }
        o.getDataEntityState().setFromDatabase(true);
        return o;
    }

    private static void putStored(DynamicObject o) {
        LinkedHashMap<Object, DynamicObject> rows = rowsOf(o.getDataEntityType().getName());
        assignIds(o, rows);
        rows.put(key(o.getPkValue()), o);
    }

    private static void assignIds(DynamicObject o, Map<Object, DynamicObject> existing) {
        if (o.containsProperty("id")) {
            Object id = key(o.getPkValue());
            if (id == null || Long.valueOf(0L).equals(id)) {
                long n = nextId();
                while (existing != null && existing.containsKey(n)) {
                    n = nextId();
                }
                o.set("id", n);
            }
        }
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) o.get((DynamicProperty) p);
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    assignIds(row, null);
                    if (row.containsProperty("seq") && row.getInt("seq") == 0) {
                        row.set("seq", i + 1);
                    }
                }
            }
        }
    }

    /**
     * Deep copy. toStore: references kept as ids only; otherwise references resolved from the store, one instance for
     * each referenced row within a load (refs), as the host's loading gives.
     */
    private static DynamicObject copy(DynamicObject src, Object parent, int depth, boolean toStore, Map<String, DynamicObject> refs) {
        DynamicObject o = new DynamicObject(src.getDataEntityType());
        o.setParent(parent);
        for (IDataEntityProperty ip : src.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection to = (DynamicObjectCollection) o.get(p);
                for (DynamicObject row : (DynamicObjectCollection) src.get(p)) {
                    to.add(copy(row, o, depth, toStore, refs));
                }
            } else if (p instanceof DynamicComplexProperty) {
                Object id = refId(src, p);
                DynamicObject target = toStore || depth >= REF_DEPTH ? null
                        : stored(((DynamicComplexProperty) p).getBaseEntityId(), id);
                if (target != null) {
                    String ref = target.getDataEntityType().getName() + "#" + id;
                    if (!refs.containsKey(ref)) {
                        refs.put(ref, copy(target, null, depth + 1, false, refs));
                    }
                    o.set(p, refs.get(ref));
                } else if (!toStore && depth >= REF_DEPTH && src.get(p) instanceof DynamicObject) {
                    o.set(p, src.get(p));
                } else {
                    o.setRefId(p, id);
                }
            } else {
                Object v = src.get(p);
                if (v instanceof LocaleString) {
                    LocaleString ls = new LocaleString();
                    ls.putAll((LocaleString) v);
                    v = ls;
                } else if (v instanceof Date) {
                    v = new Date(((Date) v).getTime());
                }
                o.set(p, v);
            }
        }
        o.getDataEntityState().setFromDatabase(true);
        return o;
    }

    private static Object refId(DynamicObject o, DynamicProperty p) {
        Object id = key(o.getRefId(p));
        return Long.valueOf(0L).equals(id) ? null : id;
    }

    /** A copy of the stored row, its references resolved; null when absent. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject s = stored(entity, pk);
        return s == null ? null : copy(s, null, 0, false, new HashMap<>());
    }

    /** Copies of the stored rows of entity passing all filters (null filters skipped), ordered. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        List<Object[]> keys = new ArrayList<>();
        Map<String, DynamicObject> refs = new HashMap<>();
        for (DynamicObject s : rowsOf(requireType(entity).getName()).values()) {
            if (passes(s, filters, Collections.emptyMap())) {
                out.add(copy(s, null, 0, false, refs));
                keys.add(orderKeys(s, orderBy, Collections.emptyMap()));
            }
        }
        return sort(out, keys, orderBy);
    }

    public static synchronized DynamicObject newObject(String entity) {
        return new DynamicObject(requireType(entity));
    }

    /** A copy of the referenced row for a reference property's id; null when absent. */
    public static DynamicObject loadRef(String entity, Object id) {
        return find(entity, id);
    }

    /** Fills reference properties that hold only an id with the stored row (also in entry rows). */
    public static synchronized void loadReferences(DynamicObject o) {
        for (IDataEntityProperty ip : o.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p instanceof DynamicComplexProperty && o.get(p) == null && refId(o, p) != null) {
                o.set(p, refId(o, p));
            } else if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : (DynamicObjectCollection) o.get(p)) {
                    loadReferences(row);
                }
            }
        }
    }

    /** Stores a copy (new ids are set on the given object too); undone if the current transaction rolls back. */
    public static synchronized void save(DynamicObject o) {
        MainEntityType t = requireType(o.getDataEntityType().getName());
        LinkedHashMap<Object, DynamicObject> rows = rowsOf(t.getName());
        assignIds(o, rows);
        Object k = key(o.getPkValue());
        DynamicObject prev = rows.put(k, copy(o, null, 0, true, null));
        o.getDataEntityState().setFromDatabase(true);
        TX.written(t.getDBRouteKey(), () -> restore(rows, k, prev));
    }

    public static synchronized int delete(String entity, Collection<?> pks) {
        MainEntityType t = requireType(entity);
        LinkedHashMap<Object, DynamicObject> rows = rowsOf(t.getName());
        int n = 0;
        for (Object pk : pks) {
            Object k = key(pk);
            DynamicObject prev = rows.remove(k);
            if (prev != null) {
                n++;
                TX.written(t.getDBRouteKey(), () -> restore(rows, k, prev));
            }
        }
        return n;
    }

    private static synchronized void restore(Map<Object, DynamicObject> rows, Object k, DynamicObject prev) {
        if (prev == null) {
            rows.remove(k);
        } else {
            rows.put(k, prev);
        }
    }

    private static MainEntityType requireType(String entity) {
        MainEntityType t = type(entity);
        if (t == null) {
            throw new IllegalArgumentException("Entity type not known: " + entity);
        }
        return t;
    }

    // ---------------------------------------------------------------- query

    /** Rows of a query: names are the select aliases (or the paths); an entry field gives a row per entry row. */
    public static synchronized RowSet queryRows(String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType t = requireType(entity);
        List<String[]> sel = parseSelect(select);
        LinkedHashMap<String, DynamicCollectionProperty> entries = new LinkedHashMap<>();
        Map<String, String> parentOf = new HashMap<>();
        for (String[] s : sel) {
            collectEntries(t, s[0], entries, parentOf);
        }
        List<DynamicCollectionProperty> order = new ArrayList<>(entries.values());
        List<Object[]> rows = new ArrayList<>();
        List<Object[]> keys = new ArrayList<>();
        for (DynamicObject root : rowsOf(t.getName()).values()) {
            List<Map<String, DynamicObject>> contexts = new ArrayList<>();
            expand(root, order, parentOf, 0, new HashMap<>(), contexts);
            for (Map<String, DynamicObject> bound : contexts) {
                if (!passes(root, filters, bound)) {
                    continue;
                }
                Object[] row = new Object[sel.size()];
                for (int i = 0; i < row.length; i++) {
                    List<Object> vs = resolve(root, sel.get(i)[0], bound);
                    row[i] = vs.isEmpty() ? null : vs.get(0);
                }
                rows.add(row);
                keys.add(orderKeys(root, orderBy, bound));
            }
        }
        rows = sort(rows, keys, orderBy);
        if (top > 0 && rows.size() > top) {
            rows = new ArrayList<>(rows.subList(0, top));
        }
        String[] names = new String[sel.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = sel.get(i)[1];
        }
        return new RowSet(names, rows);
    }

    /** The same rows as plain DynamicObjects whose property names are the selected names. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        RowSet rs = queryRows(entity, select, filters, orderBy, top);
        DynamicObjectType rt = new DynamicObjectType(entity);
        String[] names = rs.getFieldNames();
        int[] at = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            at[i] = rt.getProperty(names[i]) != null ? -1 : rt.registerProperty(new DynamicSimpleProperty(names[i], Object.class, null)).getOrdinal();
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rt, null);
        for (Object[] r : rs.rows()) {
            DynamicObject o = new DynamicObject(rt);
            for (int i = 0; i < r.length; i++) {
                if (at[i] >= 0) {
                    o.set(at[i], r[i]);
                }
            }
            out.add(o);
        }
        return out;
    }

    private static List<String[]> parseSelect(String select) {
        List<String[]> out = new ArrayList<>();
        for (String item : (select == null || select.trim().isEmpty() ? "id" : select).split(",")) {
            String[] w = item.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            String alias = w.length >= 3 && w[w.length - 2].equalsIgnoreCase("as") ? w[w.length - 1]
                    : w.length == 2 ? w[1] : w[0];
            out.add(new String[] {w[0], alias});
        }
        return out;
    }

    private static void collectEntries(DynamicObjectType t, String path, Map<String, DynamicCollectionProperty> entries,
            Map<String, String> parentOf) {
        String owner = null;
        for (String seg : path.split("\\.")) {
            DynamicProperty p = t.getProperty(seg);
            List<DynamicCollectionProperty> chain = p == null ? entryChain(t, seg)
                    : p instanceof DynamicCollectionProperty ? Collections.singletonList((DynamicCollectionProperty) p) : null;
            if (chain != null) {
                for (DynamicCollectionProperty c : chain) {
                    String k = c.getName().toLowerCase();
                    entries.putIfAbsent(k, c);
                    if (owner != null) {
                        parentOf.putIfAbsent(k, owner);
                    }
                    owner = k;
                    t = c.getItemType();
                }
            } else {
                return;
            }
        }
    }

    private static List<DynamicCollectionProperty> entryChain(DynamicObjectType t, String name) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicCollectionProperty c = (DynamicCollectionProperty) p;
                if (c.getName().equalsIgnoreCase(name)) {
                    return Collections.singletonList(c);
                }
                List<DynamicCollectionProperty> deeper = entryChain(c.getItemType(), name);
                if (deeper != null) {
                    List<DynamicCollectionProperty> out = new ArrayList<>();
                    out.add(c);
                    out.addAll(deeper);
                    return out;
                }
            }
        }
        return null;
    }

    private static void expand(DynamicObject root, List<DynamicCollectionProperty> order, Map<String, String> parentOf, int i,
            Map<String, DynamicObject> bound, List<Map<String, DynamicObject>> out) {
        if (i == order.size()) {
            out.add(new HashMap<>(bound));
            return;
        }
        DynamicCollectionProperty e = order.get(i);
        String k = e.getName().toLowerCase();
        String par = parentOf.get(k);
        DynamicObject owner = par == null ? root : bound.get(par);
        List<DynamicObject> rows = owner == null ? Collections.emptyList() : (DynamicObjectCollection) owner.get(e);
        if (rows.isEmpty()) {
            bound.put(k, null);
            expand(root, order, parentOf, i + 1, bound, out);
        }
        for (DynamicObject r : rows) {
            bound.put(k, r);
            expand(root, order, parentOf, i + 1, bound, out);
        }
        bound.remove(k);
    }

    // ---------------------------------------------------------------- filters

    private static boolean passes(DynamicObject root, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(root, f, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Evaluates a filter with its appended and/or filters (AND binds tighter than OR). */
    public static boolean test(DynamicObject root, QFilter f, Map<String, DynamicObject> bound) {
        boolean result = false;
        boolean group = cond(root, f, bound);
        for (Object[] c : f.getChain()) {
            boolean v = test(root, (QFilter) c[1], bound);
            if ("and".equals(c[0])) {
                group = group && v;
            } else {
                result = result || group;
                group = v;
            }
        }
        return result || group;
    }

    private static boolean cond(DynamicObject root, QFilter f, Map<String, DynamicObject> bound) {
        String cp = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
        if ("expr".equals(cp)) {
            String expr = f.getProperty().replaceAll("\\s+", "");
            if ("1=1".equals(expr) || "1!=1".equals(expr) || "1<>1".equals(expr)) {
                return "1=1".equals(expr);
            }
            throw new IllegalArgumentException("filter expression not supported: " + f.getProperty());
        }
        Object target = f.getValue();
        List<Object> vals = resolve(root, f.getProperty(), bound);
        for (Object v : vals) {
            switch (cp) {
                case "is null":
                    if (v == null) {
                        return true;
                    }
                    break;
                case "is not null":
                    if (v != null) {
                        return true;
                    }
                    break;
                case "=":
                    if (eq(v, target)) {
                        return true;
                    }
                    break;
                case "!=":
                case "<>":
                    if (v != null && !eq(v, target)) {
                        return true;
                    }
                    break;
                case ">":
                case ">=":
                case "<":
                case "<=":
                    if (v != null && target != null) {
                        int c = cmp(v, target);
                        if (cp.equals(">") ? c > 0 : cp.equals(">=") ? c >= 0 : cp.equals("<") ? c < 0 : c <= 0) {
                            return true;
                        }
                    }
                    break;
                case "in":
                case "not in":
                    boolean hit = false;
                    for (Object t : asList(target)) {
                        hit = hit || eq(v, t);
                    }
                    if (v != null && hit == cp.equals("in")) {
                        return true;
                    }
                    break;
                case "like":
                case "not like":
                    if (v != null && target != null && like(asString(v), String.valueOf(target)) == cp.equals("like")) {
                        return true;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("QFilter compare '" + f.getCP() + "' not supported here");
            }
        }
        return false;
    }

    private static final class RefOnly {
        final Object id;

        RefOnly(Object id) {
            this.id = id;
        }
    }

    /** Values at a dotted path; entries not bound give one value per row (none: one null); refs compare by id. */
    static List<Object> resolve(DynamicObject root, String path, Map<String, DynamicObject> bound) {
        if (path != null && NUMBER.matcher(path).matches() && root.getDataEntityType().getProperty(path) == null) {
            return Collections.singletonList(new BigDecimal(path));
        }
        String rootName = root.getDataEntityType().getName();
        if (path != null && rootName != null && path.startsWith(rootName + ".") && root.getDataEntityType().getProperty(rootName) == null) {
            // The entity's own number leads a path to its fields ("hr_edu.id" on hr_edu).
            path = path.substring(rootName.length() + 1);
        }
        String[] segs = path == null ? new String[0] : path.split("\\.");
        List<Object> cur = Collections.singletonList(root);
        for (int i = 0; i < segs.length; i++) {
            String s = segs[i];
            boolean last = i == segs.length - 1;
            List<Object> next = new ArrayList<>();
            for (Object o : cur) {
                if (o instanceof RefOnly) {
                    next.add("id".equalsIgnoreCase(s) ? o : null);
                    continue;
                }
                if (!(o instanceof DynamicObject)) {
                    next.add(null);
                    continue;
                }
                DynamicObject d = (DynamicObject) o;
                DynamicObjectType t = d.getDataEntityType();
                DynamicProperty p = t.getProperty(s);
                if (p == null) {
                    DynamicProperty ref = s.toLowerCase().endsWith("_id") ? t.getProperty(s.substring(0, s.length() - 3)) : null;
                    List<DynamicCollectionProperty> chain = entryChain(t, s);
                    if (ref instanceof DynamicComplexProperty) {
                        next.add(refId(d, ref));
                    } else if (chain != null) {
                        List<DynamicObject> rows = Collections.singletonList(d);
                        for (DynamicCollectionProperty c : chain) {
                            List<DynamicObject> deeper = new ArrayList<>();
                            for (DynamicObject r : rows) {
                                deeper.addAll(entryRows(r, c, bound));
                            }
                            rows = deeper;
                        }
                        for (DynamicObject r : rows) {
                            next.add(last ? (r == null ? null : r.getPkValue()) : r);
                        }
                    } else {
                        next.add(null);
                    }
                } else if (p instanceof DynamicCollectionProperty) {
                    for (DynamicObject r : entryRows(d, (DynamicCollectionProperty) p, bound)) {
                        next.add(last ? (r == null ? null : r.getPkValue()) : r);
                    }
                } else if (p instanceof DynamicComplexProperty) {
                    Object id = refId(d, p);
                    Object ref = d.get(p);
                    if (!(ref instanceof DynamicObject)) {
                        ref = stored(((DynamicComplexProperty) p).getBaseEntityId(), id);
                    }
                    next.add(last ? id : ref != null ? ref : id == null ? null : new RefOnly(id));
                } else {
                    Object v = d.get(p);
                    next.add(!last ? null : v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v);
                }
            }
            cur = next;
        }
        List<Object> out = new ArrayList<>(cur.size());
        for (Object o : cur) {
            out.add(o instanceof RefOnly ? ((RefOnly) o).id : o);
        }
        return out;
    }

    private static List<DynamicObject> entryRows(DynamicObject d, DynamicCollectionProperty c, Map<String, DynamicObject> bound) {
        if (d == null) {
            return Collections.singletonList(null);
        }
        String k = c.getName().toLowerCase();
        if (bound.containsKey(k)) {
            return Collections.singletonList(bound.get(k));
        }
        DynamicObjectCollection rows = (DynamicObjectCollection) d.get(c);
        return rows.isEmpty() ? Collections.singletonList(null) : rows;
    }

    private static Object[] orderKeys(DynamicObject root, String orderBy, Map<String, DynamicObject> bound) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return new Object[0];
        }
        String[] items = orderBy.split(",");
        Object[] keys = new Object[items.length];
        for (int i = 0; i < items.length; i++) {
            List<Object> vs = resolve(root, items[i].trim().split("\\s+")[0], bound);
            keys[i] = vs.isEmpty() ? null : vs.get(0);
        }
        return keys;
    }

    private static <T> List<T> sort(List<T> rows, List<Object[]> keys, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return rows;
        }
        String[] items = orderBy.split(",");
        Integer[] idx = new Integer[rows.size()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = i;
        }
        Comparator<Integer> c = (a, b) -> {
            for (int i = 0; i < items.length; i++) {
                Object x = keys.get(a)[i];
                Object y = keys.get(b)[i];
                int r = x == null ? (y == null ? 0 : -1) : y == null ? 1 : cmp(x, y);
                if (items[i].trim().toLowerCase().endsWith(" desc")) {
                    r = -r;
                }
                if (r != 0) {
                    return r;
                }
            }
            return 0;
        };
        Arrays.sort(idx, c);
        List<T> out = new ArrayList<>(rows.size());
        for (Integer i : idx) {
            out.add(rows.get(i));
        }
        return out;
    }

    // ---------------------------------------------------------------- values

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if ("true".equals(v) || "false".equals(v)) {
            return "true".equals(v) ? "1" : "0";
        }
        return v;
    }

    private static boolean numeric(Object v) {
        return v instanceof Number || v instanceof String && NUMBER.matcher(((String) v).trim()).matches();
    }

    private static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (numeric(a) && numeric(b)) {
            return asDecimal(a).compareTo(asDecimal(b)) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = asDate(a);
            Date y = asDate(b);
            return x != null && y != null && x.getTime() == y.getTime();
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private static int cmp(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (numeric(a) && numeric(b)) {
            return asDecimal(a).compareTo(asDecimal(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return asDate(a).compareTo(asDate(b));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean like(String v, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(v).matches();
    }

    private static List<Object> asList(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
            return out;
        }
        return Collections.singletonList(v);
    }

    /** Store key of an id: whole numbers (also numeric text) as Long, other text as is. */
    public static Object key(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            BigDecimal d = asDecimal(v);
            return d.stripTrailingZeros().scale() <= 0 ? (Object) d.longValue() : d;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return LONG.matcher(s).matches() ? (Object) Long.parseLong(s) : s.isEmpty() ? null : s;
        }
        return v;
    }

    public static boolean sameKey(Object a, Object b) {
        return Objects.equals(key(a), key(b));
    }

    /** Converts a value to a property's type where it can; leaves it as is otherwise. */
    public static Object convert(Object v, Class<?> t) {
        if (v == null || t == null || t == Object.class || t.isInstance(v)) {
            return v;
        }
        try {
            if (t == Long.class) {
                return v instanceof String && !LONG.matcher(((String) v).trim()).matches() ? v : asLong(v);
            }
            if (t == Integer.class) {
                Long l = asLong(v);
                return l == null ? null : l.intValue();
            }
            if (t == BigDecimal.class) {
                return asDecimal(v);
            }
            if (t == Boolean.class) {
                return asBoolean(v);
            }
            if (t == String.class) {
                return asString(v);
            }
            if (t == Date.class) {
                return asDate(v);
            }
            if (t == LocaleString.class) {
                return new LocaleString(String.valueOf(v));
            }
        } catch (RuntimeException e) {
            return v;
        }
        return v;
    }

    public static String asString(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return asString(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public static Long asLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return asLong(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        return LONG.matcher(s).matches() ? Long.parseLong(s) : new BigDecimal(s).longValue();
    }

    public static boolean asBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public static BigDecimal asDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Date asDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.matches("today([+-]\\d+)?")) {
            // "today", "today+3", "today-85": the start of the day that many days from today.
            long days = s.length() > 5 ? Long.parseLong(s.substring(5)) : 0L;
            return Date.from(java.time.LocalDate.now().plusDays(days).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant());
        }
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                return fmt.parse(s);
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }
}
