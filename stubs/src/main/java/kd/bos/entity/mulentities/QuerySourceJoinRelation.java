// Stand-in for the host platform: the join relation of a query entity with one of its joined entities.
package kd.bos.entity.mulentities;

import java.util.ArrayList;
import java.util.List;

public class QuerySourceJoinRelation {
    private String relEntityNumber;
    private final List<QSConditionRow> condition = new ArrayList<>();

    public String getRelEntityNumber() { return relEntityNumber; }
    public void setRelEntityNumber(String relEntityNumber) { this.relEntityNumber = relEntityNumber; }
    public List<QSConditionRow> getCondition() { return condition; }
}
