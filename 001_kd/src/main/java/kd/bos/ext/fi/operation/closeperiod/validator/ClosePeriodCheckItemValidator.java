/*
 * For each row whose org and book type have close data, reads the enabled check items configured
 * in fcm_checkitemcfg for the app, book type and org. It runs them through
 * ClosePeriodCheckExecutor on the period being closed. Items that succeed are recorded as passed
 * results, and every other item is added to the row through addCheckResultWrapper. Rows that
 * BookInitialize left out, or that have no enabled items, produce nothing here.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import com.google.common.collect.Table;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.fcm.CheckItemExecutionParam;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.ext.fi.fcm.ExecuteStatus;
import kd.bos.ext.fi.operation.closeperiod.ClosePeriodService;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 结账检查项
 * <p>Runs the check items the app has enabled for the book's org and book type
 * (fcm_checkitemcfg) on the period being closed. A failed item of type "err" fails the book;
 * any other failed item is only a suggestion.</p>
 */
public class ClosePeriodCheckItemValidator extends AbstractClosePeriodValidator {

    private final Table<Long, Long, ClosePeriodService.CloseData> closeDataTable;

    public ClosePeriodCheckItemValidator(Table<Long, Long, ClosePeriodService.CloseData> closeDataTable) {
        this.closeDataTable = closeDataTable;
    }

    @Override
    public void doValidate() {
        String appId = BizAppServiceHelp.getAppIdByAppNumber(getAppNumber());
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            long orgId = getBookRegisterInfoAccessor().getCloseOrgId(dataEntity.getDataEntity());
            long bookTypeId = getBookRegisterInfoAccessor().getCloseBookTypeId(dataEntity.getDataEntity());
            // No entry means BookInitialize gave this row no close data, so the row is not
            // checked.
            ClosePeriodService.CloseData closeData = closeDataTable.get(orgId, bookTypeId);
            if (closeData == null) {
                continue;
            }
            // The config is filtered by app number, while the executor below gets the app id. The
            // book type is compared as a string, so an app without book types matches config rows
            // with book type "0".
            List<Long> itemIds = QueryServiceHelper.query("fcm_checkitemcfg", "checkitem.id itemid", new QFilter[] {
                    new QFilter("bizapp", "=", getAppNumber()), new QFilter("booktype", "=", String.valueOf(bookTypeId)),
                    new QFilter("org", "=", orgId), new QFilter("enable", "=", true)})
                    .stream().map(x -> x.getLong("itemid")).collect(Collectors.toList());
            if (itemIds.isEmpty()) {
                continue;
            }
            CheckItemExecutionParam param = new CheckItemExecutionParam(appId, String.valueOf(bookTypeId), orgId,
                    closeData.getClosePeriodId(), itemIds, getOperateKey());
            // The period is loaded from the cache. If it cannot be found, the items still run,
            // just without begin and end dates.
            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(closeData.getClosePeriodId(), "bd_period");
            if (period != null) {
                param.setPeriodStartDate(period.getDate("begindate"));
                param.setPeriodEndDate(period.getDate("enddate"));
            }
            CheckExecutionResult result = ClosePeriodCheckExecutor.instance.execute(param);
            for (CheckExecutionResult.CheckResultWrapper wrapper : result.getItemCheckResultList()) {
                // Only SUCCESS is recorded as passed; failures and any other status go to
                // addCheckResultWrapper for this row.
                if (ExecuteStatus.SUCCESS == wrapper.getExecuteStatus()) {
                    recordItemResult(orgId, bookTypeId, CloseCheckItemResult.fromCheckResultWrapper(wrapper));
                } else {
                    addCheckResultWrapper(dataEntity, orgId, bookTypeId, wrapper);
                }
            }
        }
    }
}
