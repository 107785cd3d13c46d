/*
 * Runtime timeline control that holds the settings copied from its designer metadata: the time
 * constraint mode, a logic key list, and flags for limiting the editable start date, for covering,
 * and for deriving the current table's attached history. Fields start null and are filled through
 * the setters. Each getter is marked for script access and exposed as a simple property under the
 * name given in its attribute.
 */
package kd.bos.ext.hr.timeline.control;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.form.control.Html;
import kd.bos.script.annotations.KSMethod;

@DataEntityTypeAttribute(name ="kd.bos.ext.hr.timeline.control.TimeLineConfig")
public class TimeLineConfig extends Html {
	
	/**
	 * 时间约束方式
	 */
	private String timeConstraintMode;
	
	/**
	 * 逻辑主键
	 */
	private List<Map> logicKey;


	/**
	 * 是否限制可编辑起始日期
	 */
	private Boolean startDateLimit;

	/**
	 * Read and written through getCover and setCover, but exposed as property "isCover".
	 */
	private Boolean isCover;


	/**
	 * Exposed as property "needTimerDealCurrent"; stays null until the setter is called.
	 */
	private Boolean needTimerDealCurrent;
	
	/**
	 * 时间约束方式
	 */
	@KSMethod
	@SimplePropertyAttribute(name = "timeConstraintMode")
	public String getTimeConstraintMode() {
		return timeConstraintMode;
	}
	
	/**
	 * The setters carry no attributes; only the getters are annotated.
	 */
	public void setTimeConstraintMode(String timeConstraintMode) {
		this.timeConstraintMode = timeConstraintMode;
	}
	
	/**
	 * 逻辑主键
	 */
	@KSMethod
	@SimplePropertyAttribute(name = "logicKey")
	public List<Map> getLogicKey() {
		return logicKey;
	}
	
	public void setLogicKey(List<Map> logicKey) {
		this.logicKey = logicKey;
	}

	/**
	 * 是否限制可编辑起始日期
	 */
	@KSMethod
	@SimplePropertyAttribute(name = "startDateLimit")
	public Boolean getStartDateLimit() {
		return startDateLimit;
	}

	public void setStartDateLimit(Boolean startDateLimit) {
		this.startDateLimit = startDateLimit;
	}

	/**
	 * 是否参与覆盖
	 */
	@KSMethod
	@SimplePropertyAttribute(name = "isCover")
	public Boolean getCover() {
		return isCover;
	}

	public void setCover(Boolean cover) {
		isCover = cover;
	}

	/**
	 * 是否推算当前表的附属历史数据
	 */
	@KSMethod
	@SimplePropertyAttribute(name = "needTimerDealCurrent")
	public Boolean getNeedTimerDealCurrent() {
		return needTimerDealCurrent;
	}

	public void setNeedTimerDealCurrent(Boolean needTimerDealCurrent) {
		this.needTimerDealCurrent = needTimerDealCurrent;
	}
}
