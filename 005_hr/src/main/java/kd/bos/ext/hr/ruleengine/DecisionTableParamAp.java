/*
 * Design-time descriptor for the decision-table parameter control. It holds three
 * designer-editable properties exposed through annotated getters and copies them onto a new
 * DecisionTableParam when the runtime control is built. It registers as a custom control under the
 * hr module with schema id "decisiontableparam".
 */
package kd.bos.ext.hr.ruleengine;

import java.util.Map;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.CtlSchemaInfo;
import kd.bos.ext.hr.ruleengine.controls.DecisionTableParam;
import kd.bos.metadata.form.ControlAp;
import kd.bos.script.annotations.KSMethod;

public class DecisionTableParamAp extends ControlAp {

    private static final long serialVersionUID = 7525726428847583601L;

    /**
     * One row is shown unless the designer sets another count.
     */
    protected Integer defaultRows = 1;

    /**
     * Same value as RuleConstants.PARAM_TYPE_INPUT.
     */
    protected String paramType = "input";

    protected Boolean showMoreSceneParams = false;

    @Override
    public Map<String, Object> createControl() {
        return super.createControl();
    }

    /**
     * 获取控件运行时
     *
     * @return 控件运行时对象
     */
    @Override
    protected DecisionTableParam createRuntimeControl() {
        DecisionTableParam decisionTableParam = new DecisionTableParam();
        // The values are read at the moment the runtime control is built. Because Integer, String
        // and Boolean are immutable, a later setter call does not change a control that was
        // already created.
        decisionTableParam.setDefaultRows(defaultRows);
        decisionTableParam.setParamType(paramType);
        decisionTableParam.setShowMoreSceneParams(showMoreSceneParams);
        return decisionTableParam;
    }

    /**
     * 是否为自定义控件
     *
     * @return 始终为 true
     */
    @Override
    protected boolean getIsCustom() {
        return true;
    }

    /**
     * 获取控件自定义信息
     *
     * @return 控件命名空间对象
     */
    @Override
    protected CtlSchemaInfo getCustomCtlSchemaInfo() {
        CtlSchemaInfo schemaInfo = new CtlSchemaInfo();
        schemaInfo.setIsvId("kingdee");
        schemaInfo.setModuleId("hr");
        schemaInfo.setSchemaId("decisiontableparam");
        // The display name is loaded by key from the bos-ext-hr resource project, so it follows
        // the current language.
        schemaInfo.setSchemaName(ResManager.loadKDString("决策表参数", "DecisionTableParamAp_1", "bos-ext-hr"));
        return schemaInfo;
    }

    /**
     * The metadata property is named "defaultRows" here, while RuleAp exposes its row count as
     * "hrDefaultRows".
     */
    @KSMethod
    @SimplePropertyAttribute(name = "defaultRows")
    public Integer getDefaultRows() {
        return defaultRows;
    }

    public void setDefaultRows(Integer defaultRows) {
        this.defaultRows = defaultRows;
    }

    @KSMethod
    @SimplePropertyAttribute(name = "paramType")
    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    @KSMethod
    @SimplePropertyAttribute(name = "showMoreSceneParams")
    public Boolean getShowMoreSceneParams() {
        return showMoreSceneParams;
    }

    public void setShowMoreSceneParams(Boolean showMoreSceneParams) {
        this.showMoreSceneParams = showMoreSceneParams;
    }
}
