// Stand-in for the host platform: the validators' results of one operation, in order.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    private final List<Object> errorPkIds = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() { return validateErrors; }

    /** The ids of the bills the validators refused. */
    public List<Object> getErrorPkIds() { return errorPkIds; }

    public void addValidateError(String operationName, ValidateResult result) { validateErrors.add(result); }
}
