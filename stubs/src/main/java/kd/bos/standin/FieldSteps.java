// Stand-in for the host platform: runs a scenario's "field" step: builds a field type as the designer and runtime do (editor map, server edit, property).
package kd.bos.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;

/** {"step": "field", "class": field type, "key": field key, "set": {bean property: value}}. */
public final class FieldSteps {
    private FieldSteps() {
    }

    public static List<String> run(JSONObject step) {
        Field field = field(step.getString("class"), step.getString("key"), step.getJSONObject("set"));
        if (step.getString("entity") != null) {
            // The design of the entity the field sits on.
            field.setEntityMetadata((EntityMetadata) MetadataDao.readMeta(step.getString("entity"), MetaCategory.Entity));
        }
        List<String> out = new ArrayList<>();
        out.add("editor " + JSON.toJSONString(new TreeMap<>(field.createEditor())));
        FieldEdit edit = serverEdit(field);
        out.add("server edit " + edit.getClass().getName()
                + (edit instanceof BasedataEdit ? " baseEntityId=" + ((BasedataEdit) edit).getBaseEntityId() : ""));
        if (step.getBooleanValue("showEdit")) {
            out.add("server edit state " + JSON.toJSONString(settings(edit)));
        }
        DynamicProperty prop = property(field);
        out.add("property " + prop.getClass().getName() + " name=" + prop.getName()
                + (prop instanceof DynamicComplexProperty ? " baseEntityId=" + ((DynamicComplexProperty) prop).getBaseEntityId() : "")
                + (prop instanceof TextProp ? " encrypt=" + ((TextProp) prop).isEncrypt() : "")
                + (prop instanceof BasedataProp && ((BasedataProp) prop).getDisplayProp() != null
                        ? " displayProp=" + ((BasedataProp) prop).getDisplayProp() + " editSearchProp=" + ((BasedataProp) prop).getEditSearchProp() : "")
                + (prop instanceof DynamicCollectionProperty ? " rows " + rowType(((DynamicCollectionProperty) prop).getItemType()) : ""));
        if (!field.getBuildErrors().isEmpty()) {
            out.add("build errors " + field.getBuildErrors());
        }
        return out;
    }

    /** The field type with its key and designer settings (bean setters). */
    public static Field field(String className, String key, JSONObject settings) {
        try {
            Field field = (Field) Class.forName(className).getDeclaredConstructor().newInstance();
            field.setKey(key);
            if (settings != null) {
                Launcher.setBeans(field, settings);
            }
            return field;
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build field " + className, e);
        }
    }

    /** The field's server edit, bound to its key; a base-data edit gets the field's base entity. */
    public static FieldEdit serverEdit(Field field) {
        FieldEdit edit = (FieldEdit) invoke(field, "createServerEditor");
        edit.setKey(field.getKey());
        if (edit instanceof BasedataEdit && field instanceof BasedataField) {
            ((BasedataEdit) edit).setBaseEntityId(((BasedataField) field).getBaseEntityId());
        }
        invoke(field, "setServerEditorProperties", edit);
        return edit;
    }

    /** The field's runtime property, named by its key; a base-data property refers to the field's base entity. */
    public static DynamicProperty property(Field field) {
        DynamicProperty prop = (DynamicProperty) invoke(field, "createDynamicProperty");
        prop.setName(field.getKey());
        if (prop instanceof DynamicComplexProperty && field instanceof BasedataField) {
            ((DynamicComplexProperty) prop).setBaseEntityId(((BasedataField) field).getBaseEntityId());
        }
        // The host then fills the property from the design (the most derived setDynamicProperty that takes it).
        for (Class<?> c = field.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals("setDynamicProperty") && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(prop)) {
                    call(m, field, prop);
                    return prop;
                }
            }
        }
        return prop;
    }

    /** The settings an edit class of the project holds (its own getters, not the host's). */
    private static Map<String, Object> settings(FieldEdit edit) {
        Map<String, Object> values = new TreeMap<>();
        for (Class<?> c = edit.getClass(); !c.getName().startsWith("kd.bos.form."); c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                String n = m.getName();
                if (m.getParameterCount() == 0 && java.lang.reflect.Modifier.isPublic(m.getModifiers()) && (n.startsWith("get") || n.startsWith("is"))) {
                    values.putIfAbsent(n, call(m, edit));
                }
            }
        }
        return values;
    }

    private static String rowType(DynamicObjectType t) {
        List<String> props = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            props.add(p.getName() + (p.getAlias() == null ? "" : "(" + p.getAlias() + ")"));
        }
        return t.getName() + " alias " + t.getAlias() + " dbIgnore " + t.isDbIgnore() + " route " + t.getDBRouteKey() + " " + props;
    }

    private static void invoke(Field field, String name, FieldEdit edit) {
        try {
            call(Field.class.getDeclaredMethod(name, FieldEdit.class), field, edit);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object call(Method m, Object target, Object... args) {
        try {
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object invoke(Field field, String name) {
        try {
            Method m = Field.class.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(field);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
