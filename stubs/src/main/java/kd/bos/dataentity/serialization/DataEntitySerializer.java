// Stand-in for the host platform: serializes a data entity (such as an OperationResult) to JSON and back, typed by its class.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.utils.OrmUtils;

public class DataEntitySerializer {

    public static String serializerToString(Object dataEntity, DataEntitySerializerOption option) {
        return JSON.toJSONString(dataEntity, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static Object deSerializerFromString(String text, OrmUtils.ClassEntityType type) {
        return JSON.parseObject(text, type.getJavaType());
    }

    public static String serializerToString(Object dataEntity) {
        return serializerToString(dataEntity, null);
    }

    /** A data entity of the type from its JSON (fields by name, entries as arrays of rows). */
    public static Object deSerializerFromString(String text, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return kd.bos.standin.DataStore.build(type.getName(), JSON.parseObject(text));
    }
}
