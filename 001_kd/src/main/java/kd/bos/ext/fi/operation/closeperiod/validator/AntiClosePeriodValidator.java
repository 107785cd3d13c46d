/*
 * Checks each bill in an anti-close batch. Its book must exist, an exclusive close-period lock
 * must be gained for its org and book type, and no related general ledger book may be closed for
 * its current period. Books for all orgs are loaded in one query first, then each bill is checked
 * in turn. Locks that are gained are appended to the list the caller passed in.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.dao.BookDAOFactory;
import kd.bos.ext.fi.gl.service.GLClosePeriodService;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.operation.closeperiod.lock.ClosePeriodLockService;
import kd.bos.util.StringUtils;

/**
 * 反结账业务校验
 * <ul>
 * <li>账簿存在</li>
 * <li>获取账簿反结账互斥锁</li>
 * <li>总账反结账状态</li>
 * </ul>
 */
public class AntiClosePeriodValidator extends AbstractValidator {

    private final BookRegisterInfo bookRegisterInfo;

    private final List<ShareLockResult> shareLockResults;

    public AntiClosePeriodValidator(BookRegisterInfo bookRegisterInfo, List<ShareLockResult> shareLockResults) {
        this.bookRegisterInfo = bookRegisterInfo;
        this.shareLockResults = shareLockResults;
    }

    @Override
    public void validate() {
        String orgProp = bookRegisterInfo.getOrgFieldOnCloseEntity();
        String bookTypeProp = bookRegisterInfo.getBookTypeFieldOnCloseEntity();

        String bizAppNumber = bookRegisterInfo.getBizApp();

        // Collects one org ID per bill, duplicates kept, for the single book query below.
        List<Long> orgIds = Arrays.stream(getDataEntities())
                .map(x -> x.getDataEntity().getLong(orgProp + ".id"))
                .collect(Collectors.toList());

        Table<Long, Long, BookVO> books = BookDAOFactory.getBookDAO(bizAppNumber).query(bizAppNumber, orgIds, null);

        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            long orgId = data.getLong(orgProp + ".id");
            // With no book type field on the close entity, the book type is 0, which is also the
            // column looked up in the books table.
            long bookTypeId = StringUtils.isNotEmpty(bookTypeProp) ?
                    data.getLong(bookTypeProp + ".id") : 0L;

            BookVO book = books.get(orgId, bookTypeId);
            if (book == null) {
                addErrorMessage(extendedDataEntity, ResManager
                        .loadKDString(
                                "组织“%1$s”对应的“账簿”不存在。",
                                "AntiClosePeriodValidator_0", "bos-ext-fi",
                                data.getString(orgProp + ".name")));
                // A missing book skips both the lock and the ledger check for this bill.
                continue;
            }

            // Requests an exclusive lock (shared is false) held for 600 seconds, keyed by app, org
            // and book type.
            ShareLockResult shareLockResult = ClosePeriodLockService.requireLock(bookRegisterInfo.getBizApp(),
                    orgId, bookTypeId, false, 600L);

            if (!shareLockResult.isLocked()) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("当前“账簿”正在“结账”、“反结账”或操作凭证中，请稍后再试。",
                                "AntiClosePeriodValidator_1", "bos-ext-fi",
                                new Object[0]));
            } else {
                shareLockResults.add(shareLockResult);
            }

            // This check runs even when the lock was refused, so one bill can carry both errors.
            if (GLClosePeriodService.isRelatedAccountBookClosed(bizAppNumber, book, data.getLong("curperiod.id"))) {
                addErrorMessage(extendedDataEntity, ResManager
                        .loadKDString(
                                "存在关联的“总账账簿”当期“已结账”，业务系统不允许“反结账”。",
                                "AntiClosePeriodValidator_2", "bos-ext-fi"));
            }
        }
    }

}
