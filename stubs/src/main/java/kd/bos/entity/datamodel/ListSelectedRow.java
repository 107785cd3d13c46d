// Stand-in for the host platform: one selected row of a list (its primary key).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) { this.primaryKeyValue = primaryKeyValue; }
    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    private String number;
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    @Override public String toString() { return String.valueOf(primaryKeyValue); }
}
