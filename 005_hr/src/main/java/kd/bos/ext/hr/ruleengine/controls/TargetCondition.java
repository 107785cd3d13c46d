/*
 * Rule condition editor for a target. On bind, it sends its full setup to the client in one
 * payload: the value, the operators, the display options, the filter map, the page state and the
 * scene inputs. Setting a target loads that target's stored conditions as the control's value. The
 * filter map is kept in the page cache as JSON.
 */
package kd.bos.ext.hr.ruleengine.controls;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.ruleengine.helper.RuleEngineHelper;
import kd.bos.ext.hr.ruleengine.utils.TypeOperatorsUtil;
import kd.bos.form.BindingContext;
import kd.bos.script.annotations.KSObject;

/**
 * @description: 封装客户端控件
 */
@KSObject
@DataEntityTypeAttribute(name = "kd.bos.ext.hr.ruleengine.controls.TargetCondition")
public class TargetCondition extends ConditionControl {

    private String target;

    protected Map<String, String> filterMap;

    /**
     * 获取数据并绑定(客户端显示)
     */
    @Override
    public void bindData(BindingContext bindingContext) {
        // Built in one map and sent with updateControlDataOnInit, because updates are only allowed
        // once inited is true, which is set last.
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(16);
        data.put("initing", "true");
        data.put("value", this.getValue());
        data.put("comparisonOpt", TypeOperatorsUtil.getComparisonOperatorsMap());
        data.put("conditionExpress", this.getConditionExpress());
        data.put("containTarget",this.getContainTarget());
        data.put("hideButton", this.getHideButton());
        data.put("defaultRows", this.getDefaultRows());
        data.put("showDeleteOnlyOneRow", this.getShowDeleteOnlyOneRow());
        data.put("showMoreSceneParams", this.getShowMoreSceneParams());
        data.put("filterMap", this.getFilterMap());
        // A cached pageStatus of "view" forces read-only mode. Otherwise the form status is
        // checked against the lock list.
        String pageStatus = this.getView().getPageCache().get("pageStatus");
        if ("view".equals(pageStatus)) {
            data.put("pageState", "VIEW");
        }else {
            OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
            // ADDNEW is reported as "NEW". The lowercased name, for example "new", is then looked
            // for in the lock setting.
            String pageState = (operationStatus == OperationStatus.ADDNEW) ? "NEW" : operationStatus.name();
            if (this.getLock() != null && this.getLock().contains(pageState.toLowerCase())) {
                data.put("pageState", "VIEW");
            }
        }
        // Scene inputs are only sent when a scene is set. A scene that is not numeric throws a
        // NumberFormatException.
        if (StringUtils.isNotEmpty(this.getScene())) {
            data.put("param", this.getInputParam(Long.parseLong(this.getScene())));
            data.put("valueParam", this.getInputValueParam(Long.parseLong(this.getScene())));
        }
        data.put("ruleEngine", Boolean.TRUE.toString());
        this.updateControlDataOnInit(data);
        this.setInited(Boolean.TRUE);
    }

    public String getTarget() {
        return get(this.target);
    }

    /**
     * Stores the target and loads its saved conditions. A target that is not numeric throws a
     * NumberFormatException. If no target is found, the value stays as it is.
     */
    public void setTarget(String target) {
        this.target = target; //设置指标后，修改控件状态
        set(target);
        DynamicObject targetObject = RuleEngineHelper.queryTarget(Long.parseLong(target));
        if (null!=targetObject) {
            // Empty conditions clear the control (see setValueAndUpdateControl).
            this.setValueAndUpdateControl(targetObject.getString("conditions"));
        }
    }

    /**
     * Always false for this control, so it ignores any value cached by setContainTarget.
     */
    @Override
    public Boolean getContainTarget() {
        return Boolean.FALSE;
    }

    @Override
    public Map<String, String> getFilterMap() {
        // The cached value is the JSON written by setFilterMap under the same FilterMap key. It is
        // deserialized back into a map, and if nothing is cached, the field is returned.
        String filterMapStr = get("");
        if (StringUtils.isNotEmpty(filterMapStr)) {
            return (Map<String, String>) SerializationUtils.fromJsonString(filterMapStr, Map.class);
        }
        return this.filterMap;
    }

    public void setFilterMap(Map<String, String> filterMap) {
        this.filterMap = filterMap;
        set(SerializationUtils.toJsonString(filterMap));
    }
}
