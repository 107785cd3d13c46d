package kd.bos.ext.fi.operation.closeperiod.lock;

import com.google.common.base.Joiner;

import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.lock.ShareLockService;

/**
 *  一个Service方法，用于获取结账互斥锁， 以保证结账、反结账互斥。
 */
public class ClosePeriodLockService {

    /**
     * 生成互斥锁KEY，业务模型标识为空
     *
     * @param orgId      组织OrgId
     * @param bookTypeId 账簿类型ID， 无账簿类型用0填充
     * @return String 返回锁Key
     */
    @Deprecated
    public static String getLockKey(long orgId, long bookTypeId) {
        // An empty bizApp gives a key like "ClosePeriod--100-0". That never matches a key built
        // with a non-empty bizApp, so this overload does not exclude callers that pass one.
        return getLockKey("", orgId, bookTypeId);
    }

    /**
     * 生成互斥锁KEY
     *
     * @param bizApp     业务模型标识
     * @param orgId      组织OrgId
     * @param bookTypeId 账簿类型ID， 无账簿类型用0填充
     * @return String 返回锁Key
     */
    public static String getLockKey(String bizApp, long orgId, long bookTypeId) {
        // With bizApp "X", orgId 100 and bookTypeId 0 the key is "ClosePeriod-X-100-0". Guava's
        // Joiner throws NullPointerException on a null bizApp.
        return Joiner.on("-").join("ClosePeriod", bizApp, orgId, bookTypeId);
    }

    /**
     * 申请互斥锁，业务模型标识为空
     *
     * @param  orgId           组织OrgId
     * @param  bookTypeId      账簿类型ID
     * @param  shared          是否共享锁
     * @param  keeptime_s      锁的占用时长,单位s
     * @return ShareLockResult 返回锁的结果
     */
    @Deprecated
    public static ShareLockResult requireLock(long orgId, long bookTypeId, boolean shared, long keeptime_s) {
        return ShareLockService.requireLock(getLockKey("", orgId, bookTypeId), shared, keeptime_s);
    }

    /**
     * 申请互斥锁
     *
     * @param  bizApp          业务模型标识
     * @param  orgId           组织OrgId
     * @param  bookTypeId      账簿类型ID
     * @param  shared          是否共享锁
     * @param  keeptime_s      锁的占用时长,单位s
     * @return ShareLockResult 返回锁的结果
     */
    public static ShareLockResult requireLock(String bizApp, long orgId, long bookTypeId,
                                              boolean shared, long keeptime_s) {
        String key = getLockKey(bizApp, orgId, bookTypeId);
        return ShareLockService.requireLock(key, shared, keeptime_s);
    }
}
