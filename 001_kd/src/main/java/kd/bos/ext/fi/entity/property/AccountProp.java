package kd.bos.ext.fi.entity.property;

import kd.bos.entity.property.BasedataProp;

/**
 * An account field: a base-data field that names the fields holding its chart of accounts and its period,
 * and whether the lookup shows the accounts' full names.
 */
public class AccountProp extends BasedataProp {

    private String acctTableField;
    private String periodField;
    private boolean displayFullname;

    public String getAcctTableField() {
        return acctTableField;
    }

    public void setAcctTableField(String acctTableField) {
        this.acctTableField = acctTableField;
    }

    public String getPeriodField() {
        return periodField;
    }

    public void setPeriodField(String periodField) {
        this.periodField = periodField;
    }

    public boolean isDisplayFullname() {
        return displayFullname;
    }

    public void setDisplayFullname(boolean displayFullname) {
        this.displayFullname = displayFullname;
    }
}
