// Stand-in for the host platform: a bill type (scenario kind "bill"); its bill number field is "billno".
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private final String billNo = "billno";

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }
}
