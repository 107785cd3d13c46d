/*
 * Null-safe emptiness tests that can be called on a value of any type.
 */
package kd.bos.ext.fi.plugin.ArApConvert.util;

import java.util.Collection;
import java.util.Map;

/**
 * Emptiness checks: null, a blank string, an empty array, collection or map count as empty.
 */
public class EmptyUtils {

    public static boolean isEmpty(Object[] values) {
        return values == null || values.length == 0;
    }

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        // Whitespace-only text counts as empty, so "  " gives true.
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        // Anything else, numbers and zero included, is never empty.
        return false;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
