/*
 * Carries the data for one refund entry as plain serializable fields with getters and setters, and
 * holds no logic or validation. The fields cover the source documents, a target entry key and bill
 * number, a success flag, amounts, rates and dates, Long values for organisations, banks,
 * currencies and settlement, and several flags and type strings. Each setter stores the given
 * value or reference as is, so lists and dates are shared with the caller. entrySeq is the only
 * primitive field; every other field starts as null.
 */
package kd.fi.cas.refund;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * 功能概述：退款申请单子分录信息
 */

public class RefundEntryInfo implements Serializable {
    /**
     * Holds SourceBillInfo items, which are serializable, so serializing this entry also
     * serializes them provided the list implementation itself is serializable; it stays null until
     * set.
     */
    private List<SourceBillInfo> sourceInfos;
    private Long targetEntryPk;
    private String targetBillNo;
    /**
     * A Boolean, so it can be null, true or false; it reads as null until setSuccess is called.
     */
    private Boolean success;
    
    /**
     * None of these four amounts is computed from or checked against another here; each holds
     * exactly what its setter was given.
     */
    private BigDecimal amount;
    private BigDecimal refundAmt;
    private BigDecimal entryRefundedAmt;
    private BigDecimal entryRemainRefundAmt;
    //退款申请日期
    private Date bizdate;
    //付款日期
    private Date paydate;
    
    /**
     * The organisation, bank, currency and settlement fields below hold bare Long values rather
     * than loaded objects, and each is null until set.
     */
    private Long org;
    private Long openOrg;
    private String payerAcctBankNo;
    private Long payerAcctBank;
    private Long payerBank;
    private Long currencyPk;
    /**
     * Rates and amounts keep whatever scale and precision the caller's BigDecimal had; nothing
     * here rounds them.
     */
    private BigDecimal exchangeRate;
    private Long entrustOrg;
    private Long settleType;
    private BigDecimal localAmt;
    private Long dpCurrency;
    private BigDecimal dpExchangeRate;
    private BigDecimal agreedRate;
    private BigDecimal dpAmt;
    private BigDecimal dpLocalAmt;
    private BigDecimal lossAmt;
    private BigDecimal fee;
    private Long feeCurrency;
    private Boolean diffCur;
    private Boolean refund;
    private String reason;
    private String coreBillType;
    private Long coreBillId;
    private Long coreBillEntryId;
    private String paymentBizType;
    /**
     * A primitive int, so an unset entry reads as 0 and cannot be told apart from one explicitly
     * set to 0.
     */
    private int entrySeq;
    private BigDecimal entryPayableLocAmt;
    /**
     * A Boolean like success; unboxing it while it is null throws NullPointerException.
     */
    private Boolean isFromWriteOff;
    private String matchFlag;
    
    /**
     * Returns the held list itself rather than a copy, so changes made through it alter this
     * entry.
     */
    public List<SourceBillInfo> getSourceInfos() {
        return sourceInfos;
    }
    
    /**
     * Stores the caller's list reference; later changes to that list show up here.
     */
    public void setSourceInfos(List<SourceBillInfo> sourceInfos) {
        this.sourceInfos = sourceInfos;
    }
    
    public Long getTargetEntryPk() {
        return targetEntryPk;
    }
    
    public void setTargetEntryPk(Long targetEntryPk) {
        this.targetEntryPk = targetEntryPk;
    }
    
    public String getTargetBillNo() {
        return targetBillNo;
    }
    
    public void setTargetBillNo(String targetBillNo) {
        this.targetBillNo = targetBillNo;
    }
    
    /**
     * Unboxing the result to boolean throws NullPointerException while the field is still null.
     */
    public Boolean getSuccess() {
        return success;
    }
    
    public void setSuccess(Boolean success) {
        this.success = success;
    }
    
    /**
     * BigDecimal is immutable, so sharing these amounts with the caller has no side effect, unlike
     * the list and the dates.
     */
    public BigDecimal getAmount() {
        return amount;
    }
    
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
    
    public BigDecimal getRefundAmt() {
        return refundAmt;
    }
    
    public void setRefundAmt(BigDecimal refundAmt) {
        this.refundAmt = refundAmt;
    }
    
    public BigDecimal getEntryRefundedAmt() {
        return entryRefundedAmt;
    }
    
    public void setEntryRefundedAmt(BigDecimal entryRefundedAmt) {
        this.entryRefundedAmt = entryRefundedAmt;
    }
    
    public BigDecimal getEntryRemainRefundAmt() {
        return entryRemainRefundAmt;
    }
    
    public void setEntryRemainRefundAmt(BigDecimal entryRemainRefundAmt) {
        this.entryRemainRefundAmt = entryRemainRefundAmt;
    }
    
    /**
     * Date is mutable and is returned by reference, so calling a setter on the returned object
     * changes this entry's date.
     */
    public Date getBizdate() {
        return bizdate;
    }
    
    /**
     * Stores the caller's Date object, not a copy.
     */
    public void setBizdate(Date bizdate) {
        this.bizdate = bizdate;
    }
    
    public Date getPaydate() {
        return paydate;
    }
    
    /**
     * Stores the caller's Date object, so later changes by the caller are visible here.
     */
    public void setPaydate(Date paydate) {
        this.paydate = paydate;
    }
    
    public Long getOrg() {
        return org;
    }
    
    public void setOrg(Long org) {
        this.org = org;
    }
    
