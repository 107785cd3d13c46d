/*
 * Base for close and anti-close validators. initialize resolves the target app, its book register
 * info and a result collector; validate runs the subclass's doValidate only when the validator's
 * in-transaction flag matches the current close context. Subclasses report through addError,
 * addFlatError, addCheckItemResult, addSuggestion or addCheckResultWrapper, and each of these
 * records the item in the collector. Items whose check state is "0" also become operation messages
 * or suggestions. The collector is flushed and dropped when validate ends, so initialize must run
 * before validate and the report helpers can only be used inside doValidate.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfoAccessor;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.operation.closeperiod.ClosePeriodContext;
import kd.bos.ext.fi.operation.closeperiod.option.ClosePeriodOption;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.ext.fi.operation.closeperiod.result.ClosePeriodResultCollector;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 结账、反结账操作校验器基类
 * <p>
 * 此类将结账检查结果分为错误和明细两类，
 * 错误信息会加入操作校验结果，
 * 明细结果会记录到结账检查结果记录中。
 * </p>
 */
public abstract class AbstractClosePeriodValidator extends AbstractValidator {

    /**
     * 结账错误细节错误码枚举
     */
    public enum ClosePeriodErrorCode {
        /**
         * 建议
         */
        SUGGESTION_0001
    }

    private static final Log LOG = LogFactory.getLog(AbstractClosePeriodValidator.class);

    // 目标业务模型id
    private String appNumber;

    // 结账基础信息
    private BookRegisterInfo bookRegisterInfo;

    // 结账信息访问器
    private BookRegisterInfoAccessor bookRegisterInfoAccessor;

    // 结账结果记录收集器
    private ClosePeriodResultCollector collector;

    /**
     * 是否在事务内运行校验器
     * <p>只有与当前结账上下文的事务内校验标识一致时才执行校验，默认值: false</p>
     */
    private boolean runInTX = false;

    /**
     * 建议
     */
    private List<OperateErrorInfo> suggestions;

    @Override
    public void initialize() {
        super.initialize();

        // The app number comes from the operation option, with the bill entity type's own app
        // number passed as the second argument. The book register info and its accessor are then
        // both built for that app.
        this.appNumber = ClosePeriodOption.getBizAppNumber(getOption(),
                getValidateContext().getBillEntityType().getBizAppNumber());
        this.bookRegisterInfo = BookRegisterService.queryByBizApp(this.appNumber);
        this.bookRegisterInfoAccessor = new BookRegisterInfoAccessor(this.bookRegisterInfo);

        // A new collector is made on each initialize, tied to this operation's option and close
        // event ID. It is written out and released in the finally block of validate.
        this.collector = new ClosePeriodResultCollector(getOption(), ClosePeriodOption.getCloseEventId(getOption()));

        LOG.info("Close period validator initialize: {},appNum: {}, bookRegisterInfo: {}.", this.getClass().getName(),
                this.appNumber, this.bookRegisterInfo);
    }

    @Override
    public void validate() {
        try {
            ClosePeriodContext closePeriodContext = ClosePeriodContext.get();
            // With no close context the validator counts as running outside a transaction, so only
            // validators left at the default runInTX of false run then.
            boolean validateInTX = closePeriodContext != null && closePeriodContext.isValidateInTX();
            // 只有和事务上下文环境一致的校验器才执行校验
            if (validateInTX == isRunInTX()) {
                LOG.info("Close period validator start: {}.", this.getClass().getName());
                // Suggestions are reset only for runs that pass the transaction check. Otherwise
                // getSuggestions returns whatever the field already held, or an empty list if it
                // was never set.
                this.suggestions = new ArrayList<>(dataEntities.length);
                doValidate();
            }
        } finally {
            LOG.info("Close period validator end: {}.", this.getClass().getName());
            // The collector is closed even when doValidate throws or is skipped, so recorded
            // results are still written. Setting it to null stops the same results from being
            // closed again on a later call.
            if (collector != null) {
                collector.close();
                collector = null;
            }
        }
    }

    /**
     * 子类校验器重写此方法，进行实际校验
     */
    public abstract void doValidate();

    /**
     * 获取校验器的目标应用appNumber
     *
     * @return 返回目标应用appNumber
     */
    public String getAppNumber() {
        return appNumber;
    }

    /**
     * 获取校验器目标应用的账簿信息
     *
     * @return 返回目标应用的账簿信息
     */
    public BookRegisterInfo getBookRegisterInfo() {
        return bookRegisterInfo;
    }

