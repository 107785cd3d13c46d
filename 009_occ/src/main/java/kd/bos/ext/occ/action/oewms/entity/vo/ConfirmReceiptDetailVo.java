package kd.bos.ext.occ.action.oewms.entity.vo;

import java.io.Serializable;

/**
 * A scanned line of a receipt or review: the quantity scanned.
 */
public class ConfirmReceiptDetailVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private double scannedqty;

    public double getScannedqty() {
        return scannedqty;
    }

    public void setScannedqty(double scannedqty) {
        this.scannedqty = scannedqty;
    }
}
