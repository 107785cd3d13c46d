package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The dates pay and receipt conditions count from.
 */
public class ConditionServiceHelper {

    /** The basic date of a bill's terms: its business date, else today. */
    public static Date getBasicDate(DynamicObject bill) {
        Date bizDate = bill.getDate("bizdate");
        return bizDate == null ? new Date() : bizDate;
    }
}
