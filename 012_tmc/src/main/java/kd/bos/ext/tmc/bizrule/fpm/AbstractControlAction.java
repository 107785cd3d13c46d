/*
 * Runs a remote fund-control trial when a bill operation's transaction ends, and ties its outcome
 * to that transaction. endOperationTransaction sends the operated bills to the tmc/fpm
 * FpmControlRPCService and turns the returned ControlResult into an exception on any failure. It
 * then records the succeeded control ids in a per-route local table and registers an
 * eventual-consistency submit service for them. Every call adds a commit listener, even after an
 * early return or exception, and on rollback that listener asks a rollback service to discard the
 * recorded ids. Subclasses supply only the control type.
 */
package kd.bos.ext.tmc.bizrule.fpm;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.model.ControlResult;
import kd.bos.ext.tmc.model.ResultCode;
import kd.bos.ext.tmc.utils.SerializeUtil;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public abstract class AbstractControlAction extends AbstractOpBizRuleAction {
    /**
     * Bills of the current operation, set in endOperationTransaction and passed whole to the
     * remote dispatch.
     */
    private DynamicObject[] selectBills = null;
    private String opName = null;
    /**
     * Entries are logged under the base rule-action class name, not the subclass name.
     */
    private final Log logger = LogFactory.getLog(AbstractOpBizRuleAction.class);
    /**
     * Route for both the local record table and the EC sessions; the rollback listener reads this
     * field when rollback fires, not when the listener is registered.
     */
    private String routeKey;
    /**
     * 表示调用试控服务的方法名称
     */
    protected final static String TRY_CONTROL = "tryControl";

    /**
     * Control ids the remote trial reported as succeeded; this call does not assign it when the
     * trial returns null or showMessage throws, and the rollback listener skips discarding when it
     * is null or empty.
     */
    private List<Long> ctrRecordList;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        /** 获取当前单据所有字段  **/
        List<String> fields = e.getFieldKeys();
        // Loads every field of the bill type, so the bills sent to the remote service carry
        // complete data rather than only the fields the operation itself needs.
        fields.addAll(this.billEntityType.getAllFields().keySet());
    }

    /**
     * 操作事务执行前事件
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    /**
     * 操作事务结束事件
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        try {

            selectBills = e.getDataEntities();

            if (EmptyUtil.isEmpty(selectBills)) {
                logger.info("执行控制前，操作对象集合为空，故终止执行。需确认上游关联业务影响。当前执行业务：{}", getControlType());
                return;
            }

            //获取操作的名称

            opName = String.format("%s-%s", operateMeta.get("key"), ((Map<String, String>) operateMeta.get("name")).get(Lang.get().toString()));

            // Prefers the route already written in this transaction, so records go to the database
            // the operation wrote to; otherwise falls back to the first bill's entity route.
            routeKey = TX.getWrittenRouteKey();

            if (EmptyUtil.isEmpty(routeKey)) {
                // TX中无路由时，取单据实体的数据路由
                if (Objects.nonNull(selectBills) && selectBills.length > 0) {
                    routeKey = selectBills[0].getDataEntityType().getDBRouteKey();
                }
            }

            // The last argument selects the try-control step; the service answers with a
            // serialized ControlResult or null.
            Object jsonStr = DispatchServiceHelper.invokeBizService("tmc", "fpm",
                    "FpmControlRPCService", "dispatch", new Object[]{selectBills,
                            routeKey, opName, getControlType(), TRY_CONTROL});

            if(Objects.isNull(jsonStr)){
                logger.info("{}:预处理返还对象为空", getControlType());
                return;
            }

            ControlResult result = SerializeUtil.deserialize(jsonStr.toString(), ControlResult.class);

            // showMessage throws on an error code or on any per-bill error, so the success ids
            // below are recorded only when neither is present.
            showMessage(result);

            ctrRecordList = result.getSuccessIdList();

            logger.info("{}：预处理操作执行成功，准备注册最终一致性服务。。。", getControlType());
            ControlLocalMessageManager localMsgMgr = ControlLocalMessageManager.getInstance();

            String entityName = e.getDataEntities()[0].getDataEntityType().getName();
            // When ids exist, they are inserted into the route's local record table, then an EC
            // global session is opened on the same route and the submit service is registered with
            // the same ids.
            if(Objects.nonNull(ctrRecordList) && ctrRecordList.size() > 0){
                localMsgMgr.insertLocalTXRecord(routeKey, entityName, ctrRecordList);
                CommonParam param = new CommonParam();
                param.put("ctrRecordList", ctrRecordList);
                ECGlobalSession.begin("fpm_control", DBRoute.of(routeKey), true);
                ECGlobalSession.register("tmc", "fpm", "FpmControlSubmitService", param);
            }
            logger.info("{}：最终一致性服务组成成功。。。", ctrRecordList);
        } finally {
            // Runs in finally, so a rollback listener is registered even when the bill list is
            // empty, the remote call returns null, or showMessage throws.
            addRollBackListener();
        }
    }

    /**
     *  注册TX异常处理事件
     */
    private void addRollBackListener() {
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onRollbacked() {
                logger.info("预处理步骤执行失败，准备回滚:{}。。。。", ctrRecordList);
                if (ctrRecordList == null || ctrRecordList.size() <= 0) {
                    return;
                }
                // Uses a new transaction because the original one has rolled back; if building or
                // registering the discard session fails, this new transaction is also rolled back
                // and the error propagates.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        ECSession session = DtxFactory.createEC("fpm_control_discard");
                        session.setDbRoute(DBRoute.of(routeKey));
                        CommonParam param = new CommonParam();
                        param.put("ctrRecordList", ctrRecordList);
                        session.register("tmc", "fpm", "FpmControlRollBackService", param);
                    } catch (Throwable e) {
                        tx.markRollback();
                        throw e;
                    }
                }
            }
        });
    }

    /**
     * 操作事务执行后事件
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    /**
     * 操作回滚事件
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
    }

    /**
     * 根据执行返回结果，进行成功/报错处理
     *
     * @param controlResult
     * @throws KDBizException
     */
    protected void showMessage(ControlResult controlResult) throws KDBizException {
        //根据返还结果进行报错或者成功提示
        if (controlResult.getCode() == ResultCode.ERROR) {
            // An error always throws; a blank message falls back to a generic text.
            logger.info("{}:执行结果为失败状态,异常信息：{}", getControlType(), controlResult.getErrMsg());
            if (EmptyUtil.isNoEmpty(controlResult.getErrMsg())) {
                throw new KDBizException(controlResult.getErrMsg());
            }
            throw new KDBizException(String.format("%s:执行结果为失败状态", getControlType()));
        } else {
            // A non-error result still fails the whole operation if any bill has an error; the
            // messages are joined, e.g. {1: "A", 2: "B"} gives "A;\r\nB" in map iteration order.
            Map<Long, String> errIdMsgInfo = controlResult.getErrIdMsgInfo();
            logger.info("执行部分成功或全部成功。。。。");
            if (errIdMsgInfo != null && !errIdMsgInfo.isEmpty()) {
                String errMsg = String.join(";\r\n", errIdMsgInfo.values());
                throw new KDBizException(errMsg);
            }

            logger.info("{}:showMessage执行完毕", getControlType());
        }
    }

    /**
     * Labels the log entries and is sent to the dispatch service as the control type argument.
     */
    abstract String getControlType();
}
