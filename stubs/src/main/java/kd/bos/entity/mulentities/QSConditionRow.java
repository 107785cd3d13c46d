// Stand-in for the host platform: one condition of a join relation (left, operator, right).
package kd.bos.entity.mulentities;

public class QSConditionRow {
    private final Object leftItem;
    private final String compareOp;
    private final Object rightItem;

    public QSConditionRow(Object leftItem, String compareOp, Object rightItem) {
        this.leftItem = leftItem;
        this.compareOp = compareOp;
        this.rightItem = rightItem;
    }

    public Object getLeftItem() { return leftItem; }
    public String getCompareOp() { return compareOp; }
    public Object getRightItem() { return rightItem; }
}
