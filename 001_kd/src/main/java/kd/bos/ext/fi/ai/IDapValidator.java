/*
 * Validation contract used when vouchers write back to bills, returning messages keyed by Long for
 * an operation and bill entity.
 */
package kd.bos.ext.fi.ai;

import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * Description:
 * 凭证反写单据时使用的校验器
 *
 */
@SdkPublic
public interface IDapValidator {

  Map<Long, String>  validate(VoucherOperation voucherOperation, String billEntityNumber,  Map<Long, Voucher>  billToVch);


}
