// Stand-in for the host platform: base of a custom validation's parameter editor; on open the host shows the parameter, on OK it checks, then takes it back.
package kd.bos.metadata.entity.validation;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CustValidationParamPlugin extends AbstractFormPlugin {
    protected void showValidation(CustValidation v) {
    }

    protected void returnValidation(CustValidation v) {
    }

    public boolean checkValidation(StringBuilder msgBuilder) {
        return true;
    }
}
