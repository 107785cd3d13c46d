// Stand-in for the host platform: runs an operation's validators in order on the validate context; the operation service says how each one runs.
package kd.bos.service.operation.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResultCollection;

public class ValidationService {
    private final List<AbstractValidator> validators = new ArrayList<>();
    private BiConsumer<AbstractValidator, ValidateContext> runner = (v, c) -> v.validate();

    public List<AbstractValidator> getValidators() {
        return validators;
    }

    public void setRunner(BiConsumer<AbstractValidator, ValidateContext> runner) {
        this.runner = runner;
    }

    public ValidateResultCollection validate(ValidateContext validateContext) {
        for (AbstractValidator validator : new ArrayList<>(validators)) {
            runner.accept(validator, validateContext);
        }
        return validateContext.getValidateResults();
    }
}
