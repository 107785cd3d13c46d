package kd.bos.ext.fi.plugin.ArApConvert;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Fills the book date of converted receivable and payable bills: a bill without one is booked on its
 * business date.
 */
public class BookDateHelper {

    public static void setBookDate(DynamicObject[] bills, boolean isAr) {
        for (DynamicObject bill : bills) {
            if (bill.getDataEntityType().getProperties().get("bookdate") != null && bill.getDate("bookdate") == null) {
                bill.set("bookdate", bill.getDate("bizdate"));
            }
        }
    }
}
