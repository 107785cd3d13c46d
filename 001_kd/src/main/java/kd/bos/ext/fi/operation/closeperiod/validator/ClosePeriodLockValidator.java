/*
 * Requests the bill-level close mutex for every bill in a close batch in a single batch call.
 * Bills that get the lock have their primary keys added to the caller's list. Bills that don't,
 * and every bill when the mutex block raises an IOException, get a fatal error that is also
 * recorded as a close check result.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.util.StringUtils;

/**
 * 结账操作状态校验
 * <ul>
 *     <li>获取账簿结账互斥锁</li>
 * </ul>
 */
public class ClosePeriodLockValidator extends AbstractClosePeriodValidator {

    private static final Log LOG = LogFactory.getLog(ClosePeriodLockValidator.class);

    /**
     * Caller-owned list that receives the primary key, as a string, of each bill whose lock was
     * granted.
     */
    private final List<String> lockedDataList;

    public ClosePeriodLockValidator(List<String> lockedDataList) {
        this.lockedDataList = lockedDataList;
    }

    @Override
    public void doValidate() {
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        List<Map<String, Object>> requireList = Arrays
                .stream(extendedDataEntities)
                .map(x -> buildRequireParam(x.getBillPkId()))
                .collect(Collectors.toList());
        String orgProp = getBookRegisterInfo().getOrgFieldOnCloseEntity();
        String bookTypeProp = getBookRegisterInfo().getBookTypeFieldOnCloseEntity();
        try (DataMutex dataMutex = DataMutex.create()) {
            Map<String, Boolean> lockResult = dataMutex.batchrequire(requireList);
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {

                // Results are keyed by the primary key string, matching dataObjId in the request.
                // A bill missing from the result counts as not locked.
                Boolean required = lockResult.getOrDefault(String.valueOf(extendedDataEntity.getBillPkId()), false);

                if (!required) {
                    long orgId = extendedDataEntity.getDataEntity().getLong(orgProp + ".id");
                    // Without a book type field the book type is 0, so the result collector
                    // records this error under the org alone.
                    long bookTypeId = StringUtils.isEmpty(bookTypeProp) ? 0L :
                            extendedDataEntity.getDataEntity().getLong(bookTypeProp + ".id");
                    addFlatError(extendedDataEntity, orgId, bookTypeId, ResManager
                            .loadKDString("当前组织正在结账中","ClosePeriodLockValidator_0", "bos-ext-fi"));
                } else {
                    lockedDataList.add(String.valueOf(extendedDataEntity.getBillPkId()));
                }
            }
        } catch (IOException e) {
            // Every bill in the batch gets this error, whatever its own lock outcome.
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                long orgId = extendedDataEntity.getDataEntity().getLong(orgProp + ".id");
                long bookTypeId = StringUtils.isEmpty(bookTypeProp) ? 0L :
                        extendedDataEntity.getDataEntity().getLong(bookTypeProp + ".id");
                addFlatError(extendedDataEntity, orgId, bookTypeId, ResManager
                        .loadKDString("申请“结账互斥锁”失败，请查看日志。","ClosePeriodLockValidator_1", "bos-ext-fi"));
            }
            // 记录加锁失败日志
            LOG.error("ClosePeriod require lock failed.", e);
        }
    }

    private Map<String, Object> buildRequireParam(Object bookId) {
        // Each request locks one bill, identified by its primary key as both ID and number. The
        // request names a group made of the app number plus "_closeperiod" and targets the
        // register's close entity and close operation.
        Map<String, Object> requireParam = new HashMap<>(16);
        requireParam.put("dataObjId", bookId.toString());
        requireParam.put("dataObjNumber", bookId.toString());
        requireParam.put("groupId", getAppNumber() + "_closeperiod");
        requireParam.put("entityKey", getBookRegisterInfo().getCloseEntityOfCloseOp());
        requireParam.put("operationKey", getBookRegisterInfo().getCloseOperationKey());
        requireParam.put("isStrict", true);
        requireParam.put("ignoreModify", false);
        requireParam.put("callSource", "default");
        requireParam.put("isOpenIntentLocks", false);

        return requireParam;
    }

}
