package kd.bos.ext.tmc.bizrule.fpm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The funds plan control rule on an operation: runs the try-control dispatch of
 * AbstractControlAction with the control type named in the rule's parameter ("controlType").
 */
public class FpmControlAction extends AbstractControlAction {
    @Override
    String getControlType() {
        String parameter = getBizRule() == null ? null : getBizRule().getParameter();
        JSONObject json = parameter == null || parameter.trim().isEmpty() ? new JSONObject() : JSON.parseObject(parameter);
        return json.getString("controlType");
    }
}
