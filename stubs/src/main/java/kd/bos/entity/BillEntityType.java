// Stand-in for the host platform: a bill's type; names its bill-number field ("billno" unless set).
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private String billNo = "billno";

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
}