    /**
     * 获取校验器目标应用的账簿信息访问器，用于访问账簿相关信息
     *
     * @return 返回校验器目标应用的账簿信息访问器
     */
    public BookRegisterInfoAccessor getBookRegisterInfoAccessor() {
        return bookRegisterInfoAccessor;
    }

    /**
     * 获取是否事务内运行校验器标识
     */
    public boolean isRunInTX() {
        return runInTX;
    }

    /**
     * 设置是否事务内运行校验器标识
     *
     * @param runInTX 校验器是否在事务内运行
     */
    public void setRunInTX(boolean runInTX) {
        this.runInTX = runInTX;
    }

    protected void addFlatError(ExtendedDataEntity dataEntity, long orgId, long bookTypeId,
                                String message) {
        // Uses the message as both title and text at FatalError level, whereas the four-argument
        // addError below uses Error level.
        addError(dataEntity, orgId, bookTypeId, message, message, ErrorLevel.FatalError);
    }

    protected void addError(ExtendedDataEntity dataEntity, long orgId, long bookTypeId, String message) {
        addError(dataEntity, orgId, bookTypeId, message, message, ErrorLevel.Error);
    }

    protected void addError(ExtendedDataEntity dataEntity, long orgId, long bookTypeId, String title, String message,
                            ErrorLevel errorLevel) {
        CloseCheckItemResult closeCheckItemResult = CloseCheckItemResult.buildFailed(title, message);
        closeCheckItemResult.setErrorLevel(errorLevel);
        addCheckItemResult(dataEntity, orgId, bookTypeId, closeCheckItemResult);
    }

    protected void addCheckItemResult(ExtendedDataEntity dataEntity, long orgId, long bookTypeId,
                                      CloseCheckItemResult itemResult) {
        // Every item is first recorded for the result store. Only items whose check state is "0"
        // also reach the operation result, titled by the check item when one is set.
        recordItemResult(orgId, bookTypeId, itemResult);

        if ("0".equals(itemResult.getCheckState())) {
            if (StringUtils.isNotEmpty(itemResult.getCheckItem())) {
                addMessage(dataEntity, itemResult.getCheckItem(), itemResult.getMessage(),
                        itemResult.getErrorLevel());
            } else {
                addMessage(dataEntity, itemResult.getMessage(), itemResult.getErrorLevel());
            }
        }
    }

    protected void addSuggestion(ExtendedDataEntity dataEntity, long orgId, long bookTypeId,
                                 CloseCheckItemResult itemResult) {
        recordItemResult(orgId, bookTypeId, itemResult);

        // Suggestions go to the suggestions list, not to the validator's messages, with Info
        // level, the SUGGESTION_0001 code and the bill's primary key.
        if ("0".equals(itemResult.getCheckState())) {
            OperateErrorInfo errorInfo = new OperateErrorInfo(ClosePeriodErrorCode.SUGGESTION_0001.name(),
                    ErrorLevel.Info, dataEntity.getBillPkId());
            errorInfo.setTitle(itemResult.getCheckItem());
            errorInfo.setMessage(itemResult.getMessage());
            // suggestions is created only in validate, so this path must run inside doValidate.
            suggestions.add(errorInfo);
        }
    }

    /**
     * 添加检查结果，根据 checkResultWrapper 中的建议类型决定添加到错误信息还是建议信息中
     */
    protected void addCheckResultWrapper(ExtendedDataEntity dataEntity, long orgId, long bookTypeId,
                                         CheckExecutionResult.CheckResultWrapper checkResultWrapper) {
        CloseCheckItemResult itemResult = CloseCheckItemResult.fromCheckResultWrapper(checkResultWrapper);
        // Only SUGGEST_TYPE_ERR is treated as an error. Every other suggest type, null included,
        // becomes a suggestion.
        if (!CheckItemDetail.SUGGEST_TYPE_ERR.equals(checkResultWrapper.getCheckItem().getSuggestType())) {
            addSuggestion(dataEntity, orgId, bookTypeId, itemResult);
        } else {
            addCheckItemResult(dataEntity, orgId, bookTypeId, itemResult);
        }
    }

    protected void recordItemResult(long orgId, long bookTypeId, CloseCheckItemResult itemResult) {
        // The collector exists only from initialize until the end of validate; calls outside that
        // span find it null.
        collector.collect(orgId, bookTypeId, itemResult);
    }

    /**
     * 获取校验器验证结果中的建议信息
     * 
     * @return 建议信息列表
     */
    public List<OperateErrorInfo> getSuggestions() {
        if (this.suggestions == null) {
            return Collections.emptyList();
        } else {
            return this.suggestions;
        }
    }
}
