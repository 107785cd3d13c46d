/*
 * Batch write-back contract: for a voucher operation, updates bills of the named entity from a map
 * of bill id to voucher.
 */
package kd.bos.ext.fi.ai;

import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * ClassName: IDapWriteBackBatch
 * Description:
 * 凭证反写单据时使用的批量反写方法。
 */

@SdkPublic
public interface IDapWriteBackBatch {

  void writeBack(VoucherOperation voucherOperation, String billEntityNumber,
      Map<Long, Voucher> billToVch);

}
