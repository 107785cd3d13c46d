// Stand-in for the host platform: a selected field of a query entity (its alias and display name).
package kd.bos.entity.mulentities;

public class QuerySelectField {
    private String alias;
    private String displayName;

    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public String getDisplayName() { return displayName == null ? alias : displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
}
