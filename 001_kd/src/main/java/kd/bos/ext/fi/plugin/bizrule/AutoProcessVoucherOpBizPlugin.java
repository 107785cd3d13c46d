/*
 * Edits the parameter of the automatic voucher processing rule. checkParameter rejects the form
 * while the processway field is blank, and getParameter wraps the chosen way in an
 * AutoProcessVoucherParameter and serializes it to JSON.
 */
package kd.bos.ext.fi.plugin.bizrule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.operation.bizrule.AutoProcessVoucherParameter;
import kd.bos.metadata.entity.operation.AbstractOpBizRuleParameterEdit;

/** 
 * @desc : 自动处理凭证业务规则配置插件
 */
public class AutoProcessVoucherOpBizPlugin extends AbstractOpBizRuleParameterEdit{

    @Override
    public boolean checkParameter(){
    	// A missing, empty or whitespace-only value shows a tip asking for a processing strategy,
    	// and the check fails.
    	if (StringUtils.isBlank(getModel().getValue("processway"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“处理策略”。",
                    "AutoProcessVoucherOpBizPlugin_0", "bos-ext-fi"));
            return false;
        }
        return true;
    }
    @Override
    public String getParameter(){
        AutoProcessVoucherParameter autoProcessVoucherParameter =  new AutoProcessVoucherParameter();
        // The raw field value is cast to String; a non-string value would throw ClassCastException
        // here.
        autoProcessVoucherParameter.setProcessWay((String)getModel().getValue("processway"));
        return SerializationUtils.toJsonString(autoProcessVoucherParameter);
    }
    
}
