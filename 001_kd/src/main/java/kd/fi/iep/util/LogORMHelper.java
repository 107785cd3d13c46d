/*
 * Wraps the platform services for the execution log entities. Rows are inserted through LogORM but
 * updated through SaveServiceHelper, and paging is done in memory over the full result, ordered by
 * id.
 */
package kd.fi.iep.util;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Reads and writes the scheme execution logs kept in the log database.
 */
public class LogORMHelper {

    public static void insert(List<DynamicObject> rows) {
        LogORM.create().insert(rows);
    }

    public static void update(List<DynamicObject> rows) {
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    public static int delete(String entityName, QFilter[] filters) {
        return DeleteServiceHelper.delete(entityName, filters);
    }

    /**
     * The rows from offset on, at most limit of them (limit 0 or less: all).
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int limit,
            int offset) {
        // Every matching row is loaded, ordered by id, before the page is cut. E.g. 25 rows with
        // offset 20 and limit 10 give rows 20 to 24, and a negative offset counts as 0.
        DynamicObjectCollection all = QueryServiceHelper.query(entityName, selectFields, filters, "id");
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = Math.max(offset, 0); i < all.size() && (limit <= 0 || page.size() < limit); i++) {
            page.add(all.get(i));
        }
        return page;
    }

    public static DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, int limit,
            int offset) {
        // Pages on ids alone, then loads the requested fields for just those ids, again ordered by
        // id.
        DynamicObjectCollection rows = query(entityName, "id", filters, limit, offset);
        Object[] ids = rows.stream().map(x -> x.get("id")).toArray();
        return QueryServiceHelper.queryDataSet(LogORMHelper.class.getName(), entityName, selectFields,
                new QFilter("id", "in", ids).toArray(), "id");
    }

    public static int count(String entityName, QFilter[] filters) {
        // Counts by loading the matching ids.
        return QueryServiceHelper.query(entityName, "id", filters).size();
    }
}
