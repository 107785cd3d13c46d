// Stand-in for the host platform: one selected row of a list (its primary key).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;

    private String billNo;
    private String number;

    @com.alibaba.fastjson.annotation.JSONCreator
    public ListSelectedRow(@com.alibaba.fastjson.annotation.JSONField(name = "primaryKeyValue") Object primaryKeyValue) { this.primaryKeyValue = primaryKeyValue; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    @Override public String toString() { return String.valueOf(primaryKeyValue); }
}
