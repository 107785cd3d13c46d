package kd.bos.ext.scmc.changemodel.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the change state of a bill.
 */
public class ChangeLogHelper {

    /**
     * The bill's "changestatus"; null when the bill is not found.
     */
    public static String getChangeStatus(String formId, Object pkId) {
        DynamicObject bill = QueryServiceHelper.queryOne(formId, "changestatus", new QFilter("id", "=", pkId).toArray());
        return bill == null ? null : bill.getString("changestatus");
    }
}
