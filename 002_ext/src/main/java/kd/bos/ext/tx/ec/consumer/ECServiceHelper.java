/*
 * Registers an eventual-consistency service call as a branch of the current transaction's global
 * session. The public overloads prepare their inputs: they take the scene code from the calling
 * class when none is given and turn entity ids into "entityName#id" strings. All of them end in
 * the ten-argument execute. That method requires an active transaction and records the
 * scene/branch pair in bos_kdtx_scenes through a separate transaction. It then opens the global
 * session if none exists yet and registers the branch on it. A static cache keyed by tenant and
 * account skips the scene lookup for pairs already saved.
 */
package kd.bos.ext.tx.ec.consumer;

import java.util.ArrayList;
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
 * 最终一致性服务消费端注册工具。
 * 注册必须在事务内进行；未指定场景时，以调用方类名作为事务场景。
 */
public class ECServiceHelper {
    private static final String MODULE = "bos-ext-bd";
    private static Log logger = LogFactory.getLog(BaseECService.class);
    private static final String METHOD_NAME = "execute";
    /**
     * Maps "tenantId#accountId" to the set of "scenesCode#branchScenesCode" values this process
     * has already saved.
     */
    private static Map<String, Set<String>> scenesMap = new ConcurrentHashMap<>(16);

    @SdkInternal
    public static void execute(String cloudId, String appId, String serviceName, Param param, IDataEntityType businessEntityType, List<Long> businessIds, boolean async) {
        // Without an explicit DBRoute, this overload only works after something in the transaction
        // has already written to a route.
        if(TX.getWrittenRouteKey() == null){
            throw new RuntimeException(ResManager.loadKDString("上文中未写库，请改用指定DBRoute的方法。", "ECServiceHelper_2", MODULE, new Object[0]));
        }

        // The scene code is the class that called execute; for example, com.x.Foo calling this
        // method gives "com.x.Foo".
        String scenesCode = printCallerInfo();
        execute(cloudId, appId, serviceName, param, scenesCode, businessEntityType, businessIds, async);
    }

    @SdkInternal
    public static void execute(String cloudId, String appId, String serviceName, Param param, DBRoute dbRoute, IDataEntityType businessEntityType, List<Long> businessIds, boolean async) throws Exception {
        String scenesCode = printCallerInfo();
        List<String> businessInfo = new ArrayList<>(businessIds.size());
        List<String> bizIds = new ArrayList<>(businessIds.size());
        for(Long businessId : businessIds){
            businessInfo.add(businessEntityType.getName() + "#" + businessId);
            bizIds.add(String.valueOf(businessId));
        }
        // The service name doubles as the branch scene code, and the DBRoute is passed on
        // unchanged.
        execute(cloudId, appId, serviceName, param, dbRoute, scenesCode, serviceName, businessInfo, bizIds, async);
    }

    @SdkInternal
    public static void execute(String cloudId, String appId, String serviceName, Param param, String scenesCode, IDataEntityType businessEntityType, List<Long> businessIds, boolean async) {
        if(TX.getWrittenRouteKey() == null){
            throw new RuntimeException(ResManager.loadKDString("上文中未写库，请改用指定DBRoute的方法。", "ECServiceHelper_2", MODULE, new Object[0]));
        }

        List<String> businessInfo = new ArrayList<>(businessIds.size());
        List<String> bizIds = new ArrayList<>(businessIds.size());
        for(Long businessId : businessIds){
            businessInfo.add(businessEntityType.getName() + "#" + businessId);
            bizIds.add(String.valueOf(businessId));
        }
        // A null DBRoute is passed when the session is begun here, so the session relies on the
        // route already written in this transaction.
        execute(cloudId, appId, serviceName, param, null, scenesCode, serviceName, businessInfo, bizIds, async);
    }

