// Stand-in for the host platform: a field of a form's design; the runtime builds its editor map, server edit and property from it.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.FieldEdit;

public abstract class Field<T> {
    private String key;
    private String id;
    private LocaleString name;
    private String fieldName;
    private boolean mustInput;
    private final FieldFeatures features = new FieldFeatures();
    private final List<String> buildErrors = new ArrayList<>();
    protected EntityMetadata entityMetadata = new EntityMetadata();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The editor description sent to the client. */
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = new HashMap<>();
        editor.put("id", key);
        return editor;
    }

    /** The edit that serves this field on the server. */
    protected FieldEdit createServerEditor() {
        return new FieldEdit();
    }

    /** The runtime property of this field. */
    protected abstract DynamicProperty createDynamicProperty();

    public String getId() { return id == null ? key : id; }
    public void setId(String id) { this.id = id; }
    public LocaleString getName() { return name == null ? new LocaleString(key) : name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
    public FieldFeatures getFeatures() { return features; }
    public EntityMetadata getEntityMetadata() { return entityMetadata; }
    public void setEntityMetadata(EntityMetadata entityMetadata) { this.entityMetadata = entityMetadata; }

    /** A problem of the design found while the runtime is built from it (level, property, text). */
    protected void addBuildError(int level, String property, String message) {
        buildErrors.add(property + ": " + message);
    }

    public List<String> getBuildErrors() { return buildErrors; }

    /** The host sets the server edit up after creating it. */
    protected void setServerEditorProperties(FieldEdit editor) {
    }
}
