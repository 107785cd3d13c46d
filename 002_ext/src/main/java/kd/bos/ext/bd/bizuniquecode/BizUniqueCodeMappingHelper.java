/*
 * Resolves a bill type to the integer mapping id stored in T_GBS_BIZUNIQUECODEMAPPING, caching the
 * result per tenant, account and bill type for the life of the process. getMappingTable checks the
 * cache, then takes a distributed lock on the same key and checks the cache again. It then loads
 * the id from the route and creates a mapping row only when none exists.
 */
package kd.bos.ext.bd.bizuniquecode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;

public class BizUniqueCodeMappingHelper {

    /**
     * key: TENANT_ACCOUNT_BillType
     */
    private final static Map<String, Integer> mappingTableMap = new ConcurrentHashMap<>(16);

    private final static BizUniqueCodeMappingHelper INSTANCE = new BizUniqueCodeMappingHelper();

    private BizUniqueCodeMappingHelper() {

    }

    public static BizUniqueCodeMappingHelper getInstance() {
        return INSTANCE;
    }

    public int getMappingTable(DBRoute dbRoute, String billType) {
        String key = getKey(billType);
        // 看看缓存中有没有
        Integer hash = mappingTableMap.get(key);
        if (hash != null) {
            return hash;
        }
        // The second cache check under the lock stops a caller that waited from creating another
        // mapping row after an earlier caller already filled the cache.
        DLock lock = DLock.create(key, "billTypeKey");
        lock.lock();
        try {
            hash = mappingTableMap.get(key);
            if (hash != null) {
                return hash;
            }
            // 查询数据库，是否存在
            Integer fid = BizUniqueCodeStorageHelper.loadMappingId(dbRoute, billType);
            // 没有就插入新的
            if (fid == null) {
                fid = BizUniqueCodeStorageHelper.saveMappingTable(dbRoute, billType);
            }
            // 放到缓存里面
            mappingTableMap.put(key, fid);
            return fid;
        } finally {
            lock.unlock();
        }
    }

    private static String getKey(String billType) {
        StringBuilder sb = new StringBuilder(RequestContext.get().getTenantId());
        sb.append("_");
        sb.append(RequestContext.get().getAccountId());
        sb.append("_");
        sb.append(billType);
        return sb.toString();
    }

}
