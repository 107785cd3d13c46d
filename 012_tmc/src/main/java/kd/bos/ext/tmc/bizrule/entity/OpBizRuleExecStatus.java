/*
 * Records the results of three business-rule checks (suspect repeat, panda warning, bank workday)
 * as nullable Integer flags and works out which remaining check should run. A flag is null when
 * unset, or FLAG_HANDING, FLAG_FAILED or FLAG_SUCCESS. The check* methods treat null as passed,
 * and the needCheck* methods combine them with the *Handling methods.
 */
package kd.bos.ext.tmc.bizrule.entity;

import java.io.Serializable;

/**
 * 操作规则执行情况
 */

public class OpBizRuleExecStatus implements Serializable {

	private static final long serialVersionUID = -2865057711035503056L;
	public static final String OPTION_KEY = "opBizRuleExecStatus";

	public static final int FLAG_HANDING = -1; // 处理中
	public static final int FLAG_FAILED = 0; // 失败
	public static final int FLAG_SUCCESS = 1; // 成功

	private Integer suspectRepeatCheck; // 可疑重复校验
	private Integer pandaWarningCheck; // 熊猫预警校验
	private Integer bankWorkCalCheck; // 银行工作日校验

	public Integer getSuspectRepeatCheck() {
		return suspectRepeatCheck;
	}

	public void setSuspectRepeatCheck(Integer suspectRepeatCheck) {
		this.suspectRepeatCheck = suspectRepeatCheck;
	}

	public Integer getPandaWarningCheck() {
		return pandaWarningCheck;
	}

	public void setPandaWarningCheck(Integer pandaWarningCheck) {
		this.pandaWarningCheck = pandaWarningCheck;
	}

	public Integer getBankWorkCalCheck() {
		return bankWorkCalCheck;
	}

	public void setBankWorkCalCheck(Integer bankWorkCalCheck) {
		this.bankWorkCalCheck = bankWorkCalCheck;
	}

	public boolean checkPandaWarning() {
		return getPandaWarningCheck() == null || getPandaWarningCheck().intValue() == FLAG_SUCCESS;
	}

	public boolean checkSuspectRepeat() {
		return getSuspectRepeatCheck() == null || getSuspectRepeatCheck().intValue() == FLAG_SUCCESS;
	}

	public boolean checkBankWorkCal() {
		return getBankWorkCalCheck() == null || getBankWorkCalCheck().intValue() == FLAG_SUCCESS;
	}

	/**
	 * True for a set flag other than FLAG_HANDING, so FLAG_FAILED and FLAG_SUCCESS both count;
	 * null gives false.
	 */
	public boolean bankWorkCalHandling() {
		return getBankWorkCalCheck() != null && getBankWorkCalCheck().intValue() != FLAG_HANDING;
	}

	public boolean suspectRepeatHandling() {
		return getSuspectRepeatCheck() != null && getSuspectRepeatCheck().intValue() != FLAG_HANDING;
	}

	public boolean pandaWarningHandling() {
		return getPandaWarningCheck() != null && getPandaWarningCheck().intValue() != FLAG_HANDING;
	}

	/**
	 * A check is due only when the other two checks pass and its own flag is null or FLAG_HANDING.
	 * For example, bank workday 1, suspect repeat null and panda warning -1 gives true. Panda
	 * warning 0 or 1 gives false, and so does bank workday 0.
	 */
	public boolean needCheckPandaWarning() {
		return checkBankWorkCal() && checkSuspectRepeat() && !pandaWarningHandling();
	}

	public boolean needCheckSuspectRepeat() {
		return checkBankWorkCal() && checkPandaWarning() && !suspectRepeatHandling();
	}

}
