// Stand-in for the host platform: the runtime type of a query entity: the main entity's fields, its joins and selected fields.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;

public class QueryEntityType extends BasedataEntityType {
    private String entityName;
    private final List<JoinEntity> joinEntitys = new ArrayList<>();
    private final List<QuerySelectField> selectFields = new ArrayList<>();

    public QueryEntityType(String name) {
        super(name);
    }

    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    public List<JoinEntity> getJoinEntitys() { return joinEntitys; }
    public List<QuerySelectField> getSelectFields() { return selectFields; }
}
