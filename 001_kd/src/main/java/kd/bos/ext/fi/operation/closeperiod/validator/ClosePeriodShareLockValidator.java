/*
 * Takes an exclusive close-period lock, held for 600 seconds, for the org and book type of each
 * bill in a close batch. Bills refused the lock get a fatal error that is also recorded as a check
 * result. Granted locks are appended to the caller's list.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.operation.closeperiod.lock.ClosePeriodLockService;

/**
 * 结账验证结账、反结账互斥锁
 * <ul>
 * <li>获取账簿结账互斥锁</li>
 * </ul>
 */
public class ClosePeriodShareLockValidator extends AbstractClosePeriodValidator {

    private final List<ShareLockResult> shareLockResults;

    public ClosePeriodShareLockValidator(List<ShareLockResult> shareLockResults) {
        this.shareLockResults = shareLockResults;
    }

    @Override
    public void doValidate() {

        ExtendedDataEntity[] extendedDataEntities = getDataEntities();

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // Org and book type are read through the register accessor, so the lock key and the
            // recorded results use the same org and book type.
            long closeOrgId = getBookRegisterInfoAccessor().getCloseOrgId(extendedDataEntity.getDataEntity());
            long closeBookTypeId = getBookRegisterInfoAccessor().getCloseBookTypeId(extendedDataEntity.getDataEntity());

            ShareLockResult shareLockResult = ClosePeriodLockService.requireLock(getBookRegisterInfo().getBizApp(),
                    closeOrgId, closeBookTypeId, false, 600L);

            if (!shareLockResult.isLocked()) {
                addFlatError(extendedDataEntity, closeOrgId, closeBookTypeId,
                             ResManager.loadKDString("当前“账簿”正在“结账”、“反结账”或操作凭证中，请稍后再试。",
                                                     "ClosePeriodShareLockValidator_0", "bos-ext-fi"));
            } else {
                shareLockResults.add(shareLockResult);
            }

        }
    }

}
