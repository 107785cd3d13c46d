package kd.fi.iep.util;

import java.time.ZoneId;
import java.util.Date;

public class DateUtil {

    /**
     * True when both dates fall on the same calendar day; a null date is on no day.
     */
    public static boolean isSameDay(Date one, Date other) {
        if (one == null || other == null) {
            return false;
        }
        return one.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
                .equals(other.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }
}
