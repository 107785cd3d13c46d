package kd.bos.ext.hr.es.me.utils;

import kd.bos.entity.list.JoinEntity;
import kd.bos.metadata.entity.QueryEntity;

public class QFilterUtilHR {

    /**
     * The joined entity a select alias belongs to ("hr_dept.name" gives "hr_dept"), or null for
     * a field of the main entity.
     */
    public static String getSubEntityName(String fieldName, QueryEntity queryEntity) {
        String head = fieldName.split("\\.")[0];
        for (JoinEntity joinEntity : queryEntity.getJoinEntitys()) {
            if (head.equals(joinEntity.getEntityName())) {
                return joinEntity.getEntityName();
            }
        }
        return null;
    }
}
