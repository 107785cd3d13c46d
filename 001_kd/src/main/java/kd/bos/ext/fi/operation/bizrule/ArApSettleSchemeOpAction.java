/*
 * Business rule that starts asynchronous scheme settlement for the processed bills after the
 * operation transaction. It only acts for the entity and operation key pairs listed in
 * isDoOperationMap. It reads ar and ap settlement scheme ids from the rule's JSON parameter, loads
 * both sets of schemes, and orders them so the bill's own side comes first. invokeBizService then
 * submits a pool task that calls the ar ArApSchemeSettleActionService with the schemes, the entity
 * name and the bill numbers. Any failure in that task is logged, not rethrown.
 */
package kd.bos.ext.fi.operation.bizrule;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.bizrule.OpBizRule;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 根据业务规则参数中的结算方案id，异步执行方案结算
 */
public class ArApSettleSchemeOpAction extends AbstractOpBizRuleAction {

    private static final Log logger = LogFactory.getLog(ArApSettleSchemeOpAction.class);

    /**
     * Static whitelist filled once when the class loads: payable and receivable finance bills on
     * submit or audit, pay bills on pay, and receipt bills on receivingrec.
     */
    private static final Map<String, List<String>> isDoOperationMap = new HashMap<>();

    static {
        isDoOperationMap.put("ap_finapbill", Arrays.asList("submit", "audit"));
        isDoOperationMap.put("ar_finarbill", Arrays.asList("submit", "audit"));
        isDoOperationMap.put("cas_paybill", Collections.singletonList("pay"));
        isDoOperationMap.put("cas_recbill", Collections.singletonList("receivingrec"));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        OpBizRule bizRule = getBizRule();
        String opName = (String) operateMeta.get("key");
        DynamicObject[] billDatas = e.getDataEntities();
        // An empty batch is logged and skipped before the first entity is read for its type.
        if (billDatas.length == 0) {
            logger.info("billDatas.length = 0");
            return;
        }
        String entityName = billDatas[0].getDataEntityType().getName();
        // An entity missing from the map gets an empty list, so it never matches. For example,
        // ap_finapbill with key save is skipped.
        if (!isDoOperationMap.getOrDefault(entityName, Collections.emptyList()).contains(opName)) {
            logger.info("not need do Operation：" + opName + "billEntity:" + entityName);
            return;
        }

        // The parameter must hold the arsettleschemeids and apsettleschemeids lists. Each list is
        // turned into an array and loaded as the matching scheme entity below.
        Map<String, List<Long>> params = SerializationUtils.fromJsonString(bizRule.getParameter(), Map.class);
        //前台参数id是long值
        List<Long> arsettleschemeids = params.get("arsettleschemeids");
        List<Long> apsettleschemeids = params.get("apsettleschemeids");

        DynamicObject[] arSchemes = BusinessDataServiceHelper.load(arsettleschemeids.toArray(), (DynamicObjectType) EntityMetadataCache.getDataEntityType("ar_settlescheme"));
        DynamicObject[] apSchemes = BusinessDataServiceHelper.load(apsettleschemeids.toArray(), (DynamicObjectType) EntityMetadataCache.getDataEntityType("ap_settlescheme"));

        //应收应付参数判断
        boolean isAr = isAr(entityName);
        // For ar_finarbill or cas_recbill the ar schemes come first; otherwise the ap schemes
        // lead. For example, a cas_paybill gives the ap schemes followed by the ar schemes.
        DynamicObject[] settleSchemes = isAr ? (DynamicObject[]) ArrayUtils.addAll(arSchemes, apSchemes) : (DynamicObject[]) ArrayUtils.addAll(apSchemes, arSchemes);


        invokeBizService(settleSchemes, billDatas);
    }

    /**
     * 调用接口
     *
     * @param settleSchemes 结算方案
     * @param dataEntities 单据数据
     */
    private void invokeBizService(DynamicObject[] settleSchemes, DynamicObject[] dataEntities) {
        // Bill numbers are collected into a set, so duplicate numbers collapse before dispatch.
        Set<String> billNos = Arrays.stream(dataEntities).map(entity -> entity.getString("billno")).collect(Collectors.toSet());
        String entityName = dataEntities[0].getDataEntityType().getName();
        // Runs once on a pool thread that carries the request context, so the operation returns
        // without waiting for settlement.
        ThreadPools.executeOnceIncludeRequestContext("invoke.schemeSettle", () -> {
            logger.info("invoke.schemeSettle begin");
            try{
                DispatchServiceHelper.invokeBizService("fi", "ar",
                        "ArApSchemeSettleActionService", "schemeSettle", new Object[]{settleSchemes, entityName, billNos});
                logger.info("invoke.schemeSettle success");

            }catch (Exception e){
                // Errors are only logged, so a failed settlement does not affect the operation,
                // whose transaction has already finished.
                logger.error(e);
            }
        });

    }

    /**
     * 是否为应收or收款
     *
     * @param entityName 单据标识
     * @return 应收单或收款单时为true
     */
    private boolean isAr(String entityName) {
        // True for receivable bills and receipt bills. Every other entity is treated as the
        // payable side.
        return "ar_finarbill".equals(entityName) || "cas_recbill".equals(entityName);
    }


}
