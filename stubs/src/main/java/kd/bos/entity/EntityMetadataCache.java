// Stand-in for the host platform: the entity types the scenario declares; an unknown name is an error.
package kd.bos.entity;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.exception.KDException;
import kd.bos.standin.DataStore;

public class EntityMetadataCache {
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
}
