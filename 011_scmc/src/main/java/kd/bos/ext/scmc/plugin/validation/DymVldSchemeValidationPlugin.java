/*
 * Keeps one dynamic validation scheme as a custom validation's parameter, stored as JSON
 * {"vldschemeid": id}. showValidation puts the stored id into the "vldscheme" field, and
 * returnValidation writes the chosen object's id back. checkValidation shows a tip and returns
 * false when no scheme is chosen.
 */
package kd.bos.ext.scmc.plugin.validation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.entity.validation.CustValidation;
import kd.bos.metadata.entity.validation.CustValidationParamPlugin;

/**
 * 表单某字段仅可选择特定的动态校验方案修改表单
 */
public class DymVldSchemeValidationPlugin extends CustValidationParamPlugin {

    private static final String KEY_VLDSCHEME = "vldscheme";

    public boolean checkValidation(StringBuilder msgBuilder){
        Object vldScheme = this.getModel().getValue(KEY_VLDSCHEME);
        if(vldScheme == null){
            this.getView().showTipNotification(ResManager.loadKDString("校验方案不能为空。", "DymVldSchemeValidationPlugin_0", "bos-ext-scmc"));
            return false;
        }

        return true;
    }

    @Override
    protected void showValidation(CustValidation v) {
        //获取参数
        Map<String, Object> mapParam = new HashMap<>();
        String paramValue = v.getParameter();
        if (StringUtils.isNotBlank(paramValue)) {
            // A blank parameter leaves the map empty, so the field is set to null.
            mapParam = (Map<String, Object>) SerializationUtils.fromJsonString(paramValue, Map.class);
        }
        //将参数填写到页面字段中
        String vldSchemeId = (String)mapParam.get("vldschemeid");
        getModel().setValue(KEY_VLDSCHEME, vldSchemeId);
    }

    @Override
    protected void returnValidation(CustValidation v) {
        //将页面数据填写到参数字段中
        Map<String, Object> mapParam = new HashMap<>();
        DynamicObject vldScheme = (DynamicObject)this.getModel().getValue(KEY_VLDSCHEME);
        // With no scheme chosen, an empty JSON object is stored.
        if (vldScheme != null) {
            mapParam.put("vldschemeid", vldScheme.getString("id"));
        }
        String paramValue = SerializationUtils.toJsonString(mapParam);
        v.setParameter(paramValue);
    }
}
