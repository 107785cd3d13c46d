// Stand-in for the host platform: the data entity type that describes a class (the serializer reads the class back).
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {

    public static ClassEntityType getDataEntityType(Class<?> type) {
        return new ClassEntityType(type);
    }

    /** A class as an entity type. */
    public static class ClassEntityType extends DynamicObjectType {
        private final Class<?> javaType;

        ClassEntityType(Class<?> javaType) {
            super(javaType.getSimpleName());
            this.javaType = javaType;
        }

        public Class<?> getJavaType() {
            return javaType;
        }
    }
}
