// Stand-in for the host platform: the entity types the scenario declares; an unknown name is an error.
package kd.bos.entity;

import kd.bos.entity.botp.runtime.TableDefine;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;
import kd.bos.standin.Scenario;
import kd.bos.standin.DataStore;

public class EntityMetadataCache {
    /** The operations the scenario registers on the entity ("operations": "<entity>.<key>"): key, type, name. */
    public static List<Map<String, Object>> getDataEntityOperate(String entityName) {
        List<Map<String, Object>> ops = new ArrayList<>();
        JSONObject section = Scenario.section("operations");
        for (String k : section.keySet()) {
            if (entityName != null && k.startsWith(entityName + ".")) {
                JSONObject reg = section.getJSONObject(k);
                Map<String, Object> op = new HashMap<>();
                op.put("key", k.substring(entityName.length() + 1));
                op.put("type", reg.getString("type") == null ? op.get("key") : reg.getString("type"));
                op.put("name", reg.getString("name"));
                ops.add(op);
            }
        }
        return ops;
    }

    /** The number of the app the entity belongs to (its type's "appId"). */
    public static String getBizAppNumber(String entityName) {
        MainEntityType type = getDataEntityType(entityName);
        return type == null ? null : type.getAppId();
    }

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType t = DataStore.type(entityName);
        if (t == null) {
            throw new KDException("Entity type not found: " + entityName);
        }
        return t;
    }

    /** The table of an entity's entry (the header with its own name); its id is fixed by the names. */
    public static TableDefine loadTableDefine(String entityNumber, String entryKey) {
        return new TableDefine(entityNumber, (long) Math.abs((entityNumber + "." + entryKey).hashCode()));
    }

    /** The entity's type for a load of some of its fields: the whole type (every field is loaded). */
    public static MainEntityType getSubDataEntityType(String entityName, java.util.Collection<String> fields) {
        return getDataEntityType(entityName);
    }
}
