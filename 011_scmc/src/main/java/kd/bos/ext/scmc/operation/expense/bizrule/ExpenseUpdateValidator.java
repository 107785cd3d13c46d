/*
 * A validator whose validate method adds no messages, so every entity passes.
 */
package kd.bos.ext.scmc.operation.expense.bizrule;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 报销单修改操作检验器
 *
 */
public class ExpenseUpdateValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}
