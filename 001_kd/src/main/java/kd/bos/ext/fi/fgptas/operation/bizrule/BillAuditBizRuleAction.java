/*
 * After an operation's transaction finishes, builds one parameter map per affected record and
 * sends the whole batch to the remote batchGptAudit service in a single call. Each map holds the
 * entity name, the record's primary key, the request trace id when a request context exists, and a
 * flag that asks only for multimodal preprocessing. Any exception during this work is logged and
 * not rethrown.
 */
package kd.bos.ext.fi.fgptas.operation.bizrule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 大模型业务审核业务规则
 * @see BillAuditService#batchGptAudit(String)
 */

public class BillAuditBizRuleAction extends AbstractOpBizRuleAction {

    private static final Log log = LogFactory.getLog(BillAuditBizRuleAction.class);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // The exception is swallowed after logging, so a failed submission never reaches the
        // operation that triggered this hook.
        try {
            afterExecutePrivate(e);
        }
        catch (Exception ex) {
            log.error("附件审核多模态预处理失败：" + ex.getMessage(), ex);
        }
    }

    private void afterExecutePrivate(AfterOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        // 如果当前操作没有对应业务单，则忽略
        if (objs == null || objs.length == 0) {
            return;
        }

        // Only the first record's entity name is read, and it is written into every map in the
        // batch.
        String entityNumber = objs[0].getDataEntityType().getName();
        RequestContext requestContext = RequestContext.get();
        // The trace id stays null without a request context, and then the traceId key is left out
        // of every map.
        String traceId = null;
        if (requestContext != null) {
            traceId = requestContext.getTraceId();
        }
        // The list is sized to the record count because exactly one map is added per record.
        List<Map<String, Object>> paramList = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            Map<String, Object> bizParams = new HashMap<>(16);
            bizParams.put("entityNumber", entityNumber);
            bizParams.put("entityId", obj.getPkValue());
            if (traceId != null) {
                bizParams.put("traceId", traceId);
            }
            // 标识仅执行多模态预处理
            bizParams.put("preProcessModalOnly", Boolean.TRUE);
            paramList.add(bizParams);
        }
        // 所有单据参数一次性批量提交审核服务
        DispatchServiceHelper.invokeBizService("fi", "fgptas",
                "BillAuditService", "batchGptAudit", new Object[]{
                        SerializationUtils.toJsonString(paramList)});
    }
}
