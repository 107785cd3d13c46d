/*
 * Null-or-empty checks for strings, numbers, dynamic objects, collections and arrays, with negated
 * isNoEmpty forms. For numbers, zero counts as empty. isEmpty(Object) dispatches on the runtime
 * type to the typed overloads. isAnyoneEmpty applies the same test to each argument and stops at
 * the first empty one.
 */
package kd.bos.ext.tmc.utils.commitToBe.helper;

import java.math.BigDecimal;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 空值判断工具
 *
 */
public class EmptyUtil extends StringUtils {

    /**
     * 判断如果字符串为非空
     *
     * @param str
     *            字符串
     * @return boolean
     */
    @SdkDeprecated
    public static boolean isNoEmpty(String str) {
        // Blank strings count as empty here, so "  " gives false.
        return !isEmpty(str);
    }

    /**
     * 判断如果字符串为空
     *
     * @param s
     *            字符串
     * @return boolean
     */
    public static boolean isEmpty(String s) {
        // trim() removes leading and trailing characters up to space, so a string of only spaces,
        // tabs or newlines is empty.
        return (s == null) || s.trim().length() == 0;
    }

    /**
     * 判断如果Long为空
     *
     * @param l
     *            Long对象
     * @return boolean
     */
    public static boolean isEmpty(Long l) {
        // A stored id or amount of 0L is treated like a missing one.
        return (l == null) || l == 0;
    }

    public static boolean isEmpty(BigDecimal l) {
        // compareTo ignores scale, so both 0.00 and 0 are empty, whereas equals would treat them
        // as different.
        return (l == null) || l.compareTo(BigDecimal.ZERO) == 0;
    }

    public static boolean isEmpty(Integer l) {
        return (l == null) || l == 0;
    }


    /**
     * 判断如果Object为非空
     *
     * @param obj
     *            对象
     * @return boolean
     */
    public static boolean isNoEmpty(Object obj) {
        // The parameter's static type is Object, so this calls the runtime-type dispatch in
        // isEmpty(Object) and not a typed overload.
        return !isEmpty(obj);
    }

    public static boolean isNoEmpty(BigDecimal obj) {
        return !isEmpty(obj);
    }

    public static boolean isNoEmpty(Long obj) {
        return !isEmpty(obj);
    }

    /**
     * 判断如果Object为空
     *
     * @param obj
     *            Object对象
     * @return boolean
     */
    public static boolean isEmpty(Object obj) {
        // The checks run in order, and each needs both a type match and emptiness. A non-empty
        // value of a listed type falls through to the null test and gives false. Any other type,
        // such as a Boolean, is empty only when null.
        if (obj instanceof String && isEmpty((String) obj)) {
            return true;
        }
        if (obj instanceof Long && isEmpty((Long) obj)) {
            return true;
        }
        if (obj instanceof BigDecimal && isEmpty((BigDecimal) obj)) {
            return true;
        }
        if (obj instanceof Integer && isEmpty((Integer) obj)) {
            return true;
        }
        if (obj instanceof DynamicObject && isEmpty((DynamicObject) obj)) {
            return true;
        }
        if (obj instanceof DynamicObjectCollection && isEmpty((DynamicObjectCollection) obj)) {
            return true;
        }
        if (obj instanceof Collection && isEmpty((Collection) obj)) {
            return true;
        }
        // Arrays recurse on their first element. For new Object[]{null, "a"} the first element is
        // null, so the array is empty.
        if (obj instanceof Object[] && isEmpty((Object[]) obj)) {
            return true;
        }
        // Reached only when no typed check found emptiness, so this gives true only for null.
        return obj == null;
    }

    /**
     * 判断如果数组为空、无大小或首个元素为空
     *
     * @param param
     *            对象数组
     * @return boolean
     */
    public static boolean isEmpty(Object[] param) {
        // Only index 0 is examined. {"", "x"} is empty and {"x", ""} is not, and because the
        // element goes through isEmpty(Object), a nested array is tested the same way.
        return (param == null || param.length == 0 || isEmpty(param[0]));
    }

    /**
     * 判断如果数组为非空
     *
     * @param param
     *            对象数组
     * @return boolean
     */
    public static boolean isNoEmpty(Object[] param) {
        return !isEmpty(param);
    }

    /**
     * 判断如果Collection为null或无元素
     *
     * @param coll
     *            集合
     * @return boolean
     */
    public static boolean isEmpty(Collection coll) {
        // A collection holding only nulls is not empty, because only its size is checked.
        return (coll == null || coll.isEmpty());
    }

    /**
     * 判断如果DynamicObjectCollection为非空
     *
     * @param coll
     *            集合
     * @return boolean
     */
    public static boolean isNoEmpty(DynamicObjectCollection coll) {
        return !isEmpty(coll);
    }

    /**
     * 判断如果DynamicObjectCollection为null或无元素
     *
     * @param coll
     *            集合
     * @return boolean
     */
    @SdkDeprecated
    public static boolean isEmpty(DynamicObjectCollection coll) {
        // Keeps the same rule as the Collection overload, so both give the same answer for a
        // DynamicObjectCollection.
        return (coll == null || coll.isEmpty());
    }


    /**
     * 判断如果DynamicObject为null
     *
     * @param info
     *            对象
     * @return boolean
     */
    public static boolean isEmpty(DynamicObject info) {
        // A DynamicObject counts as empty only when null; its property values are not inspected.
        return (info == null);
    }

    /**
     * 判断如果DynamicObject不为null
     *
     * @param info
     *            对象
     * @return boolean
     */
    public static boolean isNoEmpty(DynamicObject info) {
        return !isEmpty(info);
    }

    /**
     * 多个对象中存在为空或无长度的
     *
     * @param objects
     *            对象数组
     * @return boolean
     */
    public static boolean isAnyoneEmpty(Object... objects) {

        // With no arguments the loop never runs and the result is false.
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof String && isEmpty((String) objects[i])) {
                return true;
            }
            if (objects[i] instanceof Long && isEmpty((Long) objects[i])) {
                return true;
            }
            if (objects[i] instanceof BigDecimal && isEmpty((BigDecimal) objects[i])) {
                return true;
            }
            if (objects[i] instanceof DynamicObject && isEmpty((DynamicObject) objects[i])) {
                return true;
            }
            if (objects[i] instanceof DynamicObjectCollection
                    && isEmpty((DynamicObjectCollection) objects[i])) {
                return true;
            }
            if (objects[i] instanceof Collection && isEmpty((Collection) objects[i])) {
                return true;
            }
            if (objects[i] instanceof Object[] && isEmpty((Object[]) objects[i])) {
                return true;
            }
            // Catches what the typed checks above do not, such as null or Integer 0, through the
            // Object dispatch.
            if (isEmpty(objects[i])) {
                return true;
            }
        }
        // Reached only when every argument passed all checks.
        return false;
    }
}
