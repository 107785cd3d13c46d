/*
 * Checks, for each book being closed, which period to close and which period follows it when the
 * options give a target (reach) period. initialize reads the target period id and whether the app
 * is general ledger, and doValidate must run after it. doValidate first loads the GL opened
 * periods. It then walks each data entity, finds its CloseData in the shared org-by-book-type
 * table, and writes the chosen close period and next period back onto that CloseData. An entity
 * whose current period already reaches the target gets a fatal check-item result, and its
 * CloseData is left unchanged.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.operation.closeperiod.ClosePeriodService;
import kd.bos.ext.fi.operation.closeperiod.option.ClosePeriodOption;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <p>
 * 指定结账期间 有效性校验器
 * </p>
 *
 */
public class ReachPeriodValidator extends AbstractClosePeriodValidator {
    /**
     * Keyed by org id (row) and book type id (column), with book type 0 when the close entity has
     * no book type field. The CloseData objects belong to the caller and are updated in place.
     */
    private final Table<Long, Long, ClosePeriodService.CloseData> closeDataTable;
    private long reachPeriodId;
    private boolean isGLApp;
    /**
     * Opened GL periods per org and book type, each list in descending period order. It is built
     * at the start of doValidate and stays empty unless this is GL and a target period is set.
     */
    private Table<Long, Long, List<Long>> glOpenedPeriodIds;

    public ReachPeriodValidator(Table<Long, Long, ClosePeriodService.CloseData> closeDataTable) {
        this.closeDataTable = closeDataTable;
    }

    @Override
    public void initialize() {
        super.initialize();

        // 指定的待结账期间Id
        this.reachPeriodId = ClosePeriodOption.getReachPeriodId(getOption());

        // 是否总账应用
        this.isGLApp = "gl".equalsIgnoreCase(getAppNumber());
    }

