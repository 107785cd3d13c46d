/*
 * Each call carries one bill, one voucher and the operation on them.
 */
package kd.bos.ext.fi.ai;

/**
 * 凭证反写单据（逐张单据）
 */
public interface IDapWriteBack {

    void writeBack(VoucherOperation voucherOperation, long billId, long voucherId);
}
