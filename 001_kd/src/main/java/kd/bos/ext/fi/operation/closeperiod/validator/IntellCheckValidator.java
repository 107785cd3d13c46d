/*
 * For each row with close data, asks the fi.frm ReconciliationService to reconcile the app's book
 * with the general ledger for the period being closed. The period, app, book, org and init=false
 * are passed as one JSON string. A normal return records a passed result. A KDBizException with
 * code "2" or "7" becomes a failed check result on the row, and any other exception propagates and
 * ends the validation.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.operation.closeperiod.ClosePeriodService;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 期末对账检查
 * <p>A business app's books are reconciled with the general ledger for the period being closed
 * (fi.frm ReconciliationService.execute). The service raises code "2" when they don't agree and
 * "7" when it could not reconcile; either fails the book. The general ledger itself is not
 * reconciled.</p>
 */
public class IntellCheckValidator extends AbstractClosePeriodValidator {

    /**
     * Codes read from the reconciliation service's KDBizException: "2" opens the reconciliation
     * result form, while "7" shows only the exception's message.
     */
    private static final String FAIL = "2";
    private static final String ERROR = "7";
    /**
     * Passed in the menu id slot of both kinds of failed result.
     */
    private static final String ICON = "/icons/pc/entrance/zz_pztx_48_48.png";

    private final Table<Long, Long, ClosePeriodService.CloseData> closeDataTable;

    public IntellCheckValidator(Table<Long, Long, ClosePeriodService.CloseData> closeDataTable) {
        this.closeDataTable = closeDataTable;
    }

    @Override
    public void doValidate() {
        // The ledger app is skipped; the comparison ignores case.
        if ("gl".equalsIgnoreCase(getAppNumber())) {
            return;
        }
        String checkItem = ResManager.loadKDString("期末对账检查", "ClosePeriodOp_29", "bos-ext-fi");
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            long orgId = getBookRegisterInfoAccessor().getCloseOrgId(dataEntity.getDataEntity());
            long bookTypeId = getBookRegisterInfoAccessor().getCloseBookTypeId(dataEntity.getDataEntity());
            ClosePeriodService.CloseData closeData = closeDataTable.get(orgId, bookTypeId);
            if (closeData == null) {
                continue;
            }
            Map<String, Object> param = new HashMap<>(5);
            param.put("periodId", closeData.getClosePeriodId());
            param.put("appNumber", getAppNumber());
            // 应付和出纳没有账簿，该账簿id传0
            boolean noBook = "ap".equalsIgnoreCase(getAppNumber()) || "cas".equalsIgnoreCase(getAppNumber());
            // Every other app passes the id of the book that BookInitialize found for this org and
            // book type.
            param.put("bizBookId", noBook ? 0L : closeData.getBookVO().getId());
            param.put("orgId", orgId);
            param.put("init", false);
            try {
                DispatchServiceHelper.invokeBizService("fi", "frm", "ReconciliationService", "execute",
                        new Object[] {JSONObject.toJSONString(param)});
                recordItemResult(orgId, bookTypeId, CloseCheckItemResult.buildSuccess(checkItem, null));
            } catch (KDBizException e) {
                // An exception without an error code matches neither constant and so is rethrown.
                String code = e.getErrorCode() == null ? null : e.getErrorCode().getCode();
                // The exception's first argument, if there is one, becomes the form query;
                // otherwise the query is null.
                String query = e.getArgs() != null && e.getArgs().length > 0 ? String.valueOf(e.getArgs()[0]) : null;
                if (FAIL.equals(code)) {
                    addCheckItemResult(dataEntity, orgId, bookTypeId, CloseCheckItemResult.buildFailed(checkItem,
                            ResManager.loadKDString("本期与总账对账不平。", "ClosePeriodOp_28", "bos-ext-fi"), ICON,
                            "frm_reconciliation_rst_fst", query));
                } else if (ERROR.equals(code)) {
                    addCheckItemResult(dataEntity, orgId, bookTypeId,
                            CloseCheckItemResult.buildFailed(checkItem, e.getMessage(), ICON, null, query));
                } else {
                    // Rethrowing stops the loop, so the remaining rows are not reconciled.
                    throw e;
                }
            }
        }
    }
}
