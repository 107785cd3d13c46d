/*
 * Carries one scanned number in scanbillno, which stays null until set.
 */
package kd.bos.ext.occ.action.oewms.entity.request;

import java.io.Serializable;

/**
 * A scanned bill number or express number.
 */
public class ScanBillNoVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String scanbillno;

    public String getScanbillno() {
        return scanbillno;
    }

    public void setScanbillno(String scanbillno) {
        this.scanbillno = scanbillno;
    }
}
