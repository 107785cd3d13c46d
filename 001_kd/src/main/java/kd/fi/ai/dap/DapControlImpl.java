/*
 * After a bill operation finishes, publishes the keys of the bills that succeeded to a message
 * queue, but only when the bill type and the operation match a cached configuration. execute
 * stores the entity type and operation key in instance fields, and generateVoucher then reads
 * them, so execute must run first. The configuration maps each bill entity id to an operation key.
 * It lives in a distributed cache and is rebuilt from two queries when it is absent.
 * clearDapConfigsCache drops it so that the next call reloads it.
 */
package kd.fi.ai.dap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.IOperationTask;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据操作完成后发送消息队列以自动生成凭证
 */
public class DapControlImpl implements IOperationTask {
    private static Log        log           = LogFactory.getLog(DapControlImpl.class);
    private String billTypeKey;//单据编码属性
    private String operationKey;//单据操作编码属性
    /**
     * Pairs each forward operation with its reverse, e.g. audit with unaudit; antiOptSet holds the
     * reverse keys.
     */
    private static final Map<String,String> optPairs=new HashMap<>();//正反操作集合

    private static final Set<String> antiOptSet=new HashSet<>();//反操作

    static {
        optPairs.put("audit","unaudit");
        optPairs.put("submit","unsubmit");
        antiOptSet.add("unaudit");
        antiOptSet.add("unsubmit");
    }
    @Override
    public void execute(OperationContext context, DynamicObject[] colls, OperationResult operationResult) {
        billTypeKey = context.getEntityTypeId();
        operationKey = context.getOperationKey();
        generateVoucher(operationResult);
    }

    /**
     * 单据生成凭证
     */
    private void generateVoucher(OperationResult operationResult) {
        try{
            Map<String,String> dapconfigs=getCachedDapConfigs();
            // Proceeds only when this bill type is configured and its configured operation equals
            // the current one, ignoring case; e.g. with the bill mapped to "audit", an "AUDIT"
            // operation continues while "submit" returns without publishing.
            if(!dapconfigs.containsKey(billTypeKey) || !operationKey.equalsIgnoreCase(dapconfigs.get(billTypeKey))){return;}

            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // No message is sent when no bill succeeded.
            if(successPkIds==null || successPkIds.size()<=0){return;}

            // A new publisher is created on each call and closed in the finally below, even if
            // publish throws.
            MessagePublisher pub = MQFactory.get().createSimplePublisher("fi", "kd.fi.ai.DapQueue");
            try{
                // The message body carries the successful keys under billIds and the entity type
                // under billEntity.
                Map<String,Object> params =  new HashMap<>();
                params.put("billIds",successPkIds);
                params.put("billEntity",billTypeKey);
                pub.publish(params);
            }finally {
                pub.close();
            }

        }catch (Exception e){
            // Any failure, including cache or query errors, is logged and not rethrown, so the
            // operation result is left unchanged.
            log.error("单据生成凭证发送消息队列失败，单据编码："+billTypeKey+", ",e);
        }
    }

    /**
     * 获取缓存dap配置数据
     */
    private Map<String,String> getCachedDapConfigs(){
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fi-ai");
        // The cached value is the JSON text of the map from bill entity to operation.
        String jsonOperation = (String)cache.get("fi-ai-dapconfigs-dapcontrol");//缓存的单据操作配置
        Map<String,String> billoprtconfig;
        if(!StringUtils.isEmpty(jsonOperation))
            billoprtconfig = (Map<String,String>)SerializationUtils.fromJsonString(jsonOperation, Map.class);
        else {
            // On a cache miss, loads templates whose source bill is in the DAP-enabled entity list
            // and whose enable field is not "0".
            DynamicObject[] configs = BusinessDataServiceHelper.load("ai_vchtemplate", "fsourcebill,oper",
                     new QFilter[]{
                             new QFilter("fsourcebill.id", "in", getDapBillEntitys()),
                             new QFilter("enable","!=", "0")
                     });
            billoprtconfig=new HashMap<>(configs.length);
            for (DynamicObject config:configs) {
                DynamicObject fsourcebill = (DynamicObject) config.get("fsourcebill");//业务单据
                // Keyed by source bill key; when two templates share a source bill, the one read
                // later overwrites the earlier one.
                billoprtconfig.put(fsourcebill.getPkValue().toString(),config.getString("oper"));
            }
            //写入缓存
            if(billoprtconfig.size()>0)
                cache.put("fi-ai-dapconfigs-dapcontrol", SerializationUtils.toJsonString(billoprtconfig));
        }
        // An empty map is not cached, so every call misses and queries again until some template
        // matches.
        return billoprtconfig;
    }

    /**
     * 获取dap配置业务单据类型集合
     */
    private List<String> getDapBillEntitys(){
        //查询启用dap的配置
        DynamicObject[] dapconfigs = BusinessDataServiceHelper.load("ai_dapconfig", "id,isdap,billentity",
                new QFilter[]{new QFilter("isdap", "=", true)});
        List<String> bills=new ArrayList<>(dapconfigs.length);
        for (DynamicObject config:
                dapconfigs) {
            // Collects the billentity id of each config whose isdap is true, as strings for the
            // "in" filter in getCachedDapConfigs.
            bills.add(config.getString("billentity.id"));
        }
        return bills;
    }

    /**
     * 清除dap配置缓存
     */
    public static void clearDapConfigsCache(){
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fi-ai");
        // Removing the key makes the next getCachedDapConfigs call rebuild the map from the
        // database.
        cache.remove("fi-ai-dapconfigs-dapcontrol");
    }
}
