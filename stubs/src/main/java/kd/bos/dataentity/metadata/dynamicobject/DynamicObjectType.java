// Stand-in for the host platform: a named entity type with ordered, named properties (metadata from the scenario).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private IDataEntityType parent;
    private String dbRouteKey;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new HashMap<>();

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
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : byName.get(name.toLowerCase());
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

    public DynamicSimpleProperty registerSimpleProperty(String name, Class<?> type, Object defaultValue) {
        return (DynamicSimpleProperty) registerProperty(new DynamicSimpleProperty(name, type, defaultValue));
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty p) {
        return (DynamicSimpleProperty) registerProperty(p);
    }

    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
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
