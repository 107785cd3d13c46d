// Stand-in for the host platform: a named entity type with ordered, named properties (metadata from the scenario).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable {
    private String name;
    private IDataEntityType parent;
    private String dbRouteKey;
    private String alias;
    private boolean dbIgnore;
    private LocaleString displayName;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private Map<String, DynamicProperty> byName = new HashMap<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtendName() {
        return name;
    }

    public String getAlias() {
        return alias == null ? name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        if (name == null) {
            return null;
        }
        DynamicProperty p = byName.get(name.toLowerCase());
        return p != null ? p : (DynamicProperty) properties.get(name);
    }

    public DynamicProperty registerProperty(DynamicProperty p) {
        DynamicProperty old = getProperty(p.getName());
        if (old != null) {
            return old;
        }
        p.setOrdinal(properties.size());
        p.setParent(this);
        properties.add(p);
        byName.put(p.getName().toLowerCase(), p);
        return p;
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty p) {
        return (DynamicSimpleProperty) registerProperty(p);
    }

    public DynamicProperty registerProperty(String name, Class<?> type, Object defaultValue, boolean isDbIgnore) {
        DynamicSimpleProperty p = new DynamicSimpleProperty(name, type, defaultValue);
        p.setDbIgnore(isDbIgnore);
        return registerProperty(p);
    }

    public void addProperty(DynamicProperty p) {
        registerProperty(p);
    }

    /** The property marked as primary key, else a simple "id". */
    public DynamicSimpleProperty getPrimaryKey() {
        for (IDataEntityProperty p : properties) {
            if (p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).isPrimaryKey()) {
                return (DynamicSimpleProperty) p;
            }
        }
        DynamicProperty id = getProperty("id");
        return id instanceof DynamicSimpleProperty ? (DynamicSimpleProperty) id : null;
    }

    /** A copy with its own property list (the same property objects), so properties registered on it stay its own. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType t = (DynamicObjectType) super.clone();
        t.properties = new DataEntityPropertyCollection();
        t.properties.addAll(properties);
        t.byName = new HashMap<>(byName);
        return t;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public String getDBRouteKey() {
        if (dbRouteKey == null && parent != null) {
            return parent.getDBRouteKey();
        }
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    @Override
    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
