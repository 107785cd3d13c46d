// Stand-in for the host platform: the design of a query entity: its main entity, joins, relations and selected fields.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;

public class QueryEntity extends MainEntity {
    private String entityName;
    private String entityAlias;
    private String dbRoute;
    private int pkType;
    private final List<JoinEntity> joinEntitys = new ArrayList<>();
    private final List<QuerySelectField> selectFields = new ArrayList<>();
    private final List<QuerySourceJoinRelation> joinRelations = new ArrayList<>();

    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    public String getEntityAlias() { return entityAlias; }
    public void setEntityAlias(String entityAlias) { this.entityAlias = entityAlias; }
    public String getdbRoute() { return dbRoute; }
    public void setdbRoute(String dbRoute) { this.dbRoute = dbRoute; }
    public int getPkType() { return pkType; }
    public void setPkType(int pkType) { this.pkType = pkType; }
    public List<JoinEntity> getJoinEntitys() { return joinEntitys; }
    public List<QuerySelectField> getSelectFields() { return selectFields; }
    public List<QuerySourceJoinRelation> getJoinRelations() { return joinRelations; }
}
