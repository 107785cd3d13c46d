// Stand-in for the host platform: the entity type of a plain class (what the serializer reads it back as).
package kd.bos.dataentity.utils;

public class OrmUtils {

    public static ClassEntityType getDataEntityType(Class<?> type) {
        return new ClassEntityType(type);
    }

    /** A class as an entity type. */
    public static class ClassEntityType {
        private final Class<?> javaType;

        ClassEntityType(Class<?> javaType) {
            this.javaType = javaType;
        }

        public Class<?> getJavaType() {
            return javaType;
        }
    }
}