    @Override
    public void doValidate() {
        this.glOpenedPeriodIds = initGLOpenedPeriodIds();

        ExtendedDataEntity[] dataEntities = getDataEntities();
        String orgProp = getBookRegisterInfo().getOrgFieldOnCloseEntity();
        String bookTypeProp = getBookRegisterInfo().getBookTypeFieldOnCloseEntity();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            long orgId = data.getLong(orgProp + ".id");
            // Uses 0 when there is no book type field, matching the 0 column key; any other value
            // would make the lookup below find nothing.
            long bookTypeId = StringUtils.isNotEmpty(bookTypeProp) ? data.getLong(bookTypeProp + ".id") : 0L;
            ClosePeriodService.CloseData closeData = this.closeDataTable.get(orgId, bookTypeId);
            if (closeData == null) { // 找不到对应的账簿信息，此处剔除
                continue;
            }
            long closePeriodId = closeData.getBookVO().getCurPeriodId();
            if (reachPeriodId > 0) {
                long glOpenedPeriodId;
                // For GL, an opened period earlier than the target takes priority over the book's
                // current period. The assignment inside the condition keeps that id for the next
                // line.
                if (isGLApp && (glOpenedPeriodId = getOpenedPeriodIdLessThanReachPeriodId(closeData)) > 0) {
                    // 指定结账期间后 ，选择小于指定期间最大的已开账期间进行结账
                    closePeriodId = glOpenedPeriodId;
                    closeData.setGLOpenedPeriod(true);
                }
                else {
                    // Example: a current period equal to the target gives false from
                    // isLessThanReachPeriodId, so the entity fails here and its CloseData keeps
                    // its old close and next period.
                    if (!isLessThanReachPeriodId(closePeriodId)) { // 已到达或是超过指定期间
                        CloseCheckItemResult closeCheckItemResult =
                                CloseCheckItemResult.buildFailed(
                                        ResManager.loadKDString("期间范围不符", "ReachPeriodValidator_0", "bos-ext-fi", new Object[0]),
                                        ResManager.loadKDString("当前期间大于或等于待结账期间。", "ReachPeriodValidator_1", "bos-ext-fi", new Object[0]),
                                        "/icons/pc/entrance/cn_dianzihuidan_48_48.png", null, null);
                        closeCheckItemResult.setErrorLevel(ErrorLevel.FatalError); // 终止错误
                        addCheckItemResult(dataEntity, orgId, bookTypeId, closeCheckItemResult);
                        continue;
                    }
                }
            }

            closeData.setClosePeriodId(closePeriodId);
            // A period chosen from the GL opened list skips the next-period lookup, so its next
            // period id is left as it was.
            if (!closeData.isGLOpenedPeriod()) {
                Long nextPeriodId = getNextPeriodId(closeData.getClosePeriodId());
                // 0 means no following period was found. The error is added, but 0 is still stored
                // as the next period.
                if (nextPeriodId == 0) {
                    addFlatError(dataEntity, orgId, bookTypeId,
                            ResManager.loadKDString("“结账期间”的下一“期间”不存在，请前往“基础资料>会计期间”处维护。", "ReachPeriodValidator_2", "bos-ext-fi", new Object[0]));
                }
                closeData.setNextPeriodId(nextPeriodId);
            }
        }
    }

    /**
     * 得到下一待结账期间Id
     *
     * @param closePeriodId {@link Long} 待结账期间Id
     * @return {@link Long} 下一待结账期间Id
     */
    private Long getNextPeriodId(Long closePeriodId) {
        // A period that cannot be loaded also yields 0, which doValidate reports as a missing next
        // period.
        DynamicObject curPeriod = BusinessDataServiceHelper.loadSingleFromCache(closePeriodId, "bd_period");
        if (curPeriod == null) {
            return 0L;
        }

        long periodTypeId = curPeriod.getLong("periodtype.id");
        // The next period is the smallest id above the current one within the same period type, so
        // period order is taken from id order.
        QFilter filter = new QFilter("id", ">", closePeriodId)
                .and("periodtype", "=", periodTypeId);

        // GL may close into an adjustment period; other apps skip adjustment periods.
        if (!isGLApp) { // 非总账应用
            filter.and("isadjustperiod", "=", false);
        }

        List<Object> nextPeriodIds = QueryServiceHelper.queryPrimaryKeys("bd_period", filter.toArray(), "id asc", 1);
        if (!nextPeriodIds.isEmpty()) {
            return (Long) nextPeriodIds.get(0);
        }

        return 0L;
    }

    private long getOpenedPeriodIdLessThanReachPeriodId(ClosePeriodService.CloseData closeData) {
        List<Long> periodIds = this.glOpenedPeriodIds.get(closeData.getBookVO().getOrgId(),
                closeData.getBookVO().getBookTypeId());
        // The list is in descending order, so the first match is the latest opened period still
        // before the target. The result is 0 when there is no list or no match.
        return periodIds == null ? 0 : periodIds.stream().filter(this::isLessThanReachPeriodId).findFirst().orElse(0L);
    }

    private Table<Long, Long, List<Long>> initGLOpenedPeriodIds() {
        Table<Long, Long, List<Long>> result = HashBasedTable.create();
        if (isGLApp && this.reachPeriodId > 0) {
            // Sorted by period descending within each org and book type;
            // getOpenedPeriodIdLessThanReachPeriodId relies on that order.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_openedperiod",
                    "org,booktype,period",
                    new QFilter("org", "in", this.closeDataTable.rowKeySet()).and("booktype", "in", this.closeDataTable.columnKeySet())
                            .toArray(),
                    "org,booktype,period desc")) {
                for (Row row : dataSet) {
                    Long orgId = row.getLong(0), bookTypeId = row.getLong(1);
                    List<Long> periodIds = result.get(orgId, bookTypeId);
                    if (periodIds == null) {
                        // Rows are appended in query order, which keeps each list descending.
                        periodIds = new ArrayList<>(2);
                    }
                    periodIds.add(row.getLong(2));
                    result.put(orgId, bookTypeId, periodIds);
                }
            }
        }
        return result;
    }

    /**
     * 判断待结账期间的期间编码是否小于指定的结账期间
     * 
     * @param closePeriodId {@link Long}类型值 待结账期间
     * @return {@link Boolean} 结果
     */
    private boolean isLessThanReachPeriodId(long closePeriodId) {
        // An id at or below 100000000 is not compared by number. The result is true only when the
        // target id is above that bound.
        if (closePeriodId <= 100000000L) {
            return this.reachPeriodId > 100000000L;
        } else {
            // When both ids are above the bound, they are compared by their remainder after
            // dividing by 100000000. For example, 300000202 against 300000203 gives 202 < 203, so
            // true. Equal ids return false.
            if (this.reachPeriodId > 100000000L && closePeriodId != this.reachPeriodId) {
                Long periodNumber = closePeriodId % 100000000L;
                Long otherPeriodNumber = this.reachPeriodId % 100000000L;
                return periodNumber.compareTo(otherPeriodNumber) < 0;
            }
        }
        return false;
    }
}
