package kd.bos.ext.hr.metadata.prop;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.QueryEntityType;

/**
 * A property that refers to a query entity: which of its fields give the name and the number,
 * and how its fields join the referenced type.
 */
public interface IQueryProp {

    /** Query entities of employees whose edit-search text is their number. */
    Set<String> employees = Collections.emptySet();

    /** Query entities of department employees whose edit-search text is their number. */
    Set<String> depEmps = Collections.emptySet();

    void addProperty(IDataEntityType dynamicObjectType, DynamicProperty dynamicProperty);

    /** Adds each field of the query entity to the type, as a copy. */
    default void addProperty(IDataEntityType dynamicObjectType, QueryEntityType queryEntityType) throws CloneNotSupportedException {
        for (IDataEntityProperty property : queryEntityType.getProperties()) {
            addProperty(dynamicObjectType, (DynamicProperty) property.clone());
        }
    }

    /** The name field: the display property, "name" without one. */
    default String getNameKey(IDataEntityType type, String displayProp) {
        return displayProp == null || displayProp.isEmpty() ? "name" : displayProp;
    }

    /** The number field: "number" where the type has one (or is not known), else the display property. */
    default String getNumberKey(IDataEntityType type, String displayProp) {
        if (type == null || type.getProperties().get("number") != null) {
            return "number";
        }
        return getNameKey(type, displayProp);
    }
}
