/*
 * Pairs a scanned bill number with the weight to record for its package; both fields stay null
 * until set, so a missing weight reads as null rather than zero.
 */
package kd.bos.ext.occ.action.oewms.entity.request;

import java.io.Serializable;

/**
 * The weight of a package, by its scanned bill number.
 */
public class PackageWeightUpdateVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String scanbillno;
    private Double packageWeight;

    public String getScanbillno() {
        return scanbillno;
    }

    public void setScanbillno(String scanbillno) {
        this.scanbillno = scanbillno;
    }

    public Double getPackageWeight() {
        return packageWeight;
    }

    public void setPackageWeight(Double packageWeight) {
        this.packageWeight = packageWeight;
    }
}
