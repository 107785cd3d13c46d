// Stand-in for the host platform: a bill or base-data type; findProperty also finds the fields of its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {
    private String mainOrg;
    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public IDataEntityProperty findProperty(String name) {
        return find(this, name);
    }

    static DynamicProperty find(DynamicObjectType t, String name) {
        DynamicProperty p = t.getProperty(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty c : t.getProperties()) {
            if (c instanceof DynamicCollectionProperty) {
                p = find(((DynamicCollectionProperty) c).getItemType(), name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** This type under its name, then each entry's (and subentry's) row type under the entry's name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        addEntries(this, all);
        return all;
    }

    private static void addEntries(DynamicObjectType t, Map<String, EntityType> all) {
        for (IDataEntityProperty c : t.getProperties()) {
            if (c instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) c).getItemType() instanceof EntityType) {
                EntityType e = (EntityType) ((DynamicCollectionProperty) c).getItemType();
                all.put(c.getName(), e);
                addEntries(e, all);
            }
        }
    }

    /** The fields of the header and of all entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (EntityType e : getAllEntities().values()) {
            e.getFields().forEach(all::putIfAbsent);
        }
        return all;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}
