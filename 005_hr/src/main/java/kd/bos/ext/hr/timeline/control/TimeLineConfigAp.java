/*
 * Designer-side metadata for the timeline control. It stores the time constraint mode, the logic
 * key list and three flags, and createRuntimeControl copies them into a fresh TimeLineConfig used
 * at runtime. Defaults differ from the runtime class: the start-date limit and cover flags start
 * false and needTimerDealCurrent starts true, while the runtime fields stay null until copied.
 * Getters carry script and property attributes so each value is exposed by name.
 */
package kd.bos.ext.hr.timeline.control;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.metadata.form.ControlAp;
import kd.bos.script.annotations.KSMethod;

@DataEntityTypeAttribute(name ="TimeLineConfigAp")
public class TimeLineConfigAp extends ControlAp<TimeLineConfig>{
	
	private static final long serialVersionUID = 8337474448692595693L;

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
	private Boolean startDateLimit = Boolean.FALSE;

	/**
	 * Defaults to not taking part in cover; exposed as property "isCover" through getCover and
	 * setCover.
	 */
	private Boolean isCover = Boolean.FALSE;

	/**
	 * Defaults to true, unlike the other two flags.
	 */
	private Boolean needTimerDealCurrent = Boolean.TRUE;


	public TimeLineConfigAp() {
		super();
	}
	
	@Override
	public TimeLineConfig createRuntimeControl() {
		// Each call builds a new control. The logic key list is handed over by reference, so the
		// metadata and the runtime control share the same list.
		TimeLineConfig timeLineConfig = new TimeLineConfig();
		timeLineConfig.setTimeConstraintMode(this.timeConstraintMode);
		timeLineConfig.setLogicKey(this.logicKey);
		timeLineConfig.setStartDateLimit(this.startDateLimit);
		timeLineConfig.setCover(this.isCover);
		timeLineConfig.setNeedTimerDealCurrent(this.needTimerDealCurrent);
		return timeLineConfig;
	}
	/**
	 * 时间约束方式
	 */
	@KSMethod
	@SimplePropertyAttribute(name = "timeConstraintMode")
	public String getTimeConstraintMode() {
		return timeConstraintMode;
	}
	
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
	 * Reports this control as a custom control.
	 */
	protected boolean getIsCustom() {
		return true;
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
