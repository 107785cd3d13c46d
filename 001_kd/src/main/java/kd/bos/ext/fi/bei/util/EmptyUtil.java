/*
 * Null-or-empty checks for strings, numbers, collections, arrays and DynamicObject values, added
 * to the inherited StringUtils helpers. The Object overload picks a typed check by runtime type,
 * and isAnyoneEmpty applies the same tests to each argument.
 */
package kd.bos.ext.fi.bei.util;

import java.math.BigDecimal;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class EmptyUtil extends StringUtils {


    /**
     * Each isNoEmpty variant is the plain negation of the matching isEmpty overload; the
     * argument's declared type picks the overload at compile time.
     */
    public static boolean isNoEmpty(String string) {
        return !isEmpty(string);
    }

    public static boolean isEmpty(String s) {
        // Whitespace-only strings count as empty because of the trim.
        return s == null || s.trim().length() == 0;
    }

    /**
     * Zero counts as empty for Long, so an id of 0L is treated like a missing value.
     */
    public static boolean isEmpty(Long l) {
        return l == null || l == 0;
    }

    public static boolean isEmpty(BigDecimal l) {
        // compareTo ignores scale, so 0.00 and 0 are both empty, which equals would not treat
        // alike.
        return l == null || (l.compareTo(new BigDecimal("0"))== 0);
    }

    public static boolean isEmpty(Integer l) {
        return l == null || l == 0;
    }

    public static boolean isNoEmpty(Object o) {
        return !isEmpty(o);
    }

    public static boolean isNoEmpty(BigDecimal o) {
        return !isEmpty(o);
    }

    public static boolean isNoEmpty(Long l) {
        return !isEmpty(l);
    }

    /**
     * Each instanceof branch returns true only when its typed check finds the value empty. A
     * non-empty value of these types, or any other non-null type, falls through to the final null
     * test and gives false.
     */
    @SuppressWarnings("rawtypes")
    public static boolean isEmpty(Object obj) {

        if (obj instanceof String) {
            if (isEmpty((String) obj)) {
                return true;
            }

        }

        if (obj instanceof Long) {
            if (isEmpty((Long) obj)) {
                return true;
            }
        }

        if (obj instanceof BigDecimal) {
            if (isEmpty((BigDecimal) obj)) {
                return true;
            }
        }

        if (obj instanceof Integer) {
            if (isEmpty((Integer) obj)) {
                return true;
            }
        }

        if (obj instanceof DynamicObject) {
            if (isEmpty((DynamicObject) obj)) {
                return true;
            }
        }


        if (obj instanceof DynamicObjectCollection) {
            if (isEmpty((DynamicObjectCollection) obj)) {
                return true;
            }
        }

        if (obj instanceof Collection) {
            if (isEmpty((Collection) obj)) {
                return true;
            }
        }

        if (obj instanceof Object[]) {
            if (isEmpty((Object[]) obj)) {
                return true;
            }
        }

        return obj == null;
    }

    public static boolean isEmpty(Object[] param) {
        // Only the first element is checked: {null, "x"} is empty but {"x", null} is not.
        return param == null || param.length == 0 || isEmpty(param[0]);
    }

    public static boolean isNoEmpty(Object[] param) {
        return !isEmpty(param);
    }

    @SuppressWarnings("rawtypes")
    public static boolean isEmpty(Collection coll) {
        return coll == null || coll.isEmpty();
    }

    public static boolean isNoEmpty(DynamicObjectCollection coll) {
        return !isEmpty(coll);
    }

    public static boolean isEmpty(DynamicObjectCollection coll) {
        return coll == null || coll.isEmpty();
    }

    /**
     * A DynamicObject is empty only when null; its properties are not inspected.
     */
    public static boolean isEmpty(DynamicObject info) {
        return info == null;
    }

    public static boolean isNoEmpty(DynamicObject info) {
        return !isEmpty(info);
    }

    public static boolean isAnyoneEmpty(Object... objects) {

        // An empty argument list returns false; the loop stops at the first empty argument.
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof String) {
                if (isEmpty((String) objects[i])) {
                    return true;
                }

            }

            if (objects[i] instanceof Long) {
                if (isEmpty((Long) objects[i])) {
                    return true;
                }

            }

            if (objects[i] instanceof BigDecimal) {
                if (isEmpty((BigDecimal) objects[i])) {
                    return true;
                }

            }

            if (objects[i] instanceof DynamicObject) {
                if (isEmpty((DynamicObject) objects[i])) {
                    return true;
                }

            }


            if (objects[i] instanceof DynamicObjectCollection) {
                if (isEmpty((DynamicObjectCollection) objects[i])) {
                    return true;
                }

            }

            if (objects[i] instanceof Collection) {
                if (isEmpty((Collection) objects[i])) {
                    return true;
                }

            }

            if (objects[i] instanceof Object[]) {
                if (isEmpty((Object[]) objects[i])) {
                    return true;
                }

            }


            // This general check also catches null arguments, which match none of the instanceof
            // tests above.
            if (isEmpty(objects[i])) {
                return true;
            }


        }

        return false;
    }

}
