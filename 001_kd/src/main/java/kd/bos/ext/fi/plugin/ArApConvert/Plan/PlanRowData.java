package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of a split plan: the share of a dimension group that falls due on one date, at a rate (percent).
 */
public class PlanRowData {

    private final DetailGroupData groupData;
    private final Date dueDate;
    private final BigDecimal rate;

    public PlanRowData(DetailGroupData groupData, Date dueDate, BigDecimal rate) {
        this.groupData = groupData;
        this.dueDate = dueDate;
        this.rate = rate;
    }

    public DetailGroupData getGroupData() {
        return groupData;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public BigDecimal getRate() {
        return rate;
    }

    /** Detail row index to the id of the dimension group the row fell in. */
    public static Map<Integer, Integer> convertDetailSplitDimension(List<PlanRowData> planRowDatas) {
        Map<Integer, Integer> detailToDimension = new HashMap<>(8);
        for (PlanRowData row : planRowDatas) {
            for (Integer index : row.getGroupData().getDetailIndexes()) {
                detailToDimension.put(index, row.getGroupData().getSplitDimensionId());
            }
        }
        return detailToDimension;
    }
}
