/*
 * Extension point for updating reversal vouchers: one method acts on bill objects, the ids of
 * vouchers to reverse and options, while the other transforms a list of reversal DTOs and returns
 * a list.
 */
package kd.bos.ext.fi.ai;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.v2.fah.dto.ReverseProvideExtDTO;

/**
 * 处理冲销凭证更新的扩展接口.
 */
public interface IDapReverseBizVoucherService {

  void updateReverseBizVouchers(DynamicObject[] bizBills, Set<Long> toReverseVchs,
      Map<String, Object> optionMap);

  List<ReverseProvideExtDTO> updateReverseXlaVouchers(List<ReverseProvideExtDTO> toReverseVchList,
      Map<String, Object> optionMap);

}
