/*
 * Starts asynchronous global transactions that push contract bills automatically after an
 * operation's transaction ends. endOperationTransaction collects the bills' primary keys and asks
 * CtAutoPushRecordService in the scmc cloud's iscc app to turn them into a list of push records.
 * For each record, it then calls execute, which opens a global session that registers
 * CtAutoPushService with that record's push parameter. Each record gets its own session, tagged
 * with the entity name and bill id.
 */
package kd.bos.ext.scmc.bizrule.asyncop.ctautopush;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.constant.Propagation;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 合同自动下推全局事务调用
 */
public class CtAutoPushECOpAction extends AbstractOpBizRuleAction {
    /** cloud **/
    public static final String CLOUD_ID = "scmc";
    /** app **/
    public static final String APP_ID = "iscc";
    /** 查询合同自动下推策略服务 **/
    public static final String RECORD_SERVICE = "CtAutoPushRecordService";
    /** 查询合同自动下推策略方法 **/
    public static final String RECORD_SERVICE_METHOD = "genAutoPushRecord";
    /** 合同自动下推服务 **/
    public static final String AUTO_PUSH_EC_SERVICE = "CtAutoPushService";
    /** 全局事务场景 **/
    public static final String SCENES_CODE = "iscc_ct_autopush";
    /** ec接口翻入参数 单据ID **/
    public static final String BILL_ID = "billId";
    /**
     * ec接口翻入参数 下推参数
     **/
    public static final String PUSH_PARAM = "pushParam";

    /** 日志 **/
    private static final Log log = LogFactory.getLog(CtAutoPushECOpAction.class);

    /**
     * 调用全局事务
     * @param dbRoute 单据存储数据库路由
     * @param businessInfo 业务信息
     * @param param 调用参数
     */
    private static void execute(String dbRoute, List<String> businessInfo, Param param) throws Exception {
        // REQUIRES_NEW is passed on every call, so each push record is begun as its own global
        // session on the bill's database route.
        ECGlobalSession.begin(SCENES_CODE, DBRoute.of(dbRoute), Propagation.REQUIRES_NEW);

        ECGlobalSession.register(CLOUD_ID, APP_ID, AUTO_PUSH_EC_SERVICE, param);

        ECGlobalSession.setBusinessType(CtAutoPushECOpAction.class.getSimpleName());
        // The business info tag is set only when there is one; an empty or null list leaves it
        // unset.
        if (CollectionUtils.isNotEmpty(businessInfo)) {
            ECGlobalSession.setBusinessInfo(businessInfo);
        }
        // Marks the session as asynchronous.
        ECGlobalSession.setAsync(true);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // 单据标识，引入当前单据标识解析
        String entityTypeName = billEntityType.getName();

        DynamicObject[] dataEntities = e.getDataEntities();
        // Primary keys are cast to Long, so a bill type with another key type fails here with
        // ClassCastException.
        List<Long> ids = Stream.of(dataEntities).map(bill -> (Long) bill.getPkValue()).collect(Collectors.toList());

        // 调用记录服务生成下推记录列表
        List<Map<String, Object>> pushParamList = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID,
                RECORD_SERVICE, RECORD_SERVICE_METHOD, new Object[] {entityTypeName, ids, RequestContext.get().getTraceId(), RequestContext.get().getCurrUserId()});
        // A null or empty record list is logged, and no session is opened.
        if (pushParamList == null || pushParamList.isEmpty()) {
            log.info("调用CtAutoPushRecordService获取到的下推参数为空。");
            return;
        }

        log.info("调用CtAutoPushService最终一致性服务执行自动下推开始，调用参数大小：" + pushParamList.size());

        String routeKey = billEntityType.getDBRouteKey();
        try {
            for (Map<String, Object> param : pushParamList) {
                Object billId = param.get(BILL_ID);
                Object pushParam = param.get(PUSH_PARAM);

                // For a bill id of 1001 the tag reads as the entity name followed by "#1001".
                List<String> businessInfo = Collections.singletonList(entityTypeName + "#" + billId);

                CommonParam commonParam = new CommonParam();
                // Only the push parameter is passed to the service; billId serves only for the
                // tag.
                commonParam.put(PUSH_PARAM, pushParam);
                execute(routeKey, businessInfo,  commonParam);
            }
        } catch (Exception exception) {
            // A failure ends the loop at that record and is rethrown unchecked, so the operation
            // reports the error.
            log.error("调用CtAutoPushService最终一致性服务执行自动下推异常：",exception);
            throw new RuntimeException(exception);
        }
    }
}
