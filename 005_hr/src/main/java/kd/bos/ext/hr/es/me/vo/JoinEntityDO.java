package kd.bos.ext.hr.es.me.vo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The joined rows of a query entity, per joined entity and join value, and the key pair that
 * joins each entity (main property to joined property).
 */
public class JoinEntityDO {

    private Map<String, Map<String, List<DynamicObject>>> joinEntityDataMap;

    private Map<String, Map<String, String>> joinEntityPropertyMap;

    public Map<String, Map<String, List<DynamicObject>>> getJoinEntityDataMap() {
        return joinEntityDataMap;
    }

    public void setJoinEntityDataMap(Map<String, Map<String, List<DynamicObject>>> joinEntityDataMap) {
        this.joinEntityDataMap = joinEntityDataMap;
    }

    public Map<String, Map<String, String>> getJoinEntityPropertyMap() {
        return joinEntityPropertyMap;
    }

    public void setJoinEntityPropertyMap(Map<String, Map<String, String>> joinEntityPropertyMap) {
        this.joinEntityPropertyMap = joinEntityPropertyMap;
    }
}
