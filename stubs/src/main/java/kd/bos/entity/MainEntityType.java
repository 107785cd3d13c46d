// Stand-in for the host platform: a bill or base-data type; findProperty also finds the fields of its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.property.MulBasedataProp;

import kd.bos.dataentity.entity.LocaleString;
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

    private PermissionControlType permissionControlType = new PermissionControlType(null, null);

    public PermissionControlType getPermissionControlType() {
        return permissionControlType;
    }

    public void setPermissionControlType(PermissionControlType permissionControlType) {
        this.permissionControlType = permissionControlType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The number of the entity's app: the scenario's "appId" (as EntityMetadataCache.getBizAppNumber reads it). */
    public String getBizAppNumber() {
        return getAppId();
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** The fields of the header (no key, no entries), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        addFields(this, fields, false);
        return fields;
    }

    /** The fields of the header and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        addFields(this, fields, true);
        return fields;
    }

    private static void addFields(DynamicObjectType t, Map<String, IDataEntityProperty> fields, boolean entries) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                if (entries) {
                    addFields(((DynamicCollectionProperty) p).getItemType(), fields, true);
                }
            } else if (!"id".equalsIgnoreCase(p.getName()) && !"seq".equalsIgnoreCase(p.getName())) {
                fields.put(p.getName(), p);
            }
        }
    }

    /** The type's display name (its name when the scenario gives none: "displayName"). */
    public void setDisplayName(String displayName) {
        setDisplayName(displayName == null ? null : new LocaleString(displayName));
    }

}
