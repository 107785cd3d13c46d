package kd.bos.ext.tmc.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers.
 */
public class DateUtil {
    /** True when both dates fall on the same calendar day; false when either is null. */
    public static boolean isSameDay(Date one, Date other) {
        if (one == null || other == null) {
            return false;
        }
        Calendar a = Calendar.getInstance();
        a.setTime(one);
        Calendar b = Calendar.getInstance();
        b.setTime(other);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
