// Stand-in for the host platform: what a query entity's field tree is built from.
package kd.bos.designer.query;

import java.util.List;

import kd.bos.entity.MainEntityType;

public class QueryEntityTreeBuildParameter {
    private final MainEntityType mainType;
    private final List<QueryEntityTreeNode> queryEntityNodes;
    private boolean includePKField;
    private boolean dynamicText;

    public QueryEntityTreeBuildParameter(MainEntityType mainType, List<QueryEntityTreeNode> queryEntityNodes) {
        this.mainType = mainType;
        this.queryEntityNodes = queryEntityNodes;
    }

    public MainEntityType getMainType() { return mainType; }
    public List<QueryEntityTreeNode> getQueryEntityNodes() { return queryEntityNodes; }
    public boolean isIncludePKField() { return includePKField; }
    public void setIncludePKField(boolean includePKField) { this.includePKField = includePKField; }
    public boolean isDynamicText() { return dynamicText; }
}
