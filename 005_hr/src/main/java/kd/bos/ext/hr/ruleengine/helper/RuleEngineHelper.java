package kd.bos.ext.hr.ruleengine.helper;

import java.util.List;
import java.util.Map;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the rule engine's data: a scene's input and output parameters (entries of the scene),
 * its targets, and the structure numbers of admin orgs.
 */
public class RuleEngineHelper {

    public static DynamicObjectCollection getInputParams(Long sceneId) {
        return getParams(sceneId, "inputparams");
    }

    public static DynamicObjectCollection getOutputParams(Long sceneId) {
        return getParams(sceneId, "outputparams");
    }

    private static DynamicObjectCollection getParams(Long sceneId, String entryKey) {
        DynamicObject scene = BusinessDataServiceHelper.loadSingle(sceneId, "brm_scene");
        return scene == null ? new DynamicObjectCollection() : scene.getDynamicObjectCollection(entryKey);
    }

    /** The enabled, audited targets of a scene: id, name, returntype and dateFormat. */
    public static DynamicObjectCollection queryTargetByScene(Long sceneId) {
        return QueryServiceHelper.query("brm_target", "id,name,returntype,dateformat as dateFormat",
                new QFilter[]{new QFilter("scene", "=", sceneId), new QFilter("enable", "=", "1"),
                        new QFilter("status", "=", "C")});
    }

    /** The target with its conditions, null when there is none. */
    public static DynamicObject queryTarget(Long targetId) {
        return QueryServiceHelper.queryOne("brm_target", "id,name,conditions", new QFilter[]{new QFilter("id", "=", targetId)});
    }

    /** The structure number of each admin org, by id as text. */
    public static Map<String, String> getStructNumber(List<Long> orgIds) {
        Map<String, String> result = new HashMap<>();
        for (DynamicObject org : QueryServiceHelper.query("haos_adminorghr", "id,structnumber",
                new QFilter[]{new QFilter("id", "in", orgIds)})) {
            result.put(org.getString("id"), org.getString("structnumber"));
        }
        return result;
    }
}