    public Long getOpenOrg() {
        return openOrg;
    }
    
    public void setOpenOrg(Long openOrg) {
        this.openOrg = openOrg;
    }
    
    public String getPayerAcctBankNo() {
        return payerAcctBankNo;
    }
    
    public void setPayerAcctBankNo(String payerAcctBankNo) {
        this.payerAcctBankNo = payerAcctBankNo;
    }
    
    public Long getPayerAcctBank() {
        return payerAcctBank;
    }
    
    public void setPayerAcctBank(Long payerAcctBank) {
        this.payerAcctBank = payerAcctBank;
    }
    
    public Long getPayerBank() {
        return payerBank;
    }
    
    public void setPayerBank(Long payerBank) {
        this.payerBank = payerBank;
    }
    
    public Long getCurrencyPk() {
        return currencyPk;
    }
    
    public void setCurrencyPk(Long currencyPk) {
        this.currencyPk = currencyPk;
    }
    
    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }
    
    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }
    
    public Long getEntrustOrg() {
        return entrustOrg;
    }
    
    public void setEntrustOrg(Long entrustOrg) {
        this.entrustOrg = entrustOrg;
    }
    
    public Long getSettleType() {
        return settleType;
    }
    
    public void setSettleType(Long settleType) {
        this.settleType = settleType;
    }
    
    public BigDecimal getLocalAmt() {
        return localAmt;
    }
    
    public void setLocalAmt(BigDecimal localAmt) {
        this.localAmt = localAmt;
    }
    
    public Long getDpCurrency() {
        return dpCurrency;
    }
    
    public void setDpCurrency(Long dpCurrency) {
        this.dpCurrency = dpCurrency;
    }
    
    public BigDecimal getDpExchangeRate() {
        return dpExchangeRate;
    }
    
    public void setDpExchangeRate(BigDecimal dpExchangeRate) {
        this.dpExchangeRate = dpExchangeRate;
    }
    
    public BigDecimal getAgreedRate() {
        return agreedRate;
    }
    
    public void setAgreedRate(BigDecimal agreedRate) {
        this.agreedRate = agreedRate;
    }
    
    public BigDecimal getDpAmt() {
        return dpAmt;
    }
    
    public void setDpAmt(BigDecimal dpAmt) {
        this.dpAmt = dpAmt;
    }
    
    public BigDecimal getDpLocalAmt() {
        return dpLocalAmt;
    }
    
    public void setDpLocalAmt(BigDecimal dpLocalAmt) {
        this.dpLocalAmt = dpLocalAmt;
    }
    
    public BigDecimal getLossAmt() {
        return lossAmt;
    }
    
    public void setLossAmt(BigDecimal lossAmt) {
        this.lossAmt = lossAmt;
    }
    
    public BigDecimal getFee() {
        return fee;
    }
    
    public void setFee(BigDecimal fee) {
        this.fee = fee;
    }
    
    public Long getFeeCurrency() {
        return feeCurrency;
    }
    
    public void setFeeCurrency(Long feeCurrency) {
        this.feeCurrency = feeCurrency;
    }
    
    public Boolean getDiffCur() {
        return diffCur;
    }
    
    public void setDiffCur(Boolean diffCur) {
        this.diffCur = diffCur;
    }
    
    public Boolean getRefund() {
        return refund;
    }
    
    public void setRefund(Boolean refund) {
        this.refund = refund;
    }
    
    public String getReason() {
        return reason;
    }
    
    public void setReason(String reason) {
        this.reason = reason;
    }
    
    public String getCoreBillType() {
        return coreBillType;
    }
    
    public void setCoreBillType(String coreBillType) {
        this.coreBillType = coreBillType;
    }
    
    public Long getCoreBillId() {
        return coreBillId;
    }
    
    public void setCoreBillId(Long coreBillId) {
        this.coreBillId = coreBillId;
    }
    
    public Long getCoreBillEntryId() {
        return coreBillEntryId;
    }
    
    public void setCoreBillEntryId(Long coreBillEntryId) {
        this.coreBillEntryId = coreBillEntryId;
    }
    
    public String getPaymentBizType() {
        return paymentBizType;
    }
    
    public void setPaymentBizType(String paymentBizType) {
        this.paymentBizType = paymentBizType;
    }
    
    /**
     * Returns 0 when setEntrySeq has never been called.
     */
    public int getEntrySeq() {
        return entrySeq;
    }
    
    public void setEntrySeq(int entrySeq) {
        this.entrySeq = entrySeq;
    }
    
    public BigDecimal getEntryPayableLocAmt() {
        return entryPayableLocAmt;
    }
    
    /**
     * Holds a BigDecimal as given, with no link to amount or localAmt.
     */
    public void setEntryPayableLocAmt(BigDecimal entryPayableLocAmt) {
        this.entryPayableLocAmt = entryPayableLocAmt;
    }
    
    /**
     * Returns null, not false, when the flag was never set.
     */
    public Boolean getIsFromWriteOff() {
        return isFromWriteOff;
    }
    
    public void setIsFromWriteOff(Boolean isFromWriteOff) {
        this.isFromWriteOff = isFromWriteOff;
    }
    
    public String getMatchFlag() {
        return matchFlag;
    }
    
    /**
     * Stored as given; no set of allowed values is checked here.
     */
    public void setMatchFlag(String matchFlag) {
        this.matchFlag = matchFlag;
    }
}
