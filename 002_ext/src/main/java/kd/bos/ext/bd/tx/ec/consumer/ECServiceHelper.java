/*
 * Registers a branch of an eventual-consistency distributed transaction inside the current
 * database transaction. The overloads first normalize their input: entity and ids become "name#id"
 * strings plus id strings, and a missing scene code is taken from the calling class. All paths end
 * in the ten-argument execute. It requires an active transaction, records the scene and branch
 * pair in bos_kdtx_scenes in a separate transaction, and begins a global session if none exists.
 * It then registers the branch and sets the business type, info and async flag.
 */
package kd.bos.ext.bd.tx.ec.consumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * 最终一致性服务调用服务
 *
 */
public class ECServiceHelper {

    private static final String MODULE = "bos-ext-bd";
    /**
     * Log output appears under BaseECService's logger name, not under this class.
     */
    private static Log logger = LogFactory.getLog(BaseECService.class);
    private static final String METHOD_NAME = "execute";
    /**
     * Cache keyed by "tenantId#accountId" that holds the "scenesCode#branchScenesCode" pairs this
     * process has saved, so those pairs skip the database query.
     */
    private static Map<String, Set<String>> scenesMap = new ConcurrentHashMap<>(16);

    public ECServiceHelper() {
    }

    /**
     * 必须在事务里注册，且上文中必须已写库，否则抛出异常。
     *
     * @param businessEntityType 业务实体类型
     * @param businessIds        业务ID号列表
     * @param async              是否异步执行
     */
    @SdkInternal
    public static void execute(String cloudId, String appId, String serviceName, Param param, IDataEntityType businessEntityType, List<Long> businessIds, boolean async) {
        // Refuses when nothing has been written in this transaction yet, because this path gives
        // the session no DBRoute.
        if (TX.getWrittenRouteKey() == null) {
            throw new RuntimeException(ResManager.loadKDString("上文中未写库，请改用指定DBRoute的方法。", "ECServiceHelper_2", MODULE, new Object[0]));
        } else {
            // The scene code is the class of the first caller outside this helper.
            String scenesCode = printCallerInfo();
            execute(cloudId, appId, serviceName, param, scenesCode, businessEntityType, businessIds, async);
        }
    }

    /**
     * @param dbRoute            数据库路由
     * @param businessEntityType 业务实体类型
     * @param businessIds        业务ID号列表
     * @param async              是否异步执行
     */
    @SdkInternal
    public static void execute(String cloudId, String appId, String serviceName, Param param, DBRoute dbRoute, IDataEntityType businessEntityType, List<Long> businessIds, boolean async) throws Exception {
        // Needs no prior write because the route is given, and serviceName also serves as the
        // branch scene code. Example: an entity named order with ids [5, 7] gives businessInfo
        // ["order#5", "order#7"] and bizIds ["5", "7"].
        String scenesCode = printCallerInfo();
        List<String> businessInfo = new ArrayList<>(businessIds.size());
        List<String> bizIds = new ArrayList<>(businessIds.size());
        Iterator<Long> idIterator = businessIds.iterator();

        while (idIterator.hasNext()) {
            Long businessId = idIterator.next();
            businessInfo.add(businessEntityType.getName() + "#" + businessId);
            bizIds.add(String.valueOf(businessId));
        }

        execute(cloudId, appId, serviceName, param, dbRoute, scenesCode, serviceName, businessInfo, bizIds, async);
    }

    /**
     * 必须在事务里注册，且上文中必须已写库，否则抛出异常。
     *
     * @param scenesCode         分布式事务场景编码
     * @param businessEntityType 业务实体类型
     * @param businessIds        业务ID号列表
     * @param async              是否异步执行
     */
    @SdkInternal
    public static void execute(String cloudId, String appId, String serviceName, Param param, String scenesCode, IDataEntityType businessEntityType, List<Long> businessIds, boolean async) {
        // This written-route check is the only difference from the DBRoute overload. The call
        // below passes a null route and reuses serviceName as the branch scene code.
        if (TX.getWrittenRouteKey() == null) {
            throw new RuntimeException(ResManager.loadKDString("上文中未写库，请改用指定DBRoute的方法。", "ECServiceHelper_2", MODULE, new Object[0]));
        } else {
            List<String> businessInfo = new ArrayList<>(businessIds.size());
            List<String> bizIds = new ArrayList<>(businessIds.size());
            Iterator<Long> idIterator = businessIds.iterator();

            while (idIterator.hasNext()) {
                Long businessId = idIterator.next();
                businessInfo.add(businessEntityType.getName() + "#" + businessId);
                bizIds.add(String.valueOf(businessId));
            }

            execute(cloudId, appId, serviceName, param, null, scenesCode, serviceName, businessInfo, bizIds, async);
        }
    }

