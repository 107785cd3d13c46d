package kd.bos.ext.fi.operation.bizrule;

/**
 * The stored parameter of the auto-process-voucher business rule: how the bills' vouchers are processed.
 */
public class AutoProcessVoucherParameter {

    private String processWay;

    public String getProcessWay() {
        return processWay;
    }

    public void setProcessWay(String processWay) {
        this.processWay = processWay;
    }
}
