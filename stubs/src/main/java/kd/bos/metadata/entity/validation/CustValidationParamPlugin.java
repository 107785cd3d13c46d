// Stand-in for the host platform: base of a custom validation's parameter editor; on open it loads the stored parameter, on OK it takes it back.
package kd.bos.metadata.entity.validation;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CustValidationParamPlugin extends AbstractFormPlugin {
    private CustValidation validation = new CustValidation();

    protected void showValidation(CustValidation v) {
    }

    protected void returnValidation(CustValidation v) {
    }

    /** The host's check on OK, before returnValidation; false keeps the editor open. */
    public boolean checkValidation(StringBuilder msgBuilder) {
        return true;
    }

    protected Object loadParameter() {
        return validation;
    }

    /** The host's part on open: the validation with its stored parameter. */
    public void openWith(String parameter) {
        validation = new CustValidation();
        validation.setParameter(parameter);
        showValidation(validation);
    }

    /** The host's part on OK: returnValidation fills the validation; its parameter goes back. */
    public String clickOk() {
        returnValidation(validation);
        return validation.getParameter();
    }
}
