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

    /** The property of the main org field, when the type names one. */
    public kd.bos.entity.property.MainOrgProp getMainOrgProperty() {
        return getMainOrg() == null ? null : new kd.bos.entity.property.MainOrgProp(getMainOrg());
    }
}
