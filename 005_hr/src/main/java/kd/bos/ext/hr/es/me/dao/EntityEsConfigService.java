package kd.bos.ext.hr.es.me.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.list.JoinEntity;
import kd.bos.ext.hr.es.me.common.EsStrageBaseHelper;
import kd.bos.metadata.entity.QueryEntity;

public class EntityEsConfigService {

    /**
     * The joined entities of a query entity that give several rows per main row: those joined
     * on a property other than their own id. Never null.
     */
    public static List<String> getOneToManyEntity(String queryEntityName) {
        List<String> entities = new ArrayList<>();
        QueryEntity queryEntity = EsStrageBaseHelper.getQueryEntity(queryEntityName);
        if (queryEntity == null) {
            return entities;
        }
        for (JoinEntity joinEntity : queryEntity.getJoinEntitys()) {
            if (!"id".equals(joinEntity.getProperty())) {
                entities.add(joinEntity.getEntityName());
            }
        }
        return entities;
    }
}
