/*
 * Edits the parameter of the rule that saves form data to a data market. It requires an
 * error-handling choice in the errorhandletype field before the check passes. It then stores that
 * choice in an AutoSaveFormDataToDataMarketParameter serialized to JSON.
 */
package kd.bos.ext.fi.plugin.bizrule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.operation.bizrule.AutoSaveFormDataToDataMarketParameter;
import kd.bos.metadata.entity.operation.AbstractOpBizRuleParameterEdit;
import kd.bos.util.StringUtils;

public class AutoSaveFormDataToDataMarketOpBizPlugin extends AbstractOpBizRuleParameterEdit {

	/**
	 * Field key shared by the check and the serialization, so both read the same model value.
	 */
	private static final String ErrorHandleType_Field = "errorhandletype";
	
	@Override
	public boolean checkParameter() {
		// A null or whitespace-only value shows a tip asking for an error-handling strategy and
		// fails the check.
		if(StringUtils.isBlank((String)getModel().getValue(ErrorHandleType_Field))) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择异常处理的策略。",
                    "AutoSaveFormDataToDataMarketOpBizPlugin_0", "bos-ext-fi"));
            return false;
		}
		
		return true;
	}
	
	@Override
	public String getParameter() {
		
		AutoSaveFormDataToDataMarketParameter autoSaveFormDataToDataMarketParameter = new AutoSaveFormDataToDataMarketParameter();
		// The stored value is the raw field text after a cast to String, so a non-string value
		// would throw here.
		autoSaveFormDataToDataMarketParameter.setErrorHandleType((String)getModel().getValue(ErrorHandleType_Field));
		return SerializationUtils.toJsonString(autoSaveFormDataToDataMarketParameter);
	}

}
