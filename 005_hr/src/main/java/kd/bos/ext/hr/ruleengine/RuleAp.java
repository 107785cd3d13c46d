/*
 * Abstract base for rule-engine control descriptors. A subclass supplies a new runtime control
 * through getControl, and getRuleControl stamps the shared design properties onto it. The
 * createRuntimeControlBy* helpers then parse a JSON scene or policy string to set the business
 * app, scene and policy ids. getCustomCtlSchemaInfo fixes the isv and module and leaves the schema
 * id and name to the subclass.
 */
package kd.bos.ext.hr.ruleengine;

import java.util.Map;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.CtlSchemaInfo;
import kd.bos.ext.hr.ruleengine.controls.ResultControl;
import kd.bos.ext.hr.ruleengine.controls.RuleControl;
import kd.bos.metadata.form.ControlAp;
import kd.bos.script.annotations.KSMethod;

/**
 * 规则控件基类
 *
 */
public abstract class RuleAp extends ControlAp {

    private static final long serialVersionUID = 7609463227854060181L;

    protected Boolean hideButton = false;

    protected Integer defaultRows = 1;

    protected Boolean showDeleteOnlyOneRow = false;

    protected Boolean showMoreSceneParams = false;

    /**
     * Applied only by createRuntimeControlByPolicy; the scene variant and getRuleControl leave it
     * unset.
     */
    protected Boolean paramChange = true;

    public Map<String, Object> createControl() {
        return super.createControl();
    }

    /**
     * getRuleControl calls this for each build and configures the returned object in place.
     */
    protected abstract RuleControl getControl();

    protected RuleControl getRuleControl() {
        RuleControl ruleControl = getControl();
        // Every control built through this path is marked as containing targets, whatever the
        // designer set.
        ruleControl.setContainTarget(true);
        ruleControl.setHideButton(this.hideButton);
        // getLock comes from ControlAp, so the runtime control carries the descriptor's lock
        // setting.
        ruleControl.setLock(getLock());
        ruleControl.setDefaultRows(defaultRows);
        ruleControl.setShowDeleteOnlyOneRow(showDeleteOnlyOneRow);
        ruleControl.setShowMoreSceneParams(showMoreSceneParams);
        return ruleControl;
    }


    /**
     * 获取控件运行时
     *
     * @return 控件运行时对象
     */
    protected RuleControl createRuntimeControlByScene(String scene) {
        RuleControl ruleControl = getRuleControl();

        // A null or empty scene skips parsing and leaves bizApp and scene unset. For example,
        // {"bizappid":"a","sceneid":"s"} sets bizApp to "a" and sceneNoParam to "s"; a missing key
        // sets null.
        if (StringUtils.isNotEmpty(scene)) {
            @SuppressWarnings("unchecked") Map<String, String> sceneMap = SerializationUtils.fromJsonString(scene, Map.class);
            ruleControl.setBizApp(sceneMap.get("bizappid"));
            ruleControl.setSceneNoParam(sceneMap.get("sceneid"));
        }
        return ruleControl;
    }

    /**
     * 获取控件运行时
     *
     * @return 控件运行时对象
     */
    protected ResultControl createRuntimeControlByPolicy(String policy) {
        // The cast requires the subclass's getControl to return a ResultControl; otherwise it
        // throws ClassCastException.
        ResultControl ruleControl = (ResultControl) getRuleControl();

        if (StringUtils.isNotEmpty(policy)) {
            @SuppressWarnings("unchecked") Map<String, String> policyMap = SerializationUtils.fromJsonString(policy, Map.class);
            ruleControl.setBizApp(policyMap.get("bizappid"));
            ruleControl.setSceneNoParam(policyMap.get("sceneid"));
            ruleControl.setPolicy(policyMap.get("policyid"));
        }
        // Set whether or not a policy string was given, unlike the scene variant.
        ruleControl.setParamChange(this.paramChange);
        return ruleControl;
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
    protected CtlSchemaInfo getCustomCtlSchemaInfo(String schemaId, String schemaName) {
        CtlSchemaInfo schemaInfo = new CtlSchemaInfo();
        schemaInfo.setIsvId("kingdee");
        schemaInfo.setModuleId("hr");
        schemaInfo.setSchemaId(schemaId);
        schemaInfo.setSchemaName(schemaName);
        return schemaInfo;
    }

    @KSMethod
    @SimplePropertyAttribute(name = "hideButton")
    public Boolean getHideButton() {
        return hideButton;
    }

    public void setHideButton(Boolean hideButton) {
        this.hideButton = hideButton;
    }

    /**
     * The serialized property key is "hrDefaultRows", not the field name, so stored metadata uses
     * that key.
     */
    @KSMethod
    @SimplePropertyAttribute(name = "hrDefaultRows")
    public Integer getDefaultRows() {
        return defaultRows;
    }

    public void setDefaultRows(Integer defaultRows) {
        this.defaultRows = defaultRows;
    }

    @KSMethod
    @SimplePropertyAttribute(name = "showDeleteOnlyOneRow")
    public Boolean getShowDeleteOnlyOneRow() {
        return showDeleteOnlyOneRow;
    }

    public void setShowDeleteOnlyOneRow(Boolean showDeleteOnlyOneRow) {
        this.showDeleteOnlyOneRow = showDeleteOnlyOneRow;
    }

    @KSMethod
    @SimplePropertyAttribute(name = "showMoreSceneParams")
    public Boolean getShowMoreSceneParams() {
        return showMoreSceneParams;
    }

    public void setShowMoreSceneParams(Boolean showMoreSceneParams) {
        this.showMoreSceneParams = showMoreSceneParams;
    }

    @KSMethod
    @SimplePropertyAttribute(name = "paramChange")
    public Boolean getParamChange() {
        return paramChange;
    }

    public void setParamChange(Boolean paramChange) {
        this.paramChange = paramChange;
    }

}
