package kd.bos.ext.fi.fa.business.util;

/**
 * Helpers for the fixed-asset bills' queries.
 */
public class BillUtil {

    /** The fields joined into a select list: "a,b,c". */
    public static String comma(String[] fields) {
        return String.join(",", fields);
    }
}
