// Stand-in for the host platform: an entity of a query entity's tree (the main entity and its joins).
package kd.bos.designer.query;

import java.util.List;

public class QueryEntityTreeNode {
    private String entityAlias;
    private String entityNumber;
    private QueryEntityTreeNode parent;
    private List<QueryEntityTreeNode> childList;

    public String getEntityAlias() { return entityAlias; }
    public void setEntityAlias(String entityAlias) { this.entityAlias = entityAlias; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public QueryEntityTreeNode getParent() { return parent; }
    public void setParent(QueryEntityTreeNode parent) { this.parent = parent; }
    public List<QueryEntityTreeNode> getChildList() { return childList; }
    public void setChildList(List<QueryEntityTreeNode> childList) { this.childList = childList; }
}
