package kd.bos.ext.scmc.reservation.validation;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * A message of the reservation about an operation's bills.
 */
public class ReserveOperateErrorInfo extends OperateErrorInfo {
}
