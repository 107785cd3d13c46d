/*
 * Copies errors that earlier validators already placed in the validation context into the close
 * check result store, grouped by each bill's org and book type. Each error is matched to its bill
 * by primary key, and its message becomes both the title and the text of a failed check item.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.util.CollectionUtils;

/**
 * 结账、反结账操作默认校验结果收集器
 * <p>
 * 用于将操作校验上下文中已有的校验错误统一收集到结账检查结果记录中。
 * </p>
 */
public class DefaultValidatorResultCollector extends AbstractClosePeriodValidator {

    @Override
    public void doValidate() {

        List<ValidateResult> validateResults = getValidateContext().getValidateResults().getValidateErrors();

        if (CollectionUtils.isNotEmpty(validateResults)) {
            // Bills without a primary key are left out; if two bills share a key, the later one
            // wins.
            Map<Object, ExtendedDataEntity> books = Arrays.stream(getDataEntities())
                    .filter(x -> x.getBillPkId() != null)
                    .collect(Collectors.toMap(
                            ExtendedDataEntity::getBillPkId,
                            x -> x, (o, n) -> n));

            for (ValidateResult validateResult : validateResults) {
                List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();

                if (CollectionUtils.isNotEmpty(allErrorInfo)) {
                    for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                        ExtendedDataEntity book = books.get(operateErrorInfo.getPkValue());

                        // Errors whose key is not a bill in this batch are not recorded.
                        if (book == null) {
                            continue;
                        }

                        long orgId = getBookRegisterInfoAccessor().getCloseOrgId(book.getDataEntity());
                        long bookTypeId = getBookRegisterInfoAccessor().getCloseBookTypeId(book.getDataEntity());

                        // Items go only to the collector; no message is added to the validation
                        // result here.
                        recordItemResult(orgId, bookTypeId,
                                CloseCheckItemResult.buildFailed(operateErrorInfo.getMessage(),
                                        operateErrorInfo.getMessage()));
                    }
                }
            }
        }

    }

}
