/*
 * Abstract control for condition expressions in the rule engine. It opens a modal expression view
 * form that receives the current value as "conditions". It builds a scene's input parameter list,
 * with or without targets, and turns the stored JSON value into a one-entry expression map.
 * Setting a non-empty scene pushes a refreshed "param" and "valueParam" payload to the client, and
 * validation runs on the raw value.
 */
package kd.bos.ext.hr.ruleengine.controls;

import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public abstract class ConditionControl extends RuleControl implements ICondition {
    /**
     * 打开规则表达式框
     */
    public void openExpressView() {
        // Passing null means the view gets no "comparisonOpt" parameter.
        openExpressView(null);
    }

    /**
     * 打开规则表达式框
     */
    public void openExpressView(LinkedHashMap<String, Object> argsJson) {
        FormShowParameter bill = new FormShowParameter();
        bill.setStatus(OperationStatus.VIEW);
        bill.setFormId("brm_express_view");
        bill.getOpenStyle().setShowType(ShowType.Modal);
        bill.setHasRight(true);
        // The raw JSON value is handed over as is, and an empty value is passed as empty too.
        bill.setCustomParam("conditions", getValue());

        // Only the "comparisonOpt" entry of argsJson is forwarded, re-serialized to a JSON string,
        // and any other keys are ignored.
        if (null != argsJson) {
            bill.setCustomParam("comparisonOpt", SerializationUtils.toJsonString(argsJson.get("comparisonOpt")));
        }
        bill.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
        getView().showForm(bill);
    }

    /**
     * 获取控件入参
     */
    public List<Map<String, String>> getInputParam(Long sceneId) {
        // When targets are included, the ICondition default appends one extra node holding the
        // scene's targets after the plain parameters; otherwise only the ParamsUtil parameters are
        // returned.
        return this.getContainTarget() ? this.getInputParamContainTarget(sceneId, getShowMoreSceneParams())
                : getInputParamNoContainTarget(sceneId, getShowMoreSceneParams());
    }

    /**
     * 获取控件表达式
     *
     * @return Map<String, String> conditionExpress
     */
    public Map<String, String> getConditionExpress() {
        Map<String, String> conditionExpress = Maps.newHashMapWithExpectedSize(2);
        // A null or empty value gives {"value": ""} without parsing, so callers always get the
        // "value" key.
        if (StringUtils.isNotEmpty(getValue())) {
            RuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(getValue(), RuleConditionInfo.class);
            conditionExpress.put("value", ruleConditionInfo.getConditionExpressStr());
        } else {
            conditionExpress.put("value", "");
        }
        return conditionExpress;
    }

    @Override
    public void setScene(String scene) {
        super.setScene(scene);
        // The scene is stored by super first, then refreshed only when non-empty; a non-numeric
        // scene makes Long.parseLong throw after it has already been stored.
        if (StringUtils.isNotEmpty(scene)) {
            //更新参数
            Map<String, Object> data = Maps.newHashMapWithExpectedSize(2);
            data.put("param", getInputParam(Long.parseLong(scene)));
            data.put("valueParam", getInputValueParam(Long.parseLong(scene)));
            updateControlData(data);
        }
    }

    @Override
    public RuleValidateInfo validate() {
        // The result depends only on the current value string.
        return RuleValidateUtil.validCondition(getValue());
    }
}
