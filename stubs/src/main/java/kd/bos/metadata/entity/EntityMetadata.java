// Stand-in for the host platform: an entity's design: its root entity, entries and fields.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {
    private final List<EntityItem<?>> items = new ArrayList<>();
    private final List<Field<?>> fields = new ArrayList<>();
    private String modelType = "BillFormModel";
    private String dbRouteKey;
    private String id;
    private String key;
    private LocaleString name;

    public List<EntityItem<?>> getItems() { return items; }
    public List<Field<?>> getFields() { return fields; }
    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }
    public String getDBRouteKey() { return dbRouteKey; }
    public void setDBRouteKey(String dbRouteKey) { this.dbRouteKey = dbRouteKey; }

    public MainEntity getRootEntity() {
        return items.isEmpty() ? null : (MainEntity) items.get(0);
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }

    public List<Entity<?, ?>> getEntitys() {
        List<Entity<?, ?>> entitys = new ArrayList<>();
        for (EntityItem<?> item : items) {
            if (item instanceof Entity) entitys.add((Entity<?, ?>) item);
        }
        return entitys;
    }

    public EntityItem<?> getItemById(String id) {
        for (EntityItem<?> item : items) {
            if (item.getId() != null && item.getId().equals(id)) return item;
        }
        return null;
    }

    public Field<?> getFieldById(String id) {
        for (Field<?> f : fields) {
            if (f.getId() != null && f.getId().equals(id)) return f;
        }
        return null;
    }
}
