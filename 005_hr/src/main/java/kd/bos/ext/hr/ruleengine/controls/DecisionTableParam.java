/*
 * Decision table parameter control whose paramType chooses between a scene's input parameters
 * (condition columns) and its output parameters (result columns). The same choice drives both
 * validate and the "param" list sent in bindData. bindData sends one initial payload marked
 * "initing" and then flags the control as inited. The row operations each send a single command
 * key set to TRUE.
 */
package kd.bos.ext.hr.ruleengine.controls;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.ext.hr.ruleengine.utils.TypeOperatorsUtil;
import kd.bos.form.BindingContext;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

@KSObject
@DataEntityTypeAttribute(name = "kd.bos.ext.hr.ruleengine.controls.DecisionTableParam")
public class DecisionTableParam extends RuleControl {
    /**
     * 参数类型：input 为传入参数，其他为传出参数；默认input
     */
    private String paramType = "input";

    @Override
    public RuleValidateInfo validate() {
        // Input values are checked as condition parameters and all other values as result
        // parameters.
        return "input".equals(getParamType()) ? RuleValidateUtil.validDecisionTableConditionParams(getValue())
                : RuleValidateUtil.validDecisionTableResultParams(getValue());
    }

    @Override
    public void bindData(BindingContext object) {
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(16);
        // Marks this payload as the initial load so the client can tell it apart from later
        // updates.
        data.put("initing", Boolean.TRUE);
        data.put("value", getValue());
        data.put("comparisonOpt", TypeOperatorsUtil.getComparisonOperatorsMap());
        data.put("defaultRows", getDefaultRows());
        data.put("paramType", getParamType());
        data.put("showMoreSceneParams", getShowMoreSceneParams());
        String sceneId = getScene();

        // With no scene or a blank scene the "param" key is left out entirely, so the client gets
        // no parameter list.
        if (sceneId == null || sceneId.trim().isEmpty()) {
            // 未配置场景时不加载参数
        } else if ("input".equals(getParamType())) {
            // Only the input path honours showMoreSceneParams, and output parameters are always
            // fetched without it.
            data.put("param",
                    ParamsUtil.getInputParam(Long.valueOf(Long.parseLong(sceneId)), getShowMoreSceneParams()));
        } else {
            data.put("param", ParamsUtil.getOutputParam(Long.parseLong(sceneId)));
        }

        updateControlDataOnInit(data);

        // The control is flagged inited only after the initial data has been sent.
        this.setInited(Boolean.TRUE);
    }

    /**
     * 添加行
     */
    public void addRow() {
        // Only the command flag is sent and no row data goes with it; deleteRow, moveUp and
        // moveDown follow the same pattern with their own keys.
        updateControlData("addRow", Boolean.TRUE);
    }

    /**
     * 删除行
     */
    public void deleteRow() {
        updateControlData("deleteRow", Boolean.TRUE);
    }

    /**
     * 上移
     */
    public void moveUp() {
        updateControlData("moveUp", Boolean.TRUE);
    }

    /**
     * 下移
     */
    public void moveDown() {
        updateControlData("moveDown", Boolean.TRUE);
    }

    @KSMethod
    @SimplePropertyAttribute(name = "paramType")
    public String getParamType() {
        return get(paramType);
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
        set(paramType);
    }
}
