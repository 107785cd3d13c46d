/*
 * Extends WriteBackParam with a recId and a list of RefundPayBillInfo that starts empty rather
 * than null and is shared by reference through its getter and setter.
 */
package kd.fi.cas.refund;

import java.util.ArrayList;
import java.util.List;

import kd.fi.cas.base.WriteBackParam;

public class RefundRenoteOrCancelParam extends WriteBackParam {
    /**
     * A fixed serialVersionUID keeps instances serialized before a compatible class change
     * readable afterwards.
     */
    private static final long serialVersionUID = -109353325553652077L;
    private Long recId;
    private List<RefundPayBillInfo> refundPayInfos = new ArrayList<>(0);
    
    public Long getRecId() {
        return recId;
    }
    
    public void setRecId(Long recId) {
        this.recId = recId;
    }
    
    public List<RefundPayBillInfo> getRefundPayInfos() {
        return refundPayInfos;
    }
    
    public void setRefundPayInfos(List<RefundPayBillInfo> refundPayInfos) {
        this.refundPayInfos = refundPayInfos;
    }
    
    
}
