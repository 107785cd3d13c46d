package kd.bos.ext.fi.operation.bizrule;

/**
 * The stored parameter of the save-form-data-to-data-market business rule: what to do when saving fails.
 */
public class AutoSaveFormDataToDataMarketParameter {

    private String errorHandleType;

    public String getErrorHandleType() {
        return errorHandleType;
    }

    public void setErrorHandleType(String errorHandleType) {
        this.errorHandleType = errorHandleType;
    }
}
