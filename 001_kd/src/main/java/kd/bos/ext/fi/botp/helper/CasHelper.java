/*
 * Static helpers that work only on their arguments and the request context. They cover
 * null-or-zero emptiness tests, number formatting, comma-separated id lists for IN clauses, value
 * comparison, array merging, field-prefix stripping, and reading the current user or a localized
 * field.
 */
package kd.bos.ext.fi.botp.helper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CasHelper {
    /**
     * Dispatches on the runtime type to the typed overloads. A Long 0, an Integer 0, a BigDecimal
     * 0.00, a blank string, or an empty collection or array counts as empty. Any other non-null
     * object, a DynamicObject included, is not empty.
     */
    public static boolean isEmpty(Object obj) {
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
        if (obj instanceof DynamicObjectCollection && isEmpty((DynamicObjectCollection) obj)) {
            return true;
        }
        if (obj instanceof Collection && isEmpty((Collection<?>) obj)) {
            return true;
        }
        if (obj instanceof Object[] && isEmpty((Object[]) obj)) {
            return true;
        }
        return obj == null;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isEmpty(Long l) {
        return l == null || l == 0L;
    }

    public static boolean isEmpty(Object[] param) {
        return param == null || param.length == 0;
    }

    public static boolean isEmpty(Collection coll) {
        return coll == null || coll.isEmpty();
    }

    public static boolean isEmpty(DynamicObject info) {
        return info == null;
    }

    public static boolean isEmpty(BigDecimal l) {
        // compareTo ignores scale, so 0.00 and 0 are both empty, where equals would tell them
        // apart.
        return l == null || l.compareTo(new BigDecimal("0")) == 0;
    }

    public static boolean isEmpty(Integer l) {
        return l == null || l == 0;
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }

    /**
     * DecimalFormat rounds HALF_EVEN by default, so 1234.565 at scale 2 gives 1,234.56, and 1234.5
     * gives 1,234.50.
     */
    public static String formatDecimal(BigDecimal val, int scale) {
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.applyPattern(toPattern(scale));
        return decimalFormat.format(val);
    }

    public static String toPattern(int scale) {
        // The integer part is grouped by threes with at least one digit. Scale 2 yields
        // ###,###,###,###,##0.00, and a scale of 0 or less yields no decimal point.
        StringBuilder s = new StringBuilder(25);
        s.append("###,###,###,###,##0");
        if (scale > 0) {
            s.append('.');
        }
        for (int i = 0; i < scale; i++) {
            s.append('0');
        }
        return s.toString();
    }

    public static String idListToInClause(List<Long> idList) {
        StringBuilder sb = new StringBuilder();
        // An empty list throws. Otherwise ids are joined with ", ", so [1, 2, 3] becomes 1, 2, 3
        // with no surrounding parentheses.
        if (idList.size() == 0) {
            throw new IllegalArgumentException("intList.size cannot be 0!");
        }
        if (idList.size() == 1) {
            sb.append(idList.get(0));
        } else {
            Iterator<Long> it = idList.iterator();
            for (int n = idList.size(), i = 0; i < n - 1; i++) {
                sb.append(it.next()).append(", ");
            }
            sb.append(it.next());
        }
        return sb.toString();
    }

    /**
     * Each value is wrapped in single quotes, and values are separated by a comma and newline. So
     * [a, b] becomes 'a', followed by 'b' on the next line.
     */
    public static String idsToInClause(List<String> idList) {
        StringBuilder sb = new StringBuilder();
        if (idList.size() == 0) {
            throw new IllegalArgumentException("intList.size cannot be 0!");
        }
        if (idList.size() == 1) {
            sb.append('\'');
            sb.append(idList.get(0));
            sb.append('\'');
        } else {
            Iterator<String> it = idList.iterator();
            for (int n = idList.size(), i = 0; i < n - 1; i++) {
                sb.append('\'');
                sb.append(it.next());
                sb.append('\'');
                sb.append(", \n");
            }
            sb.append('\'');
            sb.append(it.next());
            sb.append('\'');
        }
        return sb.toString();
    }

    public static List<String> getIdList(DynamicObject[] infos) {
        List<String> idList = new ArrayList<>(infos.length);
        for (DynamicObject info : infos) {
            idList.add(info.getPkValue().toString());
        }
        return idList;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        // Delegates to the plain loadSingle of BusinessDataServiceHelper with the given key and
        // entity name.
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public static String getStackTraceMessage(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter writer = new PrintWriter(sw);
        e.printStackTrace(writer);
        writer.flush();
        return sw.toString();
    }

    public static boolean isEquals(Object obj1, Object obj2) {
        // Two nulls are equal, and a null against a blank string is also equal. A null against any
        // other value is not equal.
        if (obj1 == null && obj2 == null) {
            return true;
        } else if (obj1 == null || obj2 == null) {
            // 两个有一个 为 null
            if (obj2 == null && obj1 instanceof String) {
                return StringUtils.isBlank(obj1);
            } else if (obj1 == null && obj2 instanceof String) {
                return StringUtils.isBlank(obj2);
            } else {
                return false;
            }
        } else {
            // Non-null values must share exactly the same class, so Integer 1 and Long 1 differ.
            // BigDecimal uses compareTo, so 1.0 equals 1.00, and DynamicObjects match on primary
            // key alone.
            if (obj1.getClass().equals(obj2.getClass())) {
                if (obj1 instanceof BigDecimal) {
                    return ((BigDecimal) obj1).compareTo((BigDecimal) obj2) == 0;
                } else if (obj1 instanceof DynamicObject) {
                    return ((DynamicObject) obj1).getPkValue().equals(((DynamicObject) obj2).getPkValue());
                } else {
                    return obj1.equals(obj2);
                }
            } else {
                return false;
            }
        }
    }

    public static String removeFieldPrefix(String field) {
        // Drops everything up to the first dot only when the dot is past position 0. So a.b.c
        // gives b.c, .x stays .x, and a name with no dot is returned whole.
        int index = field.indexOf('.');
        int i = index > 0 ? index + 1 : 0;
        index = i;
        return field.substring(index);
    }

    public static <T> T[] mergeArrays(T[] t1, T[] t2) {
        // The result keeps t1's runtime array type, with t2's elements copied after t1's.
        T[] copyOf = Arrays.copyOf(t1, t1.length + t2.length);
        for (int i = 0; i < t2.length; i++) {
            copyOf[i + t1.length] = t2[i];
        }
        return copyOf;
    }

    public static <T> T[] mergeArrays(T[] t1, T t2) {
        T[] copyOf = Arrays.copyOf(t1, t1.length + 1);
        copyOf[t1.length] = t2;
        return copyOf;
    }

    public static Long getCurrentUser() {
        // Reads the user id of the current request context and wraps it as a Long.
        return Long.valueOf(RequestContext.get().getUserId());
    }

    public static String getLocalValue(DynamicObject obj, String prop) {
        if (obj == null || CasHelper.isEmpty(prop)) {
            return "";
        }
        // Prefers the localized value and falls back to the field's plain string. If both are
        // empty the result is an empty string, so callers never get null.
        String localeValue = obj.getLocaleString(prop).getLocaleValue();
        if (CasHelper.isEmpty(localeValue)) {
            String value = obj.getString(prop);
            if (CasHelper.isEmpty(value)) {
                return "";
            } else {
                return value;
            }
        }
        return localeValue;
    }
}
