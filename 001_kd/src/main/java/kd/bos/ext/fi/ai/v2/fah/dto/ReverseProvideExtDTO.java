package kd.bos.ext.fi.ai.v2.fah.dto;

/**
 * 冲销扩展接口传递的凭证数据（IDapReverseBizVoucherService）
 */
public class ReverseProvideExtDTO {
}
