package kd.bos.ext.scmc.chargeagainst.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers of the charge-against (write-off) work.
 */
public class CommonUtil {

    /**
     * The date as yyyy-MM-dd; an empty string for no date.
     */
    public static String getDateString(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
