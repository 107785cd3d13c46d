/*
 * Loads entities by primary key and, where encrypted values are stored for them, clears each
 * affected field's plain value and puts the ciphertext into a companion "<field>_enp" property.
 * The encrypted-data map goes from primary-key string to field name to ciphertext, and
 * processEncryptData also serves rows loaded elsewhere.
 */
package kd.bos.ext.hr.es.me.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.ext.hr.es.me.dao.HrBusinessEncryptDataDao;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class EncryptionBusinessDataServiceHelper {

    private static final Log logger = LogFactory.getLog(EncryptionBusinessDataServiceHelper.class);

    public static DynamicObject[] loadDynamicObjectsByPks(Object[] pkArray, DynamicObjectType dt) {
        // 获取加密数据
        DynamicObjectType dtCopy = null;
        try {
            dtCopy = (DynamicObjectType) dt.clone();
        } catch (CloneNotSupportedException e) {
            logger.error("clone  DynamicObjectType object error!");
        }

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(pkArray, dtCopy);
        Map<String, Map<String, String>> mapResult = HrBusinessEncryptDataDao.getEncryptData(dtCopy, pkArray);
        if (CollectionUtils.isEmpty(mapResult)) {
            return dynamicObjects;
        }
        processEncryptData(mapResult, dtCopy, dynamicObjects);
        return dynamicObjects;
    }

    public static void processEncryptData(Map<String, Map<String, String>> map, DynamicObjectType dt,
            DynamicObject[] dynamicObjects) {

        for (Map<String, String> mapNest : map.values()) {
            for (String filedName : mapNest.keySet()) {
                // Every field named anywhere in the map gets its "_enp" property registered on the
                // type before any object is written. Each name set below therefore already exists.
                dt.registerProperty(filedName + "_enp", String.class, null, false);
            }
        }

        for (DynamicObject dynamicObject : dynamicObjects) {
            // The map is keyed by strings, so the primary key is turned into text first; a key of
            // 1001L is looked up as "1001".
            String pkValue = String.valueOf(dynamicObject.getPkValue());
            if (StringUtils.isNotEmpty(pkValue)) {
                Map<String, String> mapValue = map.get(pkValue);
                if (mapValue == null) {
                    continue;
                }
                for (Map.Entry<String, String> entry : mapValue.entrySet()) {
                    String key = entry.getKey();
                    key = key + "_enp";
                    // The plain value is cleared so that only the ciphertext in "<field>_enp"
                    // carries the data.
                    dynamicObject.set(entry.getKey(), null);
                    dynamicObject.set(key, entry.getValue());
                }
            }
        }

    }
}
