/*
 * Queries period ids and handles ids that keep the period number in their low eight digits and a
 * period type in the digits above.
 */
package kd.bos.ext.fi.bd.service;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BDPeriodService {

    /**
     * Returns the ids of the given period type that are at least largeEquals and below lessThan;
     * lessThan itself is excluded.
     */
    public static List<Long> getPeriodIds(long largeEquals, long lessThan, long periodTypeId) {

        return QueryServiceHelper.queryPrimaryKeys("bd_period",
                new QFilter("id", ">=", largeEquals)
                        .and("id", "<", lessThan)
                        .and("periodtype", "=", periodTypeId).toArray(),
                "id", -1).stream().map(x -> (Long) x).collect(Collectors.toList());

    }

    public static Long replacePeriodTypeId(long periodId, long periodTypeId) {

        // For example, periodId 300000012 with periodTypeId 7 keeps 12 and gives 700000012.
        return periodTypeId * 100000000L + periodId % 100000000L;
    }


    /**
     * 比较两个期间的大小 不为null的比为null 的大
     */
    public static int comparePeriod(Long periodId, Long otherPeriodId) {
        // Null ids and ids not above 100000000 count as absent. Two valid ids compare only by
        // their low eight digits, so 700000012 and 300000012 return 0.
        if (periodId != null && periodId > 100000000L) {
            if (otherPeriodId != null && otherPeriodId > 100000000L) {
                if (periodId.equals(otherPeriodId))
                    return 0;
                else {
                    Long periodNumber = periodId % 100000000L;
                    Long otherPeriodNumber = otherPeriodId % 100000000L;
                    return periodNumber.compareTo(otherPeriodNumber);
                }
            } else return 1;
        } else if (otherPeriodId != null && otherPeriodId > 100000000L) {
            return -1;
        } else {
            return 0;
        }
    }

}
