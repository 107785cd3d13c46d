/*
 * Describes one check outcome of a close run as the close-check list shows it. Instances come only
 * from the static builders, which set the state to "1" for success or "0" for failure. Failed
 * results can also carry a menu id (the validators pass an icon path), the form that shows what
 * failed and a serialized query for that form. The error level is the only field that can change
 * after building. ClosePeriodResultServiceHelper keeps these results as JSON.
 */
package kd.bos.ext.fi.operation.closeperiod.result;

import java.io.Serializable;
import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.fcm.ExecuteStatus;
import kd.bos.orm.query.QFilter;

/**
 * One check result of a close run, as the close-check list shows it: the check item, its state
 * ("1" passed, "0" failed), the message, an icon, and the form (with its query) that shows what
 * failed.
 */
public class CloseCheckItemResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String checkItem;
    private String checkState;
    private String message;
    private String menuId;
    private String formNumber;
    private String formQuery;
    /**
     * Every built result starts at Error; only setErrorLevel changes it.
     */
    private ErrorLevel errorLevel = ErrorLevel.Error;

    public static CloseCheckItemResult buildFailed(String checkItem, String message) {
        // Menu, form and query are left null, so the list has nothing to open for this result.
        return buildFailed(checkItem, message, null, null, null);
    }

    public static CloseCheckItemResult buildFailed(String checkItem, String message, String menuId, String formNumber,
            String formQuery) {
        return build(checkItem, "0", message, menuId, formNumber, formQuery);
    }

    public static CloseCheckItemResult buildSuccess(String checkItem, String message) {
        return build(checkItem, "1", message, null, null, null);
    }

    /**
     * A check item's result: failed unless it ran with success, showing the bills it found.
     */
    public static CloseCheckItemResult fromCheckResultWrapper(CheckExecutionResult.CheckResultWrapper wrapper) {
        // Each bill filter is serialized and the pieces are joined with ";", so two filters give
        // "f1;f2". A null filter array gives a null query.
        String query = wrapper.getBillFilters() == null ? null
                : Arrays.stream(wrapper.getBillFilters()).map(QFilter::toSerializedString).collect(Collectors.joining(";"));
        // Any status other than SUCCESS maps to "0". The online view id becomes the form to open,
        // and no menu id is set.
        return build(wrapper.getCheckItem().getName(), ExecuteStatus.SUCCESS == wrapper.getExecuteStatus() ? "1" : "0",
                wrapper.getErrMsg(), null, wrapper.getOnlineViewId(), query);
    }

    private static CloseCheckItemResult build(String checkItem, String checkState, String message, String menuId,
            String formNumber, String formQuery) {
        CloseCheckItemResult result = new CloseCheckItemResult();
        result.checkItem = checkItem;
        result.checkState = checkState;
        result.message = message;
        result.menuId = menuId;
        result.formNumber = formNumber;
        result.formQuery = formQuery;
        return result;
    }

    public String getCheckItem() {
        return checkItem;
    }

    public String getCheckState() {
        return checkState;
    }

    public String getMessage() {
        return message;
    }

    public String getMenuId() {
        return menuId;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public String getFormQuery() {
        return formQuery;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(ErrorLevel errorLevel) {
        this.errorLevel = errorLevel;
    }
}