    @SdkInternal
    public static void execute(String cloudId, String appId, String serviceName, Param param, DBRoute dbRoute, String scenesCode, String branchScenesCode, List<String> businessInfo, List<String> bizIds, boolean async) {
        if (!TX.inTX()) {
            throw new RuntimeException(ResManager.loadKDString("最终一致性服务必须在事务内注册。", "ECServiceHelper_1", MODULE, new Object[0]));
        }
        // The scene is recorded before the session work; if recording fails, the failure is only
        // logged and registration still goes ahead.
        initKdtxScenes(scenesCode, branchScenesCode);

        // Only the first registration in a transaction begins the global session, so later calls
        // add branches to it and keep the first scene code.
        if (!ECGlobalSession.isExistDtx()) {
            ECGlobalSession.begin(scenesCode, dbRoute);
        }
        ECGlobalSession.register(cloudId, appId, serviceName, param, branchScenesCode, bizIds);
        // These setters run after register on every call, so the values from the latest call apply
        // to the session.
        ECGlobalSession.setBusinessType(serviceName);
        ECGlobalSession.setBusinessInfo(businessInfo);
        ECGlobalSession.setAsync(async);
    }


    /**
     * 在独立的新事务中将事务场景相关信息放入业务库，出错时回滚并记录日志
     */
    private static void initKdtxScenes(String scenesCode, String branchScenesCode) {
        // requiresNew gives this work its own transaction, so a rollback here leaves the caller's
        // transaction untouched.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                RequestContext context = RequestContext.get();
                String key = context.getTenantId() + "#" + context.getAccountId();
                String value = scenesCode + "#" + branchScenesCode;
                Set<String> scenesSet = scenesMap.get(key);
                // The cache is checked before any query, so each pair costs a database round trip
                // only until it is saved here.
                if (scenesSet != null && scenesSet.contains(value)) {
                    return;
                }

                QFilter filter = new QFilter("code", "=", scenesCode);
                String selectFields = "entryentity,entryentity.b_code,entryentity.b_desc";
                DynamicObject scenesInfo = BusinessDataServiceHelper.loadSingle("bos_kdtx_scenes", selectFields, new QFilter[]{filter});
                // The first use of a scene code creates its header row, with the code also used as
                // the description.
                if (scenesInfo == null) {
                    scenesInfo = BusinessDataServiceHelper.newDynamicObject("bos_kdtx_scenes");
                    scenesInfo.set("code", scenesCode);
                    scenesInfo.set("tx_desc", scenesCode);
                }

                boolean exist = false;
                DynamicObjectCollection entry = scenesInfo.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : entry) {
                    String bCode = row.getString("b_code");
                    // A branch already stored in the database is not saved again, and it is not
                    // added to the cache either, so the next call reloads the row.
                    if (branchScenesCode.equals(bCode)) {
                        exist = true;
                        break;
                    }
                }

                if (!exist) {
                    DynamicObject entryRow = entry.addNew();
                    entryRow.set("b_code", branchScenesCode);
                    entryRow.set("b_desc", branchScenesCode);
                    SaveServiceHelper.save(new DynamicObject[]{scenesInfo});
                    if (scenesSet == null) {
                        // computeIfAbsent makes concurrent first registrations for the same
                        // tenant/account share one set.
                        scenesSet = scenesMap.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
                    }
                    scenesSet.add(value);
                    scenesMap.put(key, scenesSet);
                }
            } catch (Exception ex) {
                // The exception is not rethrown, so execute continues with the scene row unsaved.
                handle.markRollback();
                logger.error("服务调用异常:", ex);
            }
        }
    }


    /**
     * 返回调用 execute 的第一个本类以外的类名，找不到时返回空串
     */
    private static String printCallerInfo() {
        Throwable throwable = new Throwable();
        StackTraceElement[] stackTraceElements = throwable.getStackTrace();
        // The loop stops one frame early so that i + 1 is always a valid index.
        for (int i = 0; i < stackTraceElements.length - 1; i++) {
            StackTraceElement ste = stackTraceElements[i];
            // Any frame named execute is checked; the frame after it is its caller, and callers
            // inside this class, such as one overload delegating to another, are skipped.
            if (METHOD_NAME.equals(ste.getMethodName())) {
                StackTraceElement callerSTE = stackTraceElements[i + 1];
                String className = callerSTE.getClassName();
                if(!ECServiceHelper.class.getName().equals(className)){
                    return className;
                }
            }
        }
        // An empty scene code is returned when no outside caller of a method named execute is on
        // the stack.
        return "";
    }
}
