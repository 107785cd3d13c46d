// Stand-in for the host platform: a joined entity of a query entity (FK property on the main side, join property on its own side).
package kd.bos.entity.list;

public class JoinEntity {
    private String entityName;
    private String alias;
    private String displayName;
    private String fKProperty;
    private String property = "id";
    private String includeFieldNames;

    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    public String getAlias() { return alias == null ? entityName : alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public String getDisplayName() { return displayName == null ? entityName : displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getFKProperty() { return fKProperty; }
    public void setFKProperty(String fKProperty) { this.fKProperty = fKProperty; }
    public String getProperty() { return property; }
    public void setProperty(String property) { this.property = property; }
    public String getIncludeFieldNames() { return includeFieldNames; }
    public void setIncludeFieldNames(String includeFieldNames) { this.includeFieldNames = includeFieldNames; }
}
