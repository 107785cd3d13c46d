/*
 * Null-safe checks for strings: isEmpty treats null like the empty string, and isBlank also counts
 * a string of only spaces as empty.
 */
package kd.bos.ext.fi.util;

/**
 * 字符串判断
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
