/*
 * Both delete methods take an org and voucher ids, the second adding an OperateOption; the update
 * takes raw parameter rows.
 */
package kd.bos.ext.fi.ai.v2.fah.service;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.OperateOption;

/**
 * 根据凭证删除、更新DAP跟踪数据及业务凭证（供其他应用调用）
 */
public interface DapDelUpdDataService {

    void deleteDapTrackerAndBizVch(Long orgId, Collection<Long> voucherIds);

    void deleteTrackerAndBizVchOption(Long orgId, Collection<Long> voucherIds, OperateOption option);

    void updateBizVchAndTrackerByVchId(List<Object[]> dapParams);
}
