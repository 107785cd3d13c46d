/*
 * Descriptor for the rule-condition control. getControl yields a RuleCondition, and
 * createRuntimeControl configures it through the base, then applies the stored policy JSON and
 * showValueType. The schema id is "rulecondition".
 */
package kd.bos.ext.hr.ruleengine;

import java.util.Map;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.CtlSchemaInfo;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.script.annotations.KSMethod;

public class RuleConditionAp extends RuleAp {

    private static final long serialVersionUID = -8467655208358302630L;

    /**
     * JSON string read for its bizappid, sceneid and policyid keys when the runtime control is
     * built.
     */
    private String policy;

    protected Boolean showValueType = true;

    /**
     * 获取控件运行时
     *
     * @return 控件运行时对象
     */
    @Override
    protected RuleCondition createRuntimeControl() {
        // The cast holds because getControl in this class returns a RuleCondition.
        RuleCondition ruleControl = (RuleCondition) getRuleControl();

        // Parsing matches RuleAp.createRuntimeControlByPolicy, but this path never sets
        // paramChange. An empty policy leaves app, scene and policy unset.
        if (StringUtils.isNotEmpty(policy)) {
            @SuppressWarnings("unchecked") Map<String, String> policyMap = SerializationUtils.fromJsonString(policy, Map.class);
            ruleControl.setBizApp(policyMap.get("bizappid"));
            ruleControl.setSceneNoParam(policyMap.get("sceneid"));
            ruleControl.setPolicy(policyMap.get("policyid"));
        }
        ruleControl.setShowValueType(this.showValueType);
        // Repeats the value getRuleControl already set, so the result is unchanged.
        ruleControl.setShowMoreSceneParams(this.showMoreSceneParams);
        return ruleControl;
    }

    protected RuleCondition getControl() {
        return new RuleCondition();
    }


    /**
     * 获取控件自定义信息
     *
     * @return 控件命名空间对象
     */
    @Override
    protected CtlSchemaInfo getCustomCtlSchemaInfo() {
        return getCustomCtlSchemaInfo("rulecondition", ResManager.loadKDString("规则条件控件", "RuleConditionAp_1", "bos-ext-hr"));
    }


    @KSMethod
    @SimplePropertyAttribute(name = "policy")
    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    @KSMethod
    @SimplePropertyAttribute(name = "showValueType")
    public Boolean getShowValueType() {
        return showValueType;
    }

    public void setShowValueType(Boolean showValueType) {
        this.showValueType = showValueType;
    }

}
