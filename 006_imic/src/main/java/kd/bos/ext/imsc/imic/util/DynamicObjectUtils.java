package kd.bos.ext.imsc.imic.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Null-safe reads of a data entity's values.
 */
public class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    /** The value as text; null when the entity is null or lacks the property. */
    public static String getString(DynamicObject obj, String key) {
        return obj == null || !obj.containsProperty(key) ? null : obj.getString(key);
    }

    /** The value as a boolean; false when the entity is null or lacks the property. */
    public static boolean getBoolean(DynamicObject obj, String key) {
        return obj != null && obj.containsProperty(key) && obj.getBoolean(key);
    }
}