    /**
     * 最终一致性服务，在事务内的分支事务将被加入全局事务
     *
     * @param businessInfo 业务信息
     * @param bizIds       业务ID号列表
     */
    @SdkInternal
    public static void execute(String cloudId, String appId, String serviceName, Param param, DBRoute dbRoute, String scenesCode, String branchScenesCode, List<String> businessInfo, List<String> bizIds, boolean async) {
        if (!TX.inTX()) {
            throw new RuntimeException(ResManager.loadKDString("最终一致性服务必须在事务内注册。", "ECServiceHelper_1", MODULE, new Object[0]));
        } else {
            // Scenes are recorded before the session starts, in a transaction of their own.
            initKdtxScenes(scenesCode, branchScenesCode);
            // Only the first registration in a transaction begins the global session, using that
            // call's scene code and route. Later calls only register branches into it.
            if (!ECGlobalSession.isExistDtx()) {
                ECGlobalSession.begin(scenesCode, dbRoute);
            }

            ECGlobalSession.register(cloudId, appId, serviceName, param, branchScenesCode, bizIds);
            ECGlobalSession.setBusinessType(serviceName);
            ECGlobalSession.setBusinessInfo(businessInfo);
            ECGlobalSession.setAsync(async);
        }
    }

    /**
     * 初始化分布式事务场景及分支事务场景编码
     */
    private static void initKdtxScenes(String scenesCode, String branchScenesCode) {
        // 在独立的新事务中登记场景
        TXHandle h = TX.requiresNew();
        // Holds a throwable that escapes the body, so a failure while closing the handle is added
        // as suppressed instead of replacing it.
        Throwable primaryError = null;

        try {
            try {
                RequestContext requestContext = RequestContext.get();
                String key = requestContext.getTenantId() + "#" + requestContext.getAccountId();
                String value = scenesCode + "#" + branchScenesCode;
                Set<String> scenesSet = scenesMap.get(key);
                // On a cache miss, the scene record is loaded by code together with its branch
                // rows.
                if (scenesSet == null || !scenesSet.contains(value)) {
                    QFilter filter = new QFilter("code", "=", scenesCode);
                    String selectFields = "entryentity,entryentity.b_code,entryentity.b_desc";
                    DynamicObject scenesInfo = BusinessDataServiceHelper.loadSingle("bos_kdtx_scenes", selectFields, new QFilter[]{filter});
                    // A scene code not yet in the table gets a new record whose description is the
                    // code itself.
                    if (scenesInfo == null) {
                        scenesInfo = BusinessDataServiceHelper.newDynamicObject("bos_kdtx_scenes");
                        scenesInfo.set("code", scenesCode);
                        scenesInfo.set("tx_desc", scenesCode);
                    }

                    DynamicObjectCollection entry = scenesInfo.getDynamicObjectCollection("entryentity");
                    Iterator rowIterator = entry.iterator();

                    DynamicObject entryRow;
                    String bCode;
                    // Scans the branch rows. A row matching branchScenesCode returns without
                    // saving anything.
                    do {
                        if (!rowIterator.hasNext()) {
                            // When no row matches, a branch row is appended and the record saved.
                            // The pair is cached only after the save succeeds.
                            entryRow = entry.addNew();
                            entryRow.set("b_code", branchScenesCode);
                            entryRow.set("b_desc", branchScenesCode);
                            SaveServiceHelper.save(new DynamicObject[]{scenesInfo});
                            if (scenesSet == null) {
                                // computeIfAbsent lets concurrent first writers for one tenant and
                                // account share a single set.
                                scenesSet = scenesMap.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
                            }

                            scenesSet.add(value);
                            scenesMap.put(key, scenesSet);
                            return;
                        }

                        entryRow = (DynamicObject) rowIterator.next();
                        bCode = entryRow.getString("b_code");
                    } while (!branchScenesCode.equals(bCode));

                    return;
                }
            } catch (Exception e) {
                h.markRollback();
                logger.error("服务调用异常:", e);
                return;
            }
        } catch (Throwable t) {
            primaryError = t;
            throw t;
        } finally {
            // Closing the handle ends the separate transaction opened by TX.requiresNew.
            if (h != null) {
                if (primaryError != null) {
                    try {
                        h.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    h.close();
                }
            }

        }

    }

    /**
     * Walks the current stack for a frame named execute whose caller frame belongs to another
     * class, and returns that class name, or an empty string if there is none. Example: for the
     * stack [printCallerInfo, ECServiceHelper.execute, Foo.run], index 1 matches and Foo's class
     * name is returned. A frame whose caller is another ECServiceHelper overload is skipped.
     */
    private static String printCallerInfo() {
        Throwable throwable = new Throwable();
        StackTraceElement[] stackTraceElements = throwable.getStackTrace();

        // Stops one short of the end so that stackTraceElements[i + 1] stays in bounds.
        for (int i = 0; i < stackTraceElements.length - 1; ++i) {
            StackTraceElement ste = stackTraceElements[i];
            if ("execute".equals(ste.getMethodName())) {
                StackTraceElement callerSTE = stackTraceElements[i + 1];
                String className = callerSTE.getClassName();
                if (!ECServiceHelper.class.getName().equals(className)) {
                    return className;
                }
            }
        }

        return "";
    }
}
