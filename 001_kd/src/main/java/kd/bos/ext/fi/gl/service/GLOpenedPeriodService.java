/*
 * Returns the sorted, de-duplicated period ids from gl_openedperiod rows for one org and book
 * type, with the result held in ThreadCache.
 */
package kd.bos.ext.fi.gl.service;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GLOpenedPeriodService {

    @SuppressWarnings("unchecked")
    public static List<Long> getOpenedPeriodIds(long orgId, long bookTypeId) {
        // The cache key joins the class name, the org id and the book type id, so each org and
        // book type pair gets its own entry.
        return (List<Long>) ThreadCache.get(
                GLOpenedPeriodService.class.getName() + "#getOpenedPeriodIds_" + orgId + "_"
                        + bookTypeId,
                () -> {
                    // The TreeSet drops duplicate period ids and sorts them in ascending order
                    // before they are copied into the returned list.
                    TreeSet<Long> treeSet = new TreeSet<>();
                    // try-with-resources closes the DataSet even if iteration throws.
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                            GLOpenedPeriodService.class.getName(), "gl_openedperiod", "period",
                            new QFilter("org", "=", orgId).and("booktype", "=", bookTypeId)
                                    .toArray(), null)) {
                        dataSet.forEach(x -> treeSet.add(x.getLong(0)));
                    }
                    return new ArrayList<>(treeSet);
                });
    }
}
