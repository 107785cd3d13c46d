/*
 * After an operation's transaction ends, starts an asynchronous distributed (EC) global session
 * that registers a remote relation-update service call for the operated bills.
 * endOperationTransaction filters out the "billrelupdate" skip flag and empty input. process then
 * collects the bill ids into a parameter, and execute opens and configures the session.
 */
package kd.bos.ext.scmc.iscc;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.constant.Propagation;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
 * 操作事务结束后，以异步分布式事务发起单据关系更新
 */
public class BillRelUpdateOpAction extends AbstractOpBizRuleAction {

    private final static Log log = LogFactory.getLog(BillRelUpdateOpAction.class);

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        OperateOption option = this.getOption();
        // The option variable defaults to "0", so only an explicit "1" set by the caller skips the
        // relation update for this operation.
        if ("1".equals(option.getVariableValue("billrelupdate", "0"))) {
            return;
        }
        DynamicObject[] entities = e.getDataEntities();
        if (null == entities || entities.length == 0) {
            return;
        }
        this.process(entities, e.getOperationKey());
    }

    private void process(DynamicObject[] entities, String operationKey) {
        String entityNumber = this.billEntityType.getName();
        // These ids feed only the log line; each primary key is cast to Long here, before the try
        // block.
        List<Long> ids = Stream.of(entities).map(item -> (Long) item.getPkValue()).collect(Collectors.toList());
        log.info("单据标识:{},单据id:{},操作:{}", entityNumber, ids, operationKey);
        try {
            // Entity type, type name and primary-key field are taken from the first entity and
            // applied to every entity in the loop below.
            BillEntityType entityType = (BillEntityType) entities[0].getDataEntityType();
            String entityTypeStr = entityType.getName();
            String idKey = entityType.getPrimaryKey().getName();

            List<Long> billIds = new ArrayList<>(entities.length);
            List<String> businessInfoList = new ArrayList<>(entities.length);
            for (DynamicObject entity : entities) {
                long id = entity.getLong(idKey);
                billIds.add(id);
                // Each business info entry reads "entityName#id", e.g. entity "bill" with id 42
                // gives "bill#42".
                businessInfoList.add(entityTypeStr + "#" + id);
            }

            CommonParam param = new CommonParam();
            param.put("entityNumber", entityType.getName());
            // Ids travel as a JSON array string, e.g. [42,43].
            param.put("ids", SerializationUtils.toJsonString(billIds));
            param.put("operationKey", operationKey);
            execute("iscc_billrelupdate", "relupdate", "scmc", "iscc", "BillRelUpdateOpService", billEntityType.getDBRouteKey(), businessInfoList, param, null);
        } catch (KDException ex) {
            // Both branches log the message and rethrow, so a failure still aborts the operation's
            // end processing.
            log.error("单据更新方案异常KDException", ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            log.error("单据更新方案异常Exception", ex.getMessage());
            throw ex;
        }
    }

    private void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String serviceName, String dbRoute, List<String> businessInfo, Param param, String bizId) throws KDException {
        // REQUIRES_NEW opens a new global session routed by the bill's DB route key rather than
        // joining an enclosing one.
        ECGlobalSession.begin(scenesCode, DBRoute.of(dbRoute), Propagation.REQUIRES_NEW);
        ECGlobalSession.register(cloudId, appId, serviceName, param, branchScenesCode, bizId);
        // Business type and info are set only when info exists; from process the list is never
        // empty, since entities has at least one element.
        if (!CollectionUtils.isEmpty(businessInfo)) {
            ECGlobalSession.setBusinessType("BillRelUpdateOpAction");
            ECGlobalSession.setBusinessInfo(businessInfo);
        }
        ECGlobalSession.setAsync(true);
    }

}
