/*
 * Holds the outcome of three bill rule checks as nullable Integer flags, where -1 is FLAG_HANDING,
 * 0 failed, 1 success, and null means no value was set. The check methods read these flags, and
 * needCheckBankWorkCal combines them to decide whether the bank work calendar check should still
 * run.
 */
package kd.bos.ext.fi.entity;

import java.io.Serializable;

public class OpBizRuleExecStatus implements Serializable {
    private static final long serialVersionUID = -2865057711035503056L;
    public static final String OPTION_KEY = "opBizRuleExecStatus";
    public static final int FLAG_HANDING = -1;
    public static final int FLAG_FAILED = 0;
    public static final int FLAG_SUCCESS = 1;
    private Integer suspectRepeatCheck;
    private Integer pandaWarningCheck;
    private Integer bankWorkCalCheck;

    public Integer getSuspectRepeatCheck() {
        return this.suspectRepeatCheck;
    }

    public void setSuspectRepeatCheck(Integer suspectRepeatCheck) {
        this.suspectRepeatCheck = suspectRepeatCheck;
    }

    public Integer getPandaWarningCheck() {
        return this.pandaWarningCheck;
    }

    public void setPandaWarningCheck(Integer pandaWarningCheck) {
        this.pandaWarningCheck = pandaWarningCheck;
    }

    public Integer getBankWorkCalCheck() {
        return this.bankWorkCalCheck;
    }

    public void setBankWorkCalCheck(Integer bankWorkCalCheck) {
        this.bankWorkCalCheck = bankWorkCalCheck;
    }

    public boolean checkPandaWarning() {
        // Comparing with an int unboxes the flag; null is tested first, so an unset flag counts as
        // passed here.
        return this.getPandaWarningCheck() == null || this.getPandaWarningCheck() == FLAG_SUCCESS;
    }

    public boolean checkSuspectRepeat() {
        return this.getSuspectRepeatCheck() == null || this.getSuspectRepeatCheck() == FLAG_SUCCESS;
    }

    public boolean checkBankWorkCalSuccess() {
        // Unlike checkBankWorkCal, an unset flag counts as not succeeded here.
        return this.getBankWorkCalCheck() != null && this.getBankWorkCalCheck() == FLAG_SUCCESS;
    }

    public boolean checkBankWorkCal() {
        return this.getBankWorkCalCheck() == null || this.getBankWorkCalCheck() == FLAG_SUCCESS;
    }

    public boolean bankWorkCalHandling() {
        // True for any set flag other than -1, so 0 and 1 both make this true while null and -1
        // make it false.
        return this.getBankWorkCalCheck() != null && this.getBankWorkCalCheck() != FLAG_HANDING;
    }

    public boolean suspectRepeatHandling() {
        return this.getSuspectRepeatCheck() != null && this.getSuspectRepeatCheck() != FLAG_HANDING;
    }

    public boolean needCheckBankWorkCal() {
        // Example: pandaWarning null, suspectRepeat 1, bankWorkCal -1 gives true; setting
        // bankWorkCal to 0 or 1 gives false, as does a pandaWarning of 0.
        return this.checkPandaWarning() && this.checkSuspectRepeat() && !this.bankWorkCalHandling();
    }
}
