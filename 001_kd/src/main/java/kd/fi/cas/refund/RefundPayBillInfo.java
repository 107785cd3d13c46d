/*
 * Groups the refund entries of one target bill with its key, type, total amounts, a settletnumber
 * string and a differPay flag. The totals are stored as given and are not summed from the entries.
 * Setters store references, so the entry list is shared with the caller.
 */
package kd.fi.cas.refund;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能概述：付款单信息，多条分录
 */

public class RefundPayBillInfo implements Serializable {
    private Long targetPk;
    private String targetBillType;
    private BigDecimal totalRefundedAmt;
    private BigDecimal totalRemainRefundAmt;
    /**
     * Starts as an empty ArrayList, so getEntryInfos on a new object returns an empty list rather
     * than null; setEntryInfos can still replace it with null.
     */
    private List<RefundEntryInfo> entryInfos = new ArrayList<>(0);
    private String settletnumber;
    private Boolean differPay;
    
    public Long getTargetPk() {
        return targetPk;
    }
    
    public void setTargetPk(Long targetPk) {
        this.targetPk = targetPk;
    }
    
    public String getTargetBillType() {
        return targetBillType;
    }
    
    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }
    
    public BigDecimal getTotalRefundedAmt() {
        return totalRefundedAmt;
    }
    
    public void setTotalRefundedAmt(BigDecimal totalRefundedAmt) {
        this.totalRefundedAmt = totalRefundedAmt;
    }
    
    public BigDecimal getTotalRemainRefundAmt() {
        return totalRemainRefundAmt;
    }
    
    public void setTotalRemainRefundAmt(BigDecimal totalRemainRefundAmt) {
        this.totalRemainRefundAmt = totalRemainRefundAmt;
    }
    
    /**
     * Returns the live list, so callers can add entries through it directly.
     */
    public List<RefundEntryInfo> getEntryInfos() {
        return entryInfos;
    }
    
    public void setEntryInfos(List<RefundEntryInfo> entryInfos) {
        this.entryInfos = entryInfos;
    }
    
    public String getSettletnumber() {
        return settletnumber;
    }
    
    public void setSettletnumber(String settletnumber) {
        this.settletnumber = settletnumber;
    }
    
    public Boolean getDifferPay() {
        return differPay;
    }
    
    public void setDifferPay(Boolean differPay) {
        this.differPay = differPay;
    }
}
