// Stand-in for the host platform: the ORM entry; ids it hands out count up as DB.genLongId does.
package kd.bos.orm;

import kd.bos.db.DB;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return DB.genLongId(entityName);
    }
}
