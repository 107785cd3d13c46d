/*
 * Default methods that build the parameter tree offered to a condition editor for a scene. The
 * plain parameters come from ParamsUtil.getInputParam. The "contain target" variant appends one
 * extra node, labelled 指标, whose "children" is the scene's target list serialized to a JSON
 * string. getTarget turns each target record into a string map flagged as a target.
 */
package kd.bos.ext.hr.ruleengine.controls;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.ruleengine.constants.RuleConstants;
import kd.bos.ext.hr.ruleengine.helper.RuleEngineHelper;
import kd.bos.ext.hr.ruleengine.utils.FormatUtil;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;

public interface ICondition extends RuleConstants {

    /**
     * 包含指标
     */
    default List<Map<String, String>> getInputParamContainTarget(Long sceneId) {
        // The one-argument overloads default hasMore to false.
        return this.getInputParamContainTarget(sceneId, false);
    }

    default List<Map<String, String>> getInputParamContainTarget(Long sceneId, boolean hasMore) {
        List<Map<String, String>> paramData = this.getInputParamNoContainTarget(sceneId, hasMore);
        List<Map<String, String>> targetData = getTarget(sceneId);
        // The group node is added only when the scene has targets, so there is never an empty 指标
        // node. It is appended to the list returned by ParamsUtil, so that list must be
        // modifiable.
        if (!targetData.isEmpty()) {
            Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
            map.put("text", ResManager.loadKDString("指标", "ICondition_0", "bos-ext-hr"));
            // Map values are Strings, so the children list is embedded as a JSON string, not as
            // nested objects.
            map.put("children", SerializationUtils.toJsonString(targetData));
            paramData.add(map);
        }
        return paramData;
    }

    /**
     * 不包含指标
     */
    default List<Map<String, String>> getInputParamNoContainTarget(Long sceneId) {
        return this.getInputParamNoContainTarget(sceneId, false);
    }

    default List<Map<String, String>> getInputParamNoContainTarget(Long sceneId, boolean hasMore) {
        return ParamsUtil.getInputParam(sceneId, hasMore);
    }

    /**
     * 根据场景获取指标列表
     *
     * @param sceneId 场景id
     * @return java.util.List<java.util.Map<java.lang.String, java.lang.String>>
     */
    default List<Map<String, String>> getTarget(Long sceneId) {
        DynamicObjectCollection targetObjs = RuleEngineHelper.queryTargetByScene(sceneId);

        List<Map<String, String>> targetList = Lists.newArrayListWithCapacity(targetObjs.size());
        for (DynamicObject obj : targetObjs) {
            Map<String, String> map = Maps.newHashMapWithExpectedSize(6);
            // The node id is the FormatUtil.getTargetMapKey form of the record id, not the raw id.
            String key = FormatUtil.getTargetMapKey(obj.getString("id"));
            map.put("id", key);
            map.put("text", obj.getString("name"));
            map.put("type", obj.getString("returntype"));
            // The string "true" marks the node as a target, and typeDetail repeats returntype.
            map.put("target", "true");
            map.put("typeDetail", obj.getString("returntype"));
            map.put("dateFormat", obj.getString("dateFormat"));
            targetList.add(map);
        }
        return targetList;
    }
}
