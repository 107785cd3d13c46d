/*
 * Publishes a message to "kd.fi.ai.DapQueue" of app "fi" carrying the bill ids, the bill entity
 * name and the operation key. endOperationTransaction stores the entity name in the billTypeKey
 * field and registers a TX commit listener. That listener calls generateVoucher, which reads
 * billTypeKey when the callback runs. Static helpers build a map from source bill id to operation,
 * using ai_dapconfig rows and ai_vchtemplate rows. They cache it in app cache "ai" and can clear
 * it.
 */
package kd.bos.ext.fi.operation.bizrule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 发送DapQueue请求，由fi-ai处理单据生成凭证
 */
public class OnTimeGenerateVoucherOpAction extends AbstractOpBizRuleAction {

    private static Log log = LogFactory.getLog(OnTimeGenerateVoucherOpAction.class);

    /**
     * Instance state written in endOperationTransaction and read later inside the commit callback
     * through generateVoucher.
     */
    private String billTypeKey;

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Taken from the first entity only, so the whole batch is published under one entity name.
        billTypeKey = e.getDataEntities()[0].getDynamicObjectType().getName();
        // The publish runs inside onCommitted, registered with TX, rather than directly in the
        // transaction body.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onCommitted() {
                if (e.getDataEntities().length > 0) {
                    // Raw "id" values in entity order. This list becomes "billIds" in the message.
                    List<Object> ids = new ArrayList<>(e.getDataEntities().length);
                    for (DynamicObject db : e.getDataEntities()) {
                        ids.add(db.get("id"));
                    }
                    generateVoucher(ids, e.getOperationKey());
                }
            }
        });
    }

    /**
     * Empty override: the base after-transaction logic is not called.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    /**
     * 发送消息到DapQueue生成凭证
     *
     * @param successPkIds 单据主键
     * @param operationKey 操作标识
     */
    private void generateVoucher(List<Object> successPkIds, String operationKey) {
        try {
            // A null or empty id list publishes nothing.
            if (successPkIds == null || successPkIds.size() <= 0) {
                return;
            }
            String appId = "fi";
            MessagePublisher pub = MQFactory.get().createSimplePublisher(appId, "kd.fi.ai.DapQueue");
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("billIds", successPkIds);
                params.put("billEntity", billTypeKey);
                params.put("operationKey", operationKey);
                pub.publish(params);
            } finally {
                // The publisher is closed even when publish throws. The outer catch then logs the
                // error with the entity name, so no exception escapes the commit callback.
                pub.close();
            }
        } catch (Exception e) {
            log.error("单据生成凭证发送消息队列失败，单据编码：" + billTypeKey + ", ", e);
        }
    }


    /**
     * 获取自动生成凭证的配置
     *
     * @return
     */
    public static Map<String, String> getOnTimeDapConfigs() {
        // 读取缓存
        IAppCache cache = AppCache.get("ai");
        // Unchecked cast of the cached value to a String-to-String map under the key
        // "fi-ai-dapconfigs-dapcontrol".
        Map<String, String> billoprtconfig = (Map<String, String>) cache.get("fi-ai-dapconfigs-dapcontrol", Map.class);

        if (billoprtconfig == null) {
            // 获取Dap配置的凭证模板 - 则表明当前单据默认自动生成凭证
            Map<String, String> dapBillEntitys = getDapBillEntitys();
            // Keeps templates whose source bill is among the configured entities, whose enable is
            // not "0" and whose buildvchgen is "1".
            DynamicObject[] templates = BusinessDataServiceHelper.load("ai_vchtemplate", "fsourcebill,buildvchgen",
                    new QFilter[]{new QFilter("fsourcebill.id", QCP.in, dapBillEntitys.keySet()),
                            new QFilter("enable", QCP.not_equals, "0"),
                            new QFilter("buildvchgen", QCP.equals, "1")
                    });
            // 单据 - 操作
            billoprtconfig = new HashMap<>(templates.length);
            for (DynamicObject template : templates) {
                DynamicObject fsourcebill = (DynamicObject) template.get("fsourcebill");
                String sourceBill = fsourcebill.getPkValue().toString();
                // The operation comes from the config map. For example, config {"B1":"audit"} and
                // one matching template for B1 give {"B1":"audit"}. Several templates for B1
                // collapse into one entry.
                billoprtconfig.put(sourceBill, dapBillEntitys.get(sourceBill));
            }
            // 写入缓存
            if (billoprtconfig.size() > 0) {
                // An empty map is not cached, so while no template matches, every call reloads
                // from the database.
                cache.put("fi-ai-dapconfigs-dapcontrol", billoprtconfig);
            }
        }
        return billoprtconfig;
    }

    /**
     * 获取Dap配置单据及操作
     *
     * @return
     */
    private static Map<String, String> getDapBillEntitys() {
        DynamicObject[] dapconfigs = BusinessDataServiceHelper.load("ai_dapconfig", "id,isdap,billentity,oper",
                new QFilter[]{new QFilter("isdap", QCP.equals, true)});
        // 单据 - 操作
        Map<String, String> bills = new HashMap<>(dapconfigs.length);
        for (DynamicObject config : dapconfigs) {
            // A later row with the same billentity id overwrites the earlier operation.
            bills.put(config.getString("billentity.id"), config.getString("oper"));
        }
        return bills;
    }

    /**
     * 清除自动生成凭证的配置缓存
     */
    public static void clearDapConfigsCache()
    {
        // 读取缓存
        IAppCache cache = AppCache.get("ai");
        // The next getOnTimeDapConfigs call finds no entry and rebuilds the map.
        cache.remove("fi-ai-dapconfigs-dapcontrol");
    }
}
