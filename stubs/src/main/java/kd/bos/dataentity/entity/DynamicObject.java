// Stand-in for the host platform: a data entity over a DynamicObjectType; get/set by name or index, refs hold the referenced object and give its id as <name>_id, dotted names navigate.
package kd.bos.dataentity.entity;

import kd.bos.standin.RefIdProp;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;
import com.fasterxml.jackson.annotation.JsonValue;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.TextProp;
import kd.bos.standin.DataStore;

public class DynamicObject extends DataEntityBase implements JSONAware {
    private DynamicObjectType type;
    private final List<Object> values = new ArrayList<>();
    private final Map<String, Object> refIds = new HashMap<>();
    private Object parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicProperty && !(p instanceof DynamicCollectionProperty)) {
                slot(p.getOrdinal(), ((DynamicProperty) p).getDefaultValue(), true);
            }
        }
    }

    private Object slot(int ordinal, Object v, boolean write) {
        while (values.size() <= ordinal) {
            values.add(null);
        }
        if (write) {
            values.set(ordinal, v);
        }
        return values.get(ordinal);
    }

    /** A new object; the flag (whether the host fills defaults) makes no difference here. */
    public DynamicObject(DynamicObjectType type, boolean createDefaults) {
        this(type);
    }

    public void beginInit() {
    }

    public void endInit() {
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return pk == null ? null : get(pk);
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public Object get(IDataEntityProperty p) {
        return get((DynamicProperty) p);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty p) {
        return (DynamicObject) get((DynamicProperty) p);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty p) {
        return (DynamicObjectCollection) get((DynamicProperty) p);
    }

    /** The same values seen through a copy of this object's type (a clone that may hold more properties). */
    public DynamicObject withType(DynamicObjectType copy) {
        DynamicObject o = new DynamicObject(copy);
        o.values.clear();
        o.values.addAll(values);
        o.refIds.putAll(refIds);
        o.parent = parent;
        return o;
    }

    public Object get(DynamicProperty p) {
        if (p instanceof RefIdProp) {
            return getRefId(((RefIdProp) p).getRef());
        }
        Object v = slot(p.getOrdinal(), null, false);
        if (v == null && p instanceof DynamicCollectionProperty) {
            DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
            // Rows holding fbasedataid are a multi-select base-data field's.
            v = item.getProperty("fbasedataid") != null ? new MulBasedataDynamicObjectCollection(item, this)
                    : new DynamicObjectCollection(item, this);
            slot(p.getOrdinal(), v, true);
        }
        // The host's text field reads "" when it holds no value.
        return v == null && p instanceof TextProp ? "" : v;
    }

    public Object get(int index) {
        return get((DynamicProperty) type.getProperties().get(index));
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return get(p);
        }
        if (name != null) {
            DynamicProperty ref = refPropOf(name);
            if (ref != null) {
                return getRefId(ref);
            }
            int dot = name.indexOf('.');
            if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
                DynamicProperty head = type.getProperty(name.substring(0, dot));
                Object v = get(head);
                String rest = name.substring(dot + 1);
                if (v instanceof DynamicObject) {
                    return ((DynamicObject) v).get(rest);
                }
                if (v == null && head instanceof DynamicComplexProperty && "id".equalsIgnoreCase(rest)) {
                    return getRefId(head);
                }
                return null;
            }
        }
        throw new IllegalArgumentException("No property '" + name + "' on " + type.getName());
    }

    private DynamicProperty refPropOf(String name) {
        if (name.length() > 3 && name.toLowerCase().endsWith("_id")) {
            DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
            if (p instanceof DynamicComplexProperty) {
                return p;
            }
        }
        return null;
    }

    /** Id of the object a reference property points at (0 when none). */
    public Object getRefId(DynamicProperty p) {
        Object v = slot(p.getOrdinal(), null, false);
        Object id = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : refIds.get(p.getName().toLowerCase());
        return id == null ? Long.valueOf(0L) : id;
    }

    /** Sets only the id of a reference; the object is dropped unless it has that id. */
    public void setRefId(DynamicProperty p, Object id) {
        Object key = DataStore.key(id);
        Object v = slot(p.getOrdinal(), null, false);
        if (v instanceof DynamicObject && !DataStore.sameKey(((DynamicObject) v).getPkValue(), key)) {
            slot(p.getOrdinal(), null, true);
        }
        if (key == null) {
            refIds.remove(p.getName().toLowerCase());
        } else {
            refIds.put(p.getName().toLowerCase(), key);
        }
    }

    public void set(DynamicProperty p, Object v) {
        if (p instanceof RefIdProp) {
            setRefId(((RefIdProp) p).getRef(), v);
        } else if (p instanceof DynamicComplexProperty) {
            if (v == null || v instanceof DynamicObject) {
                refIds.remove(p.getName().toLowerCase());
                slot(p.getOrdinal(), v, true);
            } else {
                setRefId(p, v);
                slot(p.getOrdinal(), DataStore.loadRef(((DynamicComplexProperty) p).getBaseEntityId(), v), true);
            }
        } else if (p instanceof DynamicCollectionProperty) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).setParent(this);
            }
            slot(p.getOrdinal(), v, true);
        } else {
            slot(p.getOrdinal(), DataStore.convert(v, p.getPropertyType()), true);
        }
    }

    public void set(int index, Object v) {
        set((DynamicProperty) type.getProperties().get(index), v);
    }

    public void set(String name, Object v) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            set(p, v);
            return;
        }
        DynamicProperty ref = name == null ? null : refPropOf(name);
        if (ref != null) {
            setRefId(ref, v);
            return;
        }
        throw new IllegalArgumentException("No property '" + name + "' on " + type.getName());
    }

    public String getString(String name) {
        return DataStore.asString(get(name));
    }

    public String getString(int index) {
        return DataStore.asString(get(index));
    }

    public long getLong(String name) {
        Long v = DataStore.asLong(get(name));
        return v == null ? 0L : v;
    }

    public long getLong(int index) {
        Long v = DataStore.asLong(get(index));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        Long v = DataStore.asLong(get(name));
        return v == null ? 0 : v.intValue();
    }

    public int getInt(int index) {
        Long v = DataStore.asLong(get(index));
        return v == null ? 0 : v.intValue();
    }

    public boolean getBoolean(String name) {
        return DataStore.asBoolean(get(name));
    }

    public boolean getBoolean(int index) {
        return DataStore.asBoolean(get(index));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = DataStore.asDecimal(get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public BigDecimal getBigDecimal(int index) {
        BigDecimal v = DataStore.asDecimal(get(index));
        return v == null ? BigDecimal.ZERO : v;
    }

    public Date getDate(String name) {
        return DataStore.asDate(get(name));
    }

    public Date getDate(int index) {
        return DataStore.asDate(get(index));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(index);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(int index) {
        return (DynamicObjectCollection) get(index);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        // An empty multilingual field reads as an empty text, as the host's does.
        return v == null ? new LocaleString() : v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    /** Name to value, references as their objects (or ids), entries as lists: what JSON writers see. */
    @JsonValue
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            Object v = get(dp);
            if (dp instanceof DynamicComplexProperty && v == null) {
                v = refIds.get(dp.getName().toLowerCase());
            } else if (v instanceof LocaleString) {
                v = ((LocaleString) v).getLocaleValue();
            }
            m.put(dp.getName(), v);
        }
        return m;
    }

    @Override
    public String toJSONString() {
        return JSON.toJSONString(toMap());
    }

    @Override
    public String toString() {
        return type.getName() + toMap();
    }
}
