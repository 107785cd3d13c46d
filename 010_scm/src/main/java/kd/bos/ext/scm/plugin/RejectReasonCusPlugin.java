/*
 * Stores four on/off settings for a custom operation as a JSON parameter string: whether a reason
 * field is shown, whether a reason attachment field is shown, and whether each must be filled in.
 * showParameter parses the saved string and pushes the four values into the form model.
 * returnParameter reads them back from the model and serializes them into the parameter, so the
 * two methods form a load/save pair around the user's edits. check validates the model before
 * saving and rejects any mandatory setting whose matching visible setting is off.
 */
package kd.bos.ext.scm.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.scm.Util.LanguageUtil;
import kd.bos.ext.scm.operation.RejectParameter;
import kd.bos.metadata.entity.operation.CustOpParameterPlugin;
import kd.bos.metadata.entity.operation.CustOperationParameter;

public class RejectReasonCusPlugin extends CustOpParameterPlugin {

	/**
	 * Checks the two rules independently, so both messages can be appended in one call. It returns
	 * false if either mandatory flag is set while its matching visible flag is not; for example,
	 * reasonmustinput true with reasonvisible false appends the first message.
	 */
	public boolean check(StringBuilder msgBuilder) {
        boolean verify = true;
        Boolean reasonmustinput = (Boolean) this.getModel().getValue("reasonmustinput");
        Boolean reasonvisible = (Boolean) this.getModel().getValue("reasonvisible");
        if (reasonmustinput && !reasonvisible) {
            verify = false;
            String msg = ResManager.loadKDString("设置原因标题行勾选了“是否必录”，必须勾选显示。", "RejectReasonCusPlugin_0", "bos-ext-scm", new Object[0]);
            msgBuilder.append(msg);
        }
        Boolean reasonattmustinput = (Boolean) this.getModel().getValue("reasonattmustinput");
        Boolean reasonattvisible = (Boolean) this.getModel().getValue("reasonattvisible");
        if (reasonattmustinput && !reasonattvisible) {
            verify = false;
            String msg = ResManager.loadKDString("设置原因附件标题行勾选了“是否必录”，必须勾选显示。", "RejectReasonCusPlugin_1", "bos-ext-scm", new Object[0]);
            msgBuilder.append(msg);
        }
        return verify;
	}

	@Override
	protected void showParameter(CustOperationParameter operationParam) {
		// 给参数控件赋值(Map->动态属性页面赋值)
		Map<String, Object> mapParam = new HashMap<String, Object>();
		String paramValue = operationParam.getParameter();
		// A blank stored parameter leaves the map empty, so all four model values are set to null
		// instead of going through the JSON parser.
		if (StringUtils.isNotBlank(paramValue)) {
			mapParam = SerializationUtils.fromJsonString(paramValue, Map.class);
		}
		this.getModel().setValue(RejectParameter.REASON_VISIBLE, mapParam.get(RejectParameter.REASON_VISIBLE));
        this.getModel().setValue(RejectParameter.REASON_MUST_INPUT, mapParam.get(RejectParameter.REASON_MUST_INPUT));
        this.getModel().setValue(RejectParameter.REASON_ATT_VISIBLE, mapParam.get(RejectParameter.REASON_ATT_VISIBLE));
        this.getModel().setValue(RejectParameter.REASON_ATT_MUST_INPUT, mapParam.get(RejectParameter.REASON_ATT_MUST_INPUT));
	}

	@Override
	protected void returnParameter(CustOperationParameter operationParam) {
		// 从动态属性中拿出界面输入的值(动态属性->Map)
		Map<String, Object> mapParam = new HashMap<String, Object>();
		LanguageUtil.getDevLocalId();
		// The four flags are written under the same RejectParameter keys that showParameter reads,
		// so a saved parameter loads back into the same fields.
		mapParam.put(RejectParameter.REASON_VISIBLE, (Boolean) this.getModel().getValue(RejectParameter.REASON_VISIBLE));
        mapParam.put(RejectParameter.REASON_MUST_INPUT, (Boolean) this.getModel().getValue(RejectParameter.REASON_MUST_INPUT));
        mapParam.put(RejectParameter.REASON_ATT_VISIBLE, (Boolean) this.getModel().getValue(RejectParameter.REASON_ATT_VISIBLE));
        mapParam.put(RejectParameter.REASON_ATT_MUST_INPUT, (Boolean) this.getModel().getValue(RejectParameter.REASON_ATT_MUST_INPUT));
		// 使用序列化工具转成字符串
		String paramValue = SerializationUtils.toJsonString(mapParam);
		// 将Map转成的字符串传回到原有数据控件中
		operationParam.setParameter(paramValue);
	}

}
